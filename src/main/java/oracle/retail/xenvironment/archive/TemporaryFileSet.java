package oracle.retail.xenvironment.archive;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class used to manage the creation and moving of files that result from an action.
 * <p>
 * When this {@link TemporaryFileSet} instance is created, it creates a temporary file instance alongside the destination
 * file instance. When this TemporaryFileSet is closed (using the {@link #close()} method), the temporary file is
 * deleted if it exists. As a result, this class should be used within a try-with-resources block. This ensures that if
 * the action fails, no intermediate files are left over in the file system.
 * </p>
 * <p>
 * Once the final file has been generated and closed, the user may move the temporary file to the final file name using
 * the {@link #moveToFinalName()} method. If the temporary file has already been moved, this method will throw an
 * {@link IllegalStateException}.
 * </p>
 * <p>
 * When the {@link #moveToFinalName()} method is invoked, the destination file is deleted if it exists, and the
 * temporary file is renamed to it.
 * </p>
 */
public class TemporaryFileSet implements Closeable {
    private static final Logger _logger = LogManager.getLogger(TemporaryFileSet.class);

    private final File _finalFile;
    private final File _tempFile;

    private volatile boolean _moved = false;


    public TemporaryFileSet(String finalName) {
        _finalFile = new File(finalName);
        // The temporary file sits next to the final file with a random suffix, for example
        // "out.zip.a1B2c3D4".
        _tempFile = new File(finalName + "." + RandomStringUtils.randomAlphanumeric(8));
    }


    @Override
    public void close() {
        try {
            // After a successful move the temporary file is gone, so this does nothing. A failed
            // delete is logged and never thrown.
            if (_tempFile.exists()) {
                FileUtils.forceDelete(_tempFile);
            }
        } catch (IOException ex) {
            _logger.error("Exception occurred trying to delete temporary file", ex);
        }
    }


    public File getFinalFile() {
        return _finalFile;
    }


    public File getTempFile() {
        return _tempFile;
    }


    public synchronized void moveToFinalName() throws IOException {
        if (_moved) {
            throw new IllegalStateException("already moved");
        }

        // Any existing final file is removed before the move. If the move then fails, no final
        // file exists, and close removes the temporary one.
        deleteTarget();

        _logger.info("Moving " + _tempFile.getAbsolutePath() + " to " + _finalFile.getAbsolutePath());

        FileUtils.moveFile(_tempFile, _finalFile);

        // This is set only after the move succeeds, so a failed move does not block another
        // attempt.
        _moved = true;
    }


    private synchronized void deleteTarget() throws IOException {
        if (_moved) {
            throw new IllegalStateException("already moved");
        }

        if (_finalFile.exists()) {
            _logger.info("Deleting destination file: " + _finalFile.getAbsolutePath());
            FileUtils.forceDelete(_finalFile);
        }
    }
}
