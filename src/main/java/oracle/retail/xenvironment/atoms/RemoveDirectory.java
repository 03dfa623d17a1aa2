/*
 * Recursively deletes the configured "directory" and, when "recreate" is true, creates it again
 * empty. A missing directory is an error unless recreate is set, in which case it is simply
 * created. A path that exists but is not a directory is always an error. validateConfigs refuses a
 * path equal to a filesystem root.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.config.ConfigException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import oracle.retail.xenvironment.action.ActionResult;

import org.apache.commons.io.FileUtils;

/**
 * Removes the given directory
 */
public class RemoveDirectory extends Atom {

    protected String getDirectory() {
        return config().get("directory");
    }

    @Override
    protected ActionResult runAtomImpl() {
        File directoryToDelete = new File(getDirectory());

        if (!directoryToDelete.exists()) {
            // With recreate set, a missing directory is not an error; creating it gives the same
            // end state as deleting and recreating.
            if (shouldRecreate()) {
                return recreateDirectory(directoryToDelete);
            } else {
                String message = directoryToDelete.getAbsolutePath() + " does not exist, aborting.";
                return ActionResult.error(message);
            }
        }

        if (!directoryToDelete.isDirectory()) {
            String message =
                    directoryToDelete.getAbsolutePath() + " is not a directory, aborting.";
            return ActionResult.error(message);
        }

        try {
            _logger.info("Removing directory: " + directoryToDelete.getAbsolutePath());
            // Removes the contents recursively, then the directory itself; an IOException partway
            // can leave the tree partly deleted, and the catch below returns an error without
            // recreating.
            FileUtils.deleteDirectory(directoryToDelete);
            _logger.info("Successfully deleted directory " +
                    directoryToDelete.getAbsolutePath());
            if (shouldRecreate()) {
                return recreateDirectory(directoryToDelete);
            } else {
                String message =
                        "Successfully deleted directory " +
                                directoryToDelete.getAbsolutePath();
                return ActionResult.success(message);
            }
        } catch (IOException ex) {
            String message =
                    "Unable to delete directory " +
                            directoryToDelete.getAbsolutePath();
            return ActionResult.error(message, ex);
        }
    }

    protected boolean shouldRecreate() {
        return config().bool("recreate");
    }

    @Override
    protected void validateConfigs() throws ConfigException {
        // do we have a directory?
        assertSet("directory");
        // is this directory safe to remove?
        File directoryToRemove = new File(getDirectory());
        List<File> roots = Arrays.asList(File.listRoots());
        // The match uses File.equals, which compares path strings, so only a value written as the
        // root itself, such as "/", is rejected here.
        if (roots.contains(directoryToRemove)) {
            throw new ConfigException("Invalid directory specified. Root directory, " +
                    getDirectory() + ", cannot be removed.");
        }
    }

    private ActionResult recreateDirectory(File argDirectory) {
        try {
            // forceMkdir also creates any missing parent directories and does not fail if the
            // directory already exists.
            FileUtils.forceMkdir(argDirectory);
            return ActionResult.success("Successfully cleared and recreated directory " + argDirectory.getAbsolutePath() + ".");
        } catch (IOException ex) {
            return ActionResult.error("An IO Exception occurred while trying to create directory " + argDirectory.getAbsolutePath(), ex);
        }
    }
}
