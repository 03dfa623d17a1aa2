/*
 * Deletes the files that a configured directory and name pattern select, and reports how many it
 * removed. validateConfigs requires the filefilter and filepath keys and rejects a path that is
 * not an existing directory. runAtomImpl then asks dtv FileUtils for the matching entries, skips
 * directories and force-deletes the rest, counting each deletion. An IOException from any deletion
 * ends the loop with an error result, and files already deleted by then stay deleted without being
 * reported in a count.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;
import dtv.util.config.ConfigException;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.XenvFileUtils;

/**
 * Deletes files based on a regular expression; directories are skipped.
 * The user is able to set flags to control how the expression is evaluated.
 *
 */
public class RemoveFiles extends Atom {
    private static final String FILEFILTER = "filefilter";
    private static final String FILEPATH = "filepath";
    private static final String FILTERFLAGS = "filterflags";

    @Override
    protected ActionResult runAtomImpl() {
        int removedCount = 0;
        try {
            File[] fileList = FileUtils.getFileList(getFilePath(), getFileFilter(), getRegexFlags());
            for (File file : fileList) {
                if (file.isDirectory()) {
                    _logger.debug("Skipping directory '" + file.getName() + "'");
                } else if (file.exists()) {
                    _logger.info("Deleting file: " + file.getAbsolutePath());
                    org.apache.commons.io.FileUtils.forceDelete(file);
                    removedCount++;
                }
            }

            // Example: one deletion gives "1 file removed.", while zero or three give "0 files
            // removed." and "3 files removed.".
            return ActionResult.success(removedCount + (removedCount == 1 ? " file" : " files") + " removed.");
        } catch (IOException ex) {
            return ActionResult.error("Unable to remove files.", ex);
        }
    }

    @Override
    protected void validateConfigs() {
        assertSet(FILEFILTER);
        assertSet(FILEPATH);
        // getFilePath builds a new File from config on each call, so the existence and directory
        // checks each read the configured path afresh.
        if (!getFilePath().exists() || !getFilePath().isDirectory()) {
            throw new ConfigException("The path " + getFilePath() + " does not exist or is not a directory.");
        }
    }

    private String getFileFilter() {
        return config().get(FILEFILTER);
    }

    private File getFilePath() {
        return new File(config().get(FILEPATH));
    }

    private int getRegexFlags() {
        // Pattern.CASE_INSENSITIVE is passed to the flag parser as the default alongside the raw
        // filterflags value.
        return XenvFileUtils.parseRegexFilterFlags(config().get(FILTERFLAGS), Pattern.CASE_INSENSITIVE);
    }
}
