package oracle.retail.xenvironment.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Iterates over the entries of a tar file. The next entry is read only when it is asked for, after the contents of
 * the current one were copied.
 */
public class UntarConnection implements ArchiveConnection {
            private final TarInputStream _tis;
            private TarEntry _next;
            private boolean _nextRead;


            public UntarConnection(File archive) throws IOException {
                _tis = new TarInputStream(new FileInputStream(archive));
            }


            @Override
            public void close() throws IOException {
                _tis.close();
            }


            @Override
            public boolean hasMoreElements() throws IOException {
                if (!_nextRead) {
                    _next = _tis.getNextEntry();
                    _nextRead = true;
                }
                return _next != null;
            }


            @Override
            public ArchiveEntry nextElement() throws IOException {
                hasMoreElements();
                _nextRead = false;
                return new TarArchiveEntry(_tis, _next);
            }
}
