/*
 * Copies a source directory tree to a destination directory with commons-io. When
 * remove_destination_first is true, it deletes an existing destination first. A failed delete or
 * copy returns an error result instead of throwing.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;

import oracle.retail.xenvironment.action.ActionResult;

import org.apache.commons.io.FileUtils;

public class CopyDirectoryTree extends Atom {
    private static final String DESTINATION_DIRECTORY = "destination_directory";
    private static final String REMOVE_DESTINATION_FIRST = "remove_destination_first";
    private static final String SOURCE_DIRECTORY = "source_directory";

    @Override
    protected ActionResult runAtomImpl() {
        try {
            // Cleaning comes before copying, so a failed delete stops the run. Without the option,
            // copied files merge into whatever the destination already holds.
            cleanDestination();
        } catch (IOException e) {
            return ActionResult.error("Unable to delete " + getDestinationDirectory().getAbsolutePath(), e);
        }

        try {
            _logger.info("Copying " + getSourceDirectory().getAbsolutePath() + " to " + getDestinationDirectory().getAbsolutePath());
            FileUtils.copyDirectory(getSourceDirectory(), getDestinationDirectory());
            return ActionResult.success("Copied " + getSourceDirectory().getAbsolutePath() + " to " + getDestinationDirectory().getAbsolutePath());
        } catch (IOException e) {
            return ActionResult.error("Unable to copy the directory.", e);
        }

    }

    @Override
    protected void validateConfigs() {
        // Only checks that both settings are non-empty. A missing source directory fails inside
        // copyDirectory at run time and ends as an error result.
        assertSet(SOURCE_DIRECTORY);
        assertSet(DESTINATION_DIRECTORY);
    }

    private void cleanDestination() throws IOException {
        // Skipped when the destination does not exist, so a first run with the option set does not
        // fail.
        if (shouldDeleteDestinationFirst() && getDestinationDirectory().exists()) {
            _logger.info("Deleting destination directory " + getDestinationDirectory().getAbsolutePath());
            FileUtils.deleteDirectory(getDestinationDirectory());
        }
    }

    private File getDestinationDirectory() {
        return new File(config().get(DESTINATION_DIRECTORY));
    }

    private File getSourceDirectory() {
        return new File(config().get(SOURCE_DIRECTORY));
    }

    private boolean shouldDeleteDestinationFirst() {
        return config().bool(REMOVE_DESTINATION_FIRST);
    }
}
