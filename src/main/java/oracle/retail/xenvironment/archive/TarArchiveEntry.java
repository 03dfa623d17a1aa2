/*
 * Adapts one entry of a tar stream to ArchiveEntry. The name and directory flag come from the
 * TarEntry, while the contents are copied from the shared TarInputStream, so copyEntryContents
 * reads whatever entry that stream is currently positioned on.
 */
package oracle.retail.xenvironment.archive;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class TarArchiveEntry implements ArchiveEntry {
            private final TarEntry _entry;
            private final TarInputStream _tis;


            public TarArchiveEntry(TarInputStream tis, TarEntry entry) {
                _tis = tis;
                _entry = entry;
            }


            @Override
            public void copyEntryContents(OutputStream bos) throws IOException {
                _tis.copyEntryContents(bos);
            }


            @Override
            public String getName() {
                return _entry.getName();
            }


            @Override
            public boolean isDirectory() {
                return _entry.isDirectory();
            }
}
