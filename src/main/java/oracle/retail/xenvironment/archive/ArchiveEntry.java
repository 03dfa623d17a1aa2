package oracle.retail.xenvironment.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A single entry in an archive file.
 *
 */
public interface ArchiveEntry {

            /**
             * Copies the contents of the archive entry to the provided {@link OutputStream}
             * @param bos
             * @throws IOException
             */
            public void copyEntryContents(OutputStream bos) throws IOException;


            /**
             * Returns the name of the entity contained in the archive entry.
             * @return the entity's name.
             */
            public String getName();


            /**
             * Returns whether or not the entry in the archive is a directory.
             */
            public boolean isDirectory();
}
