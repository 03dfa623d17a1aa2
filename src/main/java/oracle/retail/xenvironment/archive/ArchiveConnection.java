package oracle.retail.xenvironment.archive;

import java.io.Closeable;
import java.io.IOException;

/**
 * Iterates over the entries of an archive file.
 *
 */
public interface ArchiveConnection extends Closeable {

            /**
             * Call before each nextElement. The caller closes the connection once iteration ends.
             */
            public boolean hasMoreElements() throws IOException;


            /**
             * Retrieves the next {@link ArchiveEntry}.
             */
            public ArchiveEntry nextElement() throws IOException;

}
