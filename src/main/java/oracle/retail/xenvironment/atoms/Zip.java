/*
 * Supplies the zip-specific steps to AbstractArchive: a ZipOutputStream over the temporary archive
 * from FileUtils.getOutputStream, and putNextEntry and closeEntry for each file.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.retail.xenvironment.archive.AbstractArchive;

/** Default implementation using ZIP standard. */
public class Zip extends AbstractArchive<ZipOutputStream> {

    @Override
    protected void addEntry(ZipOutputStream zos, long argFileSize, String argRelativizedPath) throws IOException {
        ZipEntry ze = new ZipEntry(argRelativizedPath);
        // With the size set, ZipOutputStream checks it when the entry is closed, and a mismatch
        // with the bytes written raises a ZipException.
        ze.setSize(argFileSize);
        zos.putNextEntry(ze);
    }

    @Override
    protected void closeEntry(ZipOutputStream zos) throws IOException {
        zos.closeEntry();
    }

    @Override
    protected ZipOutputStream openStream(File tempArchive) throws IOException {
        return new ZipOutputStream(FileUtils.getOutputStream(tempArchive));
    }

}
