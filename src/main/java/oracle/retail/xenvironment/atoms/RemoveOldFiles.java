/*
 * Deletes files whose names fully match a configured regex and whose modification time is older
 * than a configured number of days, creating the directory first if it is absent. A commons-io
 * AgeFileFilter applies the age test, and the compiled pattern applies the name test, so a file is
 * deleted only when it passes both. The first failed deletion ends the run with an error, and
 * earlier deletions stand.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Removes all files in a directory that match a regular expression and that are older than a number of days.
 *
 */
public class RemoveOldFiles
        extends Atom {

    private static final String DAYS = "days";
    private static final String DIRECTORY = "directory";
    private static final String FILTER = "filter";

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActionResult runAtomImpl()
            throws IOException {
        // matches() requires the whole file name to match, not a substring. The pattern has no
        // flags, so matching is case-sensitive, and an invalid regex throws PatternSyntaxException
        // out of the method.
        Pattern pattern = Pattern.compile(getFileFilter());
        // The cutoff is now minus days: with days 7 at noon, it falls at noon seven days earlier,
        // and AgeFileFilter accepts files not newer than that instant.
        Date oldestDate = DateUtils.addDays(new Date(), -getDays());
        AgeFileFilter fileFilter = new AgeFileFilter(oldestDate);
        // Create the directory if it does not exist before iterating over it.
        if (!getDirectory().exists()) {
            _logger.info("Directory " + getDirectory().getAbsolutePath() + " does not exist - creating it.");
            FileUtils.forceMkdir(getDirectory());
        }
        // With a null directory filter, commons-io iterateFiles does not descend into
        // subdirectories, so only the top level is scanned.
        Iterator<File> filesToDelete = FileUtils.iterateFiles(getDirectory(), fileFilter, null);
        while (filesToDelete.hasNext()) {
            File fileToDelete = filesToDelete.next();
            if (pattern.matcher(fileToDelete.getName()).matches()) {
                try {
                    _logger.info("Deleting old file: " + fileToDelete.getAbsolutePath());
                    FileUtils.forceDelete(fileToDelete);
                } catch (IOException ex) {
                    return ActionResult.error("Unable to delete file " + fileToDelete.getAbsolutePath(), ex);
                }
            }
        }
        return ActionResult.success("Removed old files.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateConfigs()
            throws Exception {
        assertSet(DAYS);
        assertSet(DIRECTORY);
        assertSet(FILTER);
    }

    private int getDays() {
        return config().integer(DAYS);
    }

    private File getDirectory() {
        return new File(config().get(DIRECTORY));
    }

    private String getFileFilter() {
        return config().get(FILTER);
    }

}
