/*
 * Lets AbstractUnarchive read tar archives by handing it an UntarConnection over the given file;
 * only the connection is supplied here.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;

import oracle.retail.xenvironment.archive.AbstractUnarchive;
import oracle.retail.xenvironment.archive.ArchiveConnection;
import oracle.retail.xenvironment.archive.UntarConnection;

/** Default implementation for untarring. */
public class Untar extends AbstractUnarchive {

    @Override
    protected ArchiveConnection getArchiveConnection(File archive) throws IOException {
        return new UntarConnection(archive);
    }

}
