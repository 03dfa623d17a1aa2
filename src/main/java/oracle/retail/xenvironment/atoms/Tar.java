/*
 * Supplies the tar-specific steps to AbstractArchive: opening a TarOutputStream over the temporary
 * archive file, and starting and closing one entry per file.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import oracle.retail.xenvironment.archive.AbstractArchive;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

/** Default implementation for Tar archive. */
public class Tar extends AbstractArchive<TarOutputStream> {

    @Override
    protected void addEntry(TarOutputStream tos, long argFileLength, String relativizedPath) throws IOException {
        TarEntry te = new TarEntry(relativizedPath);
        // Tar headers carry the entry size, so the length must be set before putNextEntry and must
        // match the bytes written afterwards.
        te.setSize(argFileLength);
        tos.putNextEntry(te);
    }

    @Override
    protected void closeEntry(TarOutputStream tos) throws IOException {
        tos.closeEntry();
    }

    @Override
    protected TarOutputStream openStream(File tempArchive) throws IOException {
        return new TarOutputStream(new FileOutputStream(tempArchive));
    }
}
