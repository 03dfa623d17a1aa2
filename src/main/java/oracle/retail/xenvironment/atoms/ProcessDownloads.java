package oracle.retail.xenvironment.atoms;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.XenvFileUtils;

/**
 * Takes downloaded files and processes them with the data loader.
 */
public class ProcessDownloads extends Atom {

    /**
     * Each matching download is copied to the processing directory under the one fixed name the
     * data loader reads. The loader is run, then the download and the loader's result files are
     * archived. Files are handled one at a time.
     */
    private static final String PROCESSING_DIRECTORY = "processing_directory";
    private static final String FILE_HARDCODED_IN_DOWNLOADER = "file_hardcoded_in_downloader";
    private static final String DOWNLOAD_FILE_PATTERN = "download_file_pattern";
    private static final String FILTERFLAGS = "filterflags";
    private static final String DOWNLOAD_DIRECTORY = "download_directory";
    private static final String DATA_ARCHIVE_DIRECTORY = "data_archive_directory";
    private static final String DATALOADER_CMD = "dataloader_cmd";
    private static final String ARCHIVE_DIRECTORY = "archive_directory";

    @Inject
    private LaunchMaster _launchMaster;

    /**
     * @return the current timestamp, with format "yyyyMMddHHmmss"
     */
    private static String currentTimestampString() {
        // A new formatter is built on each call, as SimpleDateFormat is not thread-safe.
        // Resolution is one second, giving 14 digits.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    @Override
    protected ActionResult runAtomImpl() throws IOException {
        File srcFile;
        File processFile;
        File archiveFile;

        _logger.info("Processing downloads.");

        // Get the list of files to process
        List<File> fileList = getFileList();
        // Returns before the archive directory is created, so an empty run creates nothing.
        if (fileList.size() == 0) {
            return ActionResult.success("No files to process for " + getDownloadFilePattern() + ", exiting...");
        }

        FileUtils.ensureFileExists(getArchiveDirectory());

        for (File file : fileList) {
            _logger.info("Processing download file " + file);
            srcFile = file;
            // Every download lands on the same processing path, so each must be loaded and
            // archived before the next one is copied.
            processFile = new File(getProcessingDirectory(), getFileHardcodedInDownloader());
            archiveFile = new File(getArchiveDirectory(), file.getName());

            // Copying from the download directory to the processing directory.
            if (srcFile.getAbsolutePath().equalsIgnoreCase(processFile.getAbsolutePath())) {
                _logger.warn("src file and dest file have the same name, but process will continue.");
            } else {
                _logger.debug("copying file " + srcFile + "to" + processFile);
                // An existing archive copy means a file of this name was processed before; it is
                // logged as an error and replaced.
                if (archiveFile.exists() && archiveFile.isFile()) {
                    _logger.error("File " + file + " already exists in archive and will be overwritten.");
                    archiveFile.delete();
                }
                FileUtils.copyFile(srcFile, processFile);
            }

            // Invoke the Dataloader
            ActionResult launcherResult = invokeDataloader();
            // A loader failure stops the run. The current and remaining downloads stay where they
            // are, unarchived.
            if (launcherResult.getActionState() != ActionState.SUCCESS) {
                return launcherResult;
            }
            archiveFile(srcFile, archiveFile);

            // Archive the result files
            processResultFile("failures");
            processResultFile("success");
        }

        return ActionResult.success("Finished sending files to the data loader.");
    }

    @Override
    protected void validateConfigs() {
        // Only these four settings are required; data_archive_directory falls back to
        // archive_directory.
        assertSet(DOWNLOAD_DIRECTORY);

        assertSet(PROCESSING_DIRECTORY);

        assertSet(ARCHIVE_DIRECTORY);

        assertSet(DATALOADER_CMD);
    }

    /**
     * Moves the processed file from the downloads directory to the archive directory.
     * 
     * @param srcFile
     * @param archiveFile
     */
    private void archiveFile(File srcFile, File archiveFile) {
        // Move it to the archive file
        _logger.info("Moving " + srcFile + " to " + archiveFile);
        FileUtils.moveFile(srcFile, archiveFile);

        // ensure that the move worked.
        if (srcFile.exists()) {
            _logger.warn("Source file " + srcFile + " existed after moving to archive.");
        }

        if (!archiveFile.exists()) {
            _logger.warn("Destination file " + archiveFile + " did not exist after attempting to move to archive.");
        }
    }

    /**
     * @return the archive directory
     */
    private File getArchiveDirectory() {
        return new File(config().get(ARCHIVE_DIRECTORY));
    }

    /**
     * @return the command to execute
     */
    private String getDataLoaderCmd() {
        return config().get(DATALOADER_CMD);
    }

    /**
     * @return the archive directory for the data loader result files. Defaults to the archive
     *         directory
     */
    private File getDataArchiveDirectory() {
        String name = config().get(DATA_ARCHIVE_DIRECTORY);

        if (name != null) {
            return new File(name);
        }

        return getArchiveDirectory();
    }

    /**
     * @return the download directory
     */
    private File getDownloadDirectory() {
        return new File(config().get(DOWNLOAD_DIRECTORY));
    }

    /**
     * @return the download pattern to use when searching the download directory
     */
    private String getDownloadFilePattern() {
        return config().get(DOWNLOAD_FILE_PATTERN);
    }

    /**
     * @return the filename that the data loader reads from the processing directory
     */
    private String getFileHardcodedInDownloader() {
        return config().get(FILE_HARDCODED_IN_DOWNLOADER);
    }

    /**
     * Get the list of files we want to process
     * 
     * @return list of files to process
     */
    private List<File> getFileList() {
        _logger.debug("Getting download file list.");

        // Get the list of files to process
        List<File> files = new ArrayList<File>(Arrays.asList(FileUtils.getFileList(getDownloadDirectory(), getDownloadFilePattern(), getRegexFlags())));
        sortFileHardcodedInDownloader(files);
        return files;
    }

    /**
     * @return the directory for processing
     */
    private File getProcessingDirectory() {
        return new File(config().get(PROCESSING_DIRECTORY));
    }

    /**
     * @return any flags to apply to the regex
     */
    private int getRegexFlags() {
        // CASE_INSENSITIVE is passed as the default flag set.
        return XenvFileUtils.parseRegexFilterFlags(config().get(FILTERFLAGS),
                Pattern.CASE_INSENSITIVE);
    }

    /**
     * Call the data loader and wait for the result
     * 
     * @return the action result
     */
    private ActionResult invokeDataloader() {

        // Setup invocation parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("hide", "true");
        params.put("wait", "true");
        params.put("useretcode", "true");
        params.put("args", getDataLoaderCmd());
        params.put("cwd", ".");

        // Call the launcher
        _logger.debug("Getting my launcher...");
        // Parameters are set on the single injected launcher before every run.
        _launchMaster.setParams(params);

        _logger.info("Calling the data loader....");
        ActionResult launcherResult = _launchMaster.runAtom();
        _logger.info("Launcher state " + launcherResult.getActionState() + " result " + launcherResult.getMessage());

        return launcherResult;
    }

    /**
     * Moves a results file to the correct data archive directory
     * 
     * @param shortName of the file (not including .dat)
     */
    private void processResultFile(String shortName) {
        // Archive the result file, if present
        File file = new File(getProcessingDirectory(), shortName + ".dat");
        if (file.exists()) {
            String timestampString = currentTimestampString();
            _logger.debug("stamp: " + timestampString);
            // Example: "failures.dat" becomes "failures.<yyyyMMddHHmmss>.dat" in the data archive
            // directory. Two runs in the same second produce the same name.
            File destFile = new File(getDataArchiveDirectory(), shortName + "." + timestampString + ".dat");

            _logger.debug("Moving " + file + " to " + destFile);
            FileUtils.moveFile(file, destFile);
        }

    }

    /**
     * Sorts the list of files to ensure that the hard coded file in the data loader file gets
     * processed first
     * 
     * @param files
     */
    private void sortFileHardcodedInDownloader(final List<File> files) {
        // If there is a file in the processing directory with the same name as the hard-coded
        // filename, then process it first...this might be a partially processed file.

        String fileHardcodedInDownloader = getFileHardcodedInDownloader();
        // A file left in the processing directory under the fixed name is treated as a partly
        // processed earlier download.
        File fullFileName = new File(getProcessingDirectory(), fileHardcodedInDownloader);

        if (fullFileName.exists() && fullFileName.isFile()) {
            _logger.warn("Data Loader file " + fileHardcodedInDownloader + " exists and will be processed first.");

            /*
             * Remove the hard-coded data loader filename from the list.
             */
            Iterator<File> fileIter = files.iterator();
            while (fileIter.hasNext()) {
                File file = fileIter.next();

                // Download-directory files with the fixed name are dropped from this run, so the
                // leftover is not overwritten before it is loaded.
                if (file.getName().equals(fileHardcodedInDownloader)) {
                    fileIter.remove();
                    _logger.debug("Removed hard-coded data loader file from list: List is now " + files);
                }
            }

            // Add the offending file to the beginning of the list
            files.add(0, fullFileName);
            _logger.debug("Added hard-coded data loader file to beginning of list: List is now " + files);
        }

    }

}
