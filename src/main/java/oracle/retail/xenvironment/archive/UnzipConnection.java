/*
 * Walks the entries of a zip file one at a time and lets each one's contents be copied out on
 * demand. The constructor opens the file and takes its entry enumeration once. The two enumeration
 * methods advance that shared sequence, and each returned entry reads its bytes through the same
 * open zip file, so copying works only until close is called.
 */
package oracle.retail.xenvironment.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Iterates over the entries of a zip file.
 */
public class UnzipConnection implements ArchiveConnection {
            private final ZipFile _zipFile;
            private final Enumeration<? extends ZipEntry> _entries;


            public UnzipConnection(File archive) throws IOException {
                _zipFile = new ZipFile(archive);
                _entries = _zipFile.entries();
            }


            @Override
            public void close() throws IOException {
                _zipFile.close();
            }


            @Override
            public boolean hasMoreElements() {
                return _entries.hasMoreElements();
            }


            @Override
            public ArchiveEntry nextElement() {
                // Once every entry has been returned this throws NoSuchElementException, so
                // callers check hasMoreElements first.
                final ZipEntry entry = _entries.nextElement();
                return new ArchiveEntry() {
                    @Override
                    public void copyEntryContents(OutputStream bos) throws IOException {
                        // Each call opens a fresh stream, so an entry can be copied repeatedly.
                        // Only that stream is closed here; the caller still owns bos.
                        try (InputStream in = _zipFile.getInputStream(entry)) {
                            in.transferTo(bos);
                        }
                    }

                    @Override
                    public String getName() {
                        return entry.getName();
                    }

                    @Override
                    public boolean isDirectory() {
                        return entry.isDirectory();
                    }
                };
            }
}
