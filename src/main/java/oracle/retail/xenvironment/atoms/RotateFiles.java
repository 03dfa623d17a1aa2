/*
 * Rotates each file in a configured directory whose name matches a regex, keeping backup_count
 * backups through XenvFileUtils.rotateFiles. The path is checked at run time rather than in
 * validateConfigs, so a missing path gives an error result instead of a config failure. The first
 * IOException from a rotation ends the run, leaving files already rotated as they are.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.XenvFileUtils;

/**
 * Rotates files matching a regex in a given location (non-recursively), keeping a given number of backups.
 *
 */
public class RotateFiles extends Atom {
    private static final String BACKUP_COUNT = "backup_count";
    private static final String FILTER = "filter";
    private static final String FILTERFLAGS = "filterflags";
    private static final String PATH = "path";

    /**
     * @return Count of how many backups to create.
     */
    public int getBackupCount() {
        return config().integer(BACKUP_COUNT);
    }

    public String getFileFilter() {
        return config().get(FILTER);
    }

    public Path getFilePath() {
        return Paths.get(config().get(PATH));
    }

    @Override
    protected ActionResult runAtomImpl() {
        if (!getFilePath().toFile().exists()) {
            return ActionResult.error("Path not found: " + getFilePath().toString());
        }
        // As in RemoveFiles, Pattern.CASE_INSENSITIVE is passed to the flag parser as its default,
        // and the resulting flags govern which names match.
        File[] fileList = FileUtils.getFileList(getFilePath().toFile(), getFileFilter(), getRegexFlags());
        for (File currentFile : fileList) {
            _logger.info("Rotating " + currentFile.getAbsolutePath());
            try {
                // getBackupCount reads the config again for every file rotated.
                XenvFileUtils.rotateFiles(currentFile.getAbsolutePath(), getBackupCount());
            } catch (IOException ex) {
                return ActionResult.error(ex);
            }
        }
        return ActionResult.success("Rotated files.");
    }

    @Override
    protected void validateConfigs() {
        assertSet(PATH);
        assertSet(FILTER);
        assertSet(BACKUP_COUNT);
    }

    private int getRegexFlags() {
        return XenvFileUtils.parseRegexFilterFlags(config().get(FILTERFLAGS), Pattern.CASE_INSENSITIVE);
    }
}
