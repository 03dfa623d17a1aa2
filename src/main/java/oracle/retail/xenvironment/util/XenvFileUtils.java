package oracle.retail.xenvironment.util;

import dtv.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common utility methods used by various Xenvironment components
 */
public class XenvFileUtils {
    private static final Logger _logger = LogManager.getLogger(XenvFileUtils.class);

    /**
     * Deletes files matching the given regular expression that are older than the given number of days.
     *
     * @param argDirectory    Directory to delete files from.
     * @param argFileFilter   Regular expression to filter files by.
     * @param argNumberOfDays Number of days to retain.
     * @param argLogger       Logger to use.
     * @throws IOException If there is a problem deleting files.
     */
    public static void deleteOldFiles(File argDirectory, String argFileFilter, int argNumberOfDays, Logger argLogger)
            throws IOException {
        // With 7 days, the cutoff is seven days before now. Only files last modified no later than
        // the cutoff pass the age filter.
        Date oldestDate = DateUtils.addDays(new Date(), -argNumberOfDays);
        IOFileFilter ageFilter = new AgeFileFilter(oldestDate);
        // The regular expression is matched against the file name only.
        IOFileFilter nameFilter = new RegexFileFilter(argFileFilter);
        IOFileFilter allFilters = new AndFileFilter(ageFilter, nameFilter);
        // A null directory filter means subdirectories are not searched.
        Collection<File> files = FileUtils.listFiles(argDirectory, allFilters, null);

        for (File f : files) {
            argLogger.info("Deleting old file: " + f.getAbsolutePath());
            // forceDelete throws on the first failure, and the remaining files are left in place.
            FileUtils.forceDelete(f);
        }
    }

    // the deployment id is the second "_"-separated part of the name before "!!"
    public static String getDeploymentIdFromFilename(String filename) {
        // For "app_123_x!!rest" this returns "123". A "!!" at index 0 or no "!!" at all gives
        // null. A prefix without "_" throws ArrayIndexOutOfBoundsException.
        return (filename.lastIndexOf("!!") > 0) ? filename.split("!!")[0].split("_")[1] : null;
    }

    // If a number is passed, use it as-is; otherwise split it at commas
    // and combine the named Pattern flags into a bitmask.
    public static int parseRegexFilterFlags(String argConfig, int argDefault) {
        if (StringUtils.isEmpty(argConfig)) {
            return argDefault;
        }

        // A numeric string that Integer.parseInt rejects, such as one too large for an int, falls
        // back to the default.
        if (StringUtils.isNumber(argConfig)) {
            try {
                return Integer.parseInt(argConfig);
            } catch (NumberFormatException ex) {
                _logger.error("CAUGHT EXCEPTION with " + argConfig + "...using default '" + argDefault + "'", ex);
                return argDefault;
            }
        }
        // treat as text
        int res = 0;
        String[] parts = StringUtils.split(argConfig, ',');
        for (String string : parts) {
            switch (string.trim()) {
                case "CANON_EQ": {
                    res |= Pattern.CANON_EQ;
                    break;
                }
                case "CASE_INSENSITIVE": {
                    res |= Pattern.CASE_INSENSITIVE;
                    break;
                }
                case "COMMENTS": {
                    res |= Pattern.COMMENTS;
                    break;
                }
                case "DOTALL": {
                    res |= Pattern.DOTALL;
                    break;
                }
                case "LITERAL": {
                    res |= Pattern.LITERAL;
                    break;
                }
                case "MULTILINE": {
                    res |= Pattern.MULTILINE;
                    break;
                }
                case "UNICODE_CASE": {
                    res |= Pattern.UNICODE_CASE;
                    break;
                }
                case "UNICODE_CHARACTER_CLASS": {
                    res |= Pattern.UNICODE_CHARACTER_CLASS;
                    break;
                }
                case "UNIX_LINES": {
                    res |= Pattern.UNIX_LINES;
                    break;
                }
                default: {
                    _logger.warn("unsupported setting " + "'" + string.trim() + "'");
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Renames an original file to a backup with a three-digit sequence suffix, shifting the
     * existing backups and keeping at most numberOfBackups of them.
     *
     * @param argOriginalFileName the original file that is going to be backed up
     * @param numberOfBackups     the number of backup files that will be kept
     * @throws IOException if the original file does not exist or a file cannot be moved or deleted
     */
    public static void rotateFiles(String argOriginalFileName, int numberOfBackups) throws IOException {
        // Zero means no backups are kept, so the original is left untouched.
        if (numberOfBackups == 0) {
            return;
        }
        File originalFile = new File(argOriginalFileName);
        if (originalFile.exists()) {
            try {
                // The oldest slot is freed first. With 3 backups, .003 is deleted, .002 moves to
                // .003, .001 moves to .002, and the original moves to .001.
                FileUtils.forceDelete(new File(argOriginalFileName + "." + String.format("%03d", numberOfBackups)));
            } catch (FileNotFoundException ignored) {
                // Do nothing
            }
            // Moving in descending order means no move overwrites an existing backup. Missing
            // numbers in the sequence are skipped.
            for (int i = numberOfBackups; i > 1; i--) {
                File fileToRotate = new File(argOriginalFileName + "." + String.format("%03d", i - 1));
                File rotatedFilename = new File(argOriginalFileName + "." + String.format("%03d", i));
                try {
                    FileUtils.moveFile(fileToRotate, rotatedFilename);
                } catch (FileNotFoundException ignored) {
                    // Do nothing
                }
            }
            // moveFile fails if the destination exists. The loop, or the delete when
            // numberOfBackups is 1, has already freed .001.
            FileUtils.moveFile(originalFile, new File(argOriginalFileName + ".001"));
        } else {
            throw new FileNotFoundException("File not found: " + argOriginalFileName);
        }
    }
}
