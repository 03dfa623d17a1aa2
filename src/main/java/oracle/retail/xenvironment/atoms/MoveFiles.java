/*
 * Supplies the "move" step to AbstractFileProcessor: each file passed to processFile is moved into
 * the destination directory, keeping its own name.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MoveFiles extends AbstractFileProcessor {

    /*
     * (non-Javadoc)
     * 
     * @see oracle.retail.xenvironment.atoms.AbstractFileProcessor#getProcessName()
     */
    @Override
    protected String getProcessName() {
        return "move";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.retail.xenvironment.atoms.AbstractFileProcessor#processFile(java.io.File,
     * java.io.File)
     */
    @Override
    protected void processFile(final File destination, final File file) throws IOException {
        // REPLACE_EXISTING overwrites a same-named file already in the destination; without it
        // Files.move would throw FileAlreadyExistsException.
        Files.move(file.toPath(), destination.toPath().resolve(file.getName()),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
