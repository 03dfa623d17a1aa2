/*
 * Lets AbstractUnarchive read zip archives by handing it an UnzipConnection over the given file;
 * only the connection is supplied here.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;

import oracle.retail.xenvironment.archive.AbstractUnarchive;
import oracle.retail.xenvironment.archive.ArchiveConnection;
import oracle.retail.xenvironment.archive.UnzipConnection;

/** Default implementation for unzipping. */
public class Unzip extends AbstractUnarchive {

    @Override
    protected ArchiveConnection getArchiveConnection(File archive) throws IOException {
        return new UnzipConnection(archive);
    }

}
