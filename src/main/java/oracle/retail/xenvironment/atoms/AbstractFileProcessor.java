package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;
import dtv.util.config.ConfigException;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.XenvFileUtils;

/**
 * Base of the atoms that process each file of a source folder whose name matches a regex into a destination
 * folder. Settings: {@code source}, {@code destination}, {@code regex}, {@code filterflags},
 * {@code delete_after_processing}.
 */
public abstract class AbstractFileProcessor extends Atom {

    private static final String DELETE_AFTER_PROCESSING = "delete_after_processing";
    private static final String DESTINATION = "destination";
    private static final String FILTERFLAGS = "filterflags";
    private static final String REGEX = "regex";
    private static final String SOURCE = "source";

    /**
     * @return whether the source files are deleted once processed
     */
    protected boolean getDeleteAfterProcessing() {
        return config().bool(DELETE_AFTER_PROCESSING);
    }

    /**
     * @return the destination folder
     */
    protected String getDestination() {
        return config().get(DESTINATION);
    }

    /**
     * @return the verb logged for the processing, such as "move"
     */
    protected abstract String getProcessName();

    /**
     * @return the regex the names of the files to process match
     */
    protected String getRegex() {
        return config().get(REGEX);
    }

    /**
     * @return the source folder
     */
    protected String getSource() {
        return config().get(SOURCE);
    }

    /**
     * Processes one file.
     *
     * @param destination the destination folder
     * @param file the file to process
     * @throws IOException when the file cannot be processed
     */
    protected abstract void processFile(File destination, File file) throws IOException;

    @Override
    protected ActionResult runAtomImpl() throws IOException {
        File source = new File(getSource());
        if (!source.isDirectory()) {
            throw new ConfigException("Path does not exist or is not a directory: " + source);
        }
        File destination = new File(getDestination());
        FileUtils.makeDir(destination);
        int count = 0;
        for (File file : FileUtils.getFileList(source, getRegex(),
                XenvFileUtils.parseRegexFilterFlags(config().get(FILTERFLAGS), Pattern.CASE_INSENSITIVE))) {
            if (file.isFile()) {
                _logger.info("Processing (" + getProcessName() + ") " + file + " to " + destination);
                processFile(destination, file);
                count++;
            }
        }
        return ActionResult.success("Processed (" + getProcessName() + ") " + getPluralString(count, "1 file",
                count + " files") + " from " + source + " to " + destination + '.');
    }

    @Override
    protected void validateConfigs() {
        assertSet(SOURCE);
        assertSet(DESTINATION);
        assertSet(REGEX);
    }
}
