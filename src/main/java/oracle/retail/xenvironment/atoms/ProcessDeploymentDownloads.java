package oracle.retail.xenvironment.atoms;

import dtv.ipc.ActionState;
import dtv.util.config.ConfigException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.deployment.DeploymentFileStatus;
import oracle.retail.xenvironment.deployment.DeploymentPhase;
import oracle.retail.xenvironment.util.XenvFileUtils;
import oracle.retail.xenvironment.xcenterlog.XcenterDeploymentLogMessage;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessageFactory;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Takes files from a staging folder and attempts to process them with the data loader.
 */
public class ProcessDeploymentDownloads extends Atom {

    /**
     * Deployments are handled one at a time in ascending ID order. Each deployment's staging files
     * are moved or unzipped into the data loader directory, the data loader runs once, and
     * summary.ini decides the status of each file sent to Xcenter.
     */
    private static final String DATALOADER_CMD = "dataloader_command";
    private static final String DATALOADER_DIR = "dataloader_directory";
    private static final String STAGING_DIR = "staging_directory";

    @Inject
    private LaunchMaster _launchMaster;
    @Inject
    private Unzip _unzip;
    @Inject
    private XcenterEventLogMessageFactory _xcenterEventLogMessageFactory;
    @Inject
    private XcenterEventLogger _xcenterEventLogger;

    /**
     * This method iterates through all of the files of the staging_directory and pulls out the
     * deployment ID from each name. They are added to a list if they are not already there.
     * 
     * @return the sorted, distinct deployment IDs
     */
    protected List<Integer> getDeploymentIdsToProcess() {
        List<Integer> listOfDeploymentIDs = new ArrayList<Integer>();
        // listFiles returns null if the staging directory is missing or unreadable, which gives an
        // empty list.
        File[] listOfFiles = getStagingDirectory().listFiles();
        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                String strDeploymentId = XenvFileUtils.getDeploymentIdFromFilename(file.getName());
                if (!StringUtils.isEmpty(strDeploymentId)) {
                    // An ID outside the int range makes Integer.valueOf throw
                    // NumberFormatException, which ends the whole run.
                    Integer deploymentID = Integer.valueOf(strDeploymentId);
                    if (!listOfDeploymentIDs.contains(deploymentID)) {
                        listOfDeploymentIDs.add(deploymentID);
                    }
                }
            }
        }
        // Ascending order means lower deployment IDs are processed first.
        Collections.sort(listOfDeploymentIDs);

        return listOfDeploymentIDs;
    }

    @Override
    protected ActionResult runAtomImpl() throws JAXBException, IOException, ConfigurationException {
        List<Integer> deploymentIdsToProcess = getDeploymentIdsToProcess();
        _logger.info("Deployments to process: " + deploymentIdsToProcess);

        int processedDeployments = 0;
        int numOfFailedDeployment = 0;
        // A failing deployment does not stop later ones.
        for (int deploymentId : deploymentIdsToProcess) {
            ++processedDeployments;
            _logger.info("Processing deployment ID: " + deploymentId);
            if (!processDownloadsFromSingleDeployment(deploymentId)) {
                ++numOfFailedDeployment;
                _logger.info("Failed in processing deployment ID: " + deploymentId);
            }
        }

        // No deployments at all counts as success and is reported as "0 deployments". The run is
        // an error only when every deployment failed. A mix of results gives a warning.
        if (numOfFailedDeployment == 0) {
            return ActionResult.success("Processed downloads from " + processedDeployments + ' '
                    + getPluralString(processedDeployments, "deployment", "deployments"));
        } else if (numOfFailedDeployment == processedDeployments) {
            return ActionResult.error("Processing of download files failed");
        } else {
            return ActionResult.warning("One or more download files failed");
        }
    }

    @Override
    protected void validateConfigs() throws ConfigException, IOException {
        // Can we use the staging_directory?
        assertSet(STAGING_DIR);
        // assertSet must come first because getStagingDirectory builds a File from the raw
        // setting. The staging directory is created if missing, but the data loader directory must
        // already exist.
        if (!getStagingDirectory().exists()) {
            FileUtils.forceMkdir(getStagingDirectory());
        } else if (!getStagingDirectory().isDirectory()) {
            throw new ConfigException(getStagingDirectory().getAbsolutePath() + " is not a directory.");
        }

        // Does the dataloader_directory directory exist?
        assertSet(DATALOADER_DIR);
        if (!getDataloaderDirectory().isDirectory()) {
            throw new ConfigException(getDataloaderDirectory().getAbsolutePath() + " is not a directory.");
        }

        // Do we have a dataloader_command?
        assertSet(DATALOADER_CMD);
    }

    /**
     * This method checks if the file is a zip file. If it is, we extract the files from the zip
     * into the dataloader_directory directory and delete the zip, otherwise, move the single file
     * to the dataloader_directory directory.
     * 
     * @param fileInProcess
     * @throws IOException
     */
    private void extractOrCopyFilesIntoDataloaderDirectoryAsNeeded(File fileInProcess) throws IOException {
        String extension = FilenameUtils.getExtension(fileInProcess.getName());
        // The extension test ignores case, so "A.ZIP" is unzipped too.
        if ("zip".equalsIgnoreCase(extension)) {
            _logger.info("Unzipping " + fileInProcess.getName() + " to " + getDataloaderDirectory().getAbsolutePath());
            List<String> failures = _unzip.extractAndDelete(getDataloaderDirectory(), fileInProcess);
            // A non-empty failure list becomes an IOException, so the caller records the file as
            // an error.
            if (!failures.isEmpty()) {
                throw new IOException("Failed to extract " + fileInProcess);
            }
        } else {
            _logger.info("Moving file " + fileInProcess.getAbsolutePath() + " to data loader directory " + getDataloaderDirectory().getAbsolutePath());
            // Delete any existing file of the same name first, since moveFileToDirectory()
            // fails if the destination already exists.
            FileUtils.deleteQuietly(new File(getDataloaderDirectory().getAbsolutePath(), fileInProcess.getName()));
            // createDestDir is false; validateConfigs has already checked that the directory
            // exists.
            FileUtils.moveFileToDirectory(fileInProcess, getDataloaderDirectory(), false);
        }
    }

    /**
     * @return the dataloader command to run
     */
    private String getDataloaderCommand() {
        return config().get(DATALOADER_CMD);
    }

    /**
     * @return the directory where the dataloader will be executed
     */
    private File getDataloaderDirectory() {
        return new File(config().get(DATALOADER_DIR));
    }

    /**
     * This method iterates through all of the files in the staging_directory. Each file is tested
     * if it has a deployment ID in it and then tests if it is the same as an argument. If they are
     * the same, the file is added to the returned list.
     * 
     * @param argDeploymentId
     * @return the sorted files belonging to the deployment
     */
    private List<File> getListOfDeploymentFilesForSingleDeployment(long argDeploymentId) {
        File[] listOfFiles = getStagingDirectory().listFiles();
        List<File> filesToReturn = new ArrayList<File>();

        // Note that this pattern will only parse the deployment ID if it occurs as the second
        // string of numbers in the filename
        String nonGreedyMatch = ".*?";
        String firstIntegerWeDoNotCareAbout = "\\d+";
        String integerWeCareAbout = "(\\d+)";
        // Example: "dep_7_345_data.xml" skips "7" and captures "345". The comparison is on
        // strings, so "0345" does not match deployment 345.
        Pattern pattern =
                Pattern.compile(nonGreedyMatch + firstIntegerWeDoNotCareAbout + nonGreedyMatch + integerWeCareAbout, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                Matcher matcher = pattern.matcher(file.getName());
                if (matcher.find() && matcher.group(1).equals(String.valueOf(argDeploymentId))) {
                    filesToReturn.add(file);
                }
            }
        }

        // File compares by path name, so the files are moved into the loader directory in name
        // order.
        Collections.sort(filesToReturn);
        return filesToReturn;
    }

    /**
     * Returns the number of failed persistables if that value is present, otherwise returns the
     * number of failed rows
     * 
     * @param argFile
     * @return the number of failures recorded for the file
     */
    private int getNumberOfFailedRowsForFile(File argFile) throws ConfigurationException {
        // summary.ini is parsed again for each file. Sections are named after the staged file, so
        // a zip is looked up by the zip's own name.
        HierarchicalINIConfiguration ini = new HierarchicalINIConfiguration(getSummaryIniFile());
        SubnodeConfiguration subnode = ini.getSection(argFile.getName());
        // -1 marks failedPersistables as absent, and an explicit 0 wins over failedRows. With
        // failedPersistables=0 and failedRows=3 the result is 0. With no failedPersistables and
        // failedRows=3 it is 3.
        int failedPersistables = subnode.getInt("failedPersistables", -1);
        int failedRows = subnode.getInt("failedRows", 0);
        return failedPersistables > -1 ? failedPersistables : failedRows;
    }

    /**
     * @return the staging directory
     */
    private File getStagingDirectory() {
        return new File(config().get(STAGING_DIR));
    }

    /**
     * Load the summary file into memory keyed on filename
     * 
     * @return the summary entries keyed on filename, or null if the summary file is missing or
     *         empty
     * @throws IOException
     */
    private Map<String, Map<String, String>> getSummaryFileMap() throws IOException {
        // Each null return makes the deployment fail without any status being recorded for its
        // files.
        File summary = getSummaryIniFile();
        if (!summary.exists()) {
            _logger.warn(summary.getAbsolutePath() + " does not exist");
            return null;
        }
        if (!summary.isFile()) {
            _logger.warn(summary.getAbsolutePath() + " exists but is not a file");
            return null;
        }
        if (summary.length() == 0) {
            _logger.warn(summary.getAbsolutePath() + " exists but is empty.");
            return null;
        }

        List<String> lines = FileUtils.readLines(summary, StandardCharsets.UTF_8);
        Map<String, Map<String, String>> fileMap = new HashMap<String, Map<String, String>>();
        String fileInProcess = null;

        for (String line : lines) {
            String cleanLine = line.trim();
            // Blank lines are skipped. A line with no '=' after its first character is a section
            // header; its first and last characters are dropped, so "[a.xml]" becomes "a.xml". A
            // repeated header keeps adding to the same map.
            if (cleanLine.isEmpty()) {
                continue;
            } else if (cleanLine.indexOf('=') <= 0) {
                // Create a new key for the map
                fileInProcess = cleanLine.substring(1, cleanLine.length() - 1);
                if (!fileMap.containsKey(fileInProcess)) {
                    Map<String, String> lineMap = new HashMap<String, String>();
                    fileMap.put(fileInProcess, lineMap);
                }
            } else {
                // Only the first two '='-separated parts are kept: "k=a=b" stores "a", and "k=" is
                // skipped. Whitespace around '=' is kept.
                String[] lineSplit = cleanLine.split("=");
                if (lineSplit.length > 1) {
                    fileMap.get(fileInProcess).put(lineSplit[0], lineSplit[1]);
                }
            }
        }

        return fileMap;
    }

    /**
     * @return summary.ini relative to data loader directory
     */
    private File getSummaryIniFile() {
        return new File(getDataloaderDirectory().getAbsolutePath() + "/summary.ini");
    }

    /**
     * Call the data loader and wait for the result
     * 
     * @throws IOException
     */
    private void launchDataloader() throws IOException {
        Set<LaunchMaster.LaunchOptions> options = new HashSet<LaunchMaster.LaunchOptions>();
        options.add(LaunchMaster.LaunchOptions.HIDE);
        options.add(LaunchMaster.LaunchOptions.WAIT);
        options.add(LaunchMaster.LaunchOptions.USERETCODE);
        _logger.info("Calling dataloader....");
        ActionResult launcherResult = _launchMaster.launch(getDataloaderDirectory(), getDataloaderCommand(), options);
        // Any launch state other than SUCCESS, warnings included, becomes an IOException.
        if (launcherResult.getActionState() != ActionState.SUCCESS) {
            throw new IOException("Data Loader execution failed, see Xenvironment and data loader logs for more details.");
        }
    }

    /**
     * @param argDeploymentId
     * @param argFile
     * @param argFileStatus
     * @param argMsg
     * @param argEx
     */
    private void logFileStatusToXcenter(final long argDeploymentId, final File argFile, final DeploymentFileStatus argFileStatus, final CharSequence argMsg, final Throwable argEx) throws JAXBException, IOException {
        // The exception is logged locally only when one is given. The Xcenter message is always
        // persisted, with phase FILE_APPLIED.
        if (argEx != null) {
            _logger.error(argMsg, argEx);
        }

        XcenterDeploymentLogMessage msg = _xcenterEventLogMessageFactory.getNewXcenterDeploymentLogMessage(argDeploymentId, DeploymentPhase.FILE_APPLIED, argFile.getName(), argFileStatus, argMsg.toString());
        _xcenterEventLogger.persistDeploymentLogMessage(msg);
    }

    /**
     * Handles processing of all file downloads from a single deployment ID. If all files in the
     * deployment were processed successfully, the method will return true. It will return false if
     * anything went wrong, and appropriate logging will have occurred.
     * 
     * @param deploymentId
     * @return true if all files of the deployment were applied successfully
     */
    private boolean processDownloadsFromSingleDeployment(long deploymentId) throws JAXBException, IOException, ConfigurationException {
        List<File> filesToProcess = getListOfDeploymentFilesForSingleDeployment(deploymentId);
        assert filesToProcess != null;

        // A deployment with no matching files counts as successful, and the data loader is not run
        // for it.
        if (filesToProcess.isEmpty()) {
            _logger.info("No files to process in " + deploymentId);
            return true;
        }

        // The first file that cannot be moved or unzipped ends the deployment. Later files are not
        // moved and the data loader is not run.
        for (File fileInProcess : filesToProcess) {
            _logger.info("Processing file " + fileInProcess.getName());
            try {
                // Move files to the data loader directory
                extractOrCopyFilesIntoDataloaderDirectoryAsNeeded(fileInProcess);
            } catch (IOException ex) {
                _logger.catching(ex);
                String failureMessage = "Unable to move or decompress file into the dataloader directory.";
                logFileStatusToXcenter(deploymentId, fileInProcess, DeploymentFileStatus.ERROR, failureMessage, ex);
                return false;
            }
        }

        try {
            // Launch the dataloader
            _logger.info("Running dataloader...");
            // The data loader runs once per deployment, after all its files are in place, so one
            // summary.ini covers them all.
            launchDataloader();
        } catch (IOException e) {
            _logger.catching(e);
            // A launch failure sends one event log message for the deployment rather than a status
            // for each file.
            _xcenterEventLogger.sendEventLogMessage(_xcenterEventLogMessageFactory.getNewXcenterEventLogMessage("Dataloader execution failed while processing deployment ID "
                    + deploymentId));
            return false;
        }

        // Ensure the data loader results can be found
        Map<String, Map<String, String>> fileMap = getSummaryFileMap();
        if (fileMap == null) {
            return false;
        }

        int totalNumberOfFailedRows = 0;
        // Once the summary file is found, every file gets exactly one status, ERROR or SUCCESS.
        for (File fileInProcess : filesToProcess) {
            int numberOfFailedRowsForFile = getNumberOfFailedRowsForFile(fileInProcess);
            if (numberOfFailedRowsForFile > 0) {
                totalNumberOfFailedRows += numberOfFailedRowsForFile;
                _logger.error("Total number of failed records: " + numberOfFailedRowsForFile);
                StringBuilder msg = new StringBuilder(1024).append(fileInProcess.getName());
                msg.append(" had ").append(numberOfFailedRowsForFile).append("record(s).");
                if (FilenameUtils.getExtension(fileInProcess.getName()).equalsIgnoreCase("zip")) {
                    // For a zip, the message lists every section name in the summary, as extracted
                    // file names are not tracked here.
                    msg.append(" File with failed records: ").append(fileMap.keySet());
                }
                logFileStatusToXcenter(deploymentId, fileInProcess, DeploymentFileStatus.ERROR, msg, null);
            } else {
                logFileStatusToXcenter(deploymentId, fileInProcess, DeploymentFileStatus.SUCCESS, fileInProcess.getName() + " applied successfully.", null);
            }
        }
        return totalNumberOfFailedRows > 0 ? false : true;
    }

}
