package oracle.retail.xenvironment.atoms;

import dtv.ipc.client.Client;
import dtv.ipc.client.IPCClientResponse;
import dtv.util.config.ConfigException;
import dtv.util.crypto.EncString;
import dtv.util.signature.SignatureValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.deployment.DeploymentFileStatus;
import oracle.retail.xenvironment.deployment.DeploymentPhase;
import oracle.retail.xenvironment.util.XenvFileUtils;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessageFactory;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs each update jar from the update directory in a separate java process, in name order, and
 * stops at the first failure. The cwd, failed and update directories fall back to an empty string
 * when unset.
 */
public class ApplyJarUpdates extends Atom
{

    private static final String ACCEPTABLE_RETURN_CODES = "acceptable-return-codes";
    private static final String CWD = "cwd";
    private static final String FAILEDDIR = "faileddir";
    private static final String FILTER = "filter";
    private static final String FILTERFLAGS = "filterflags";
    private static final String JAVA = "java";
    private static final String JAVAPARAMS = "javaparams";
    private static final String LOG_TO_LEAD = "log_to_lead";
    private static final String UPDATEDIR = "updatedir";
    private static final String UPDATEPARAMS = "updateparams";

    /**
     * Counts updates whose return code was accepted; reported in the success message.
     */
    private int _numUpdates;

    @Inject private XcenterEventLogMessageFactory _xcenterEventLogMessageFactory;
    @Inject private XcenterEventLogger _xcenterEventLogger;
    @Inject private XenvConfig _xenvConfig;
    @Inject private Provider<Client> _ipcClientProvider;

    /**
     * Executes the installer jar files.
     * Checks Signatures, if needed.
     * Applies updates.
     * Moves failed updates to the failed directory.
     * Possibly sends results via IPC.
     */
    @Override
    protected ActionResult runAtomImpl()
    {

        // Log all config values before we do anything.
        logConfigs();

        // Create failed update directory if necessary.
        try
        {
            _logger.debug("Creating directory " + getFailedDirectory());
            // Created up front so a later failure has somewhere to move the remaining updates;
            // moveRemainingUpdatesToFailedDir does not create it.
            FileUtils.forceMkdir(new File(getFailedDirectory()));
        }
        catch (IOException ex)
        {
            return ActionResult.error(
                    "Error creating directory meant for JAR update failures, '" + getFailedDirectory() + "'.", ex);
        }

        // Should we check signatures?
        if (shouldValidateSignatures())
        {
            // On failed validation the atom returns before the .sig files are deleted and before
            // any jar is moved, so every update and its signature stay in the update directory.
            if (!validateSignatures())
            {
                return ActionResult.warning("Digital signature validation failed on at least one JAR update!");
            }
        }

        // Delete signature files from update directory to prevent executing them.
        deleteSignatureFiles();

        // Execute Updates.
        if (!executeJavaUpdates())
        {
            // Everything still matching the filter in the update directory is moved aside, so a
            // later pass cannot apply it after the update that failed.
            moveRemainingUpdatesToFailedDir();
            return ActionResult.error("JAR Update Process Failed.");

        }

        return ActionResult
                .success("JAR Update Process Complete. " + _numUpdates + ' ' + ((_numUpdates == 1) ? "update" : "updates")
                        + " applied");

    }

    /**
     * Verifies that the configured java command exists.
     */
    @Override
    protected void validateConfigs()
    {
        // File.exists checks a path, so a bare command name that relies on PATH fails here unless
        // a file of that name sits in the process's working directory.
        if (!new File(getJavaCommand()).exists())
        {
            throw new ConfigException("Java command " + getJavaCommand() + " not found!");
        }
    }

    /**
     * Deletes all files with .sig extensions in the update directory.
     * Each jar needs a sig file with it.
     * We don't want to execute a sig file.  -- And we don't need them after we are done with them.
     */
    private void deleteSignatureFiles()
    {
        // Runs after validation, which needs the .sig files; if the update filter also matches
        // .sig names, deleting them here keeps them out of getSortedUpdateList.
        File[] filesToDelete = dtv.util.FileUtils.getFileList(new File(getUpdateDirectory()), ".*\\.sig$",
                Pattern.CASE_INSENSITIVE);
        for (File fileToDelete : filesToDelete)
        {
            _logger.info("Deleting signature file: " + fileToDelete);
            org.apache.commons.io.FileUtils.deleteQuietly(fileToDelete);
        }
    }

    /**
     * Perform all java update jars.
     * Stops when first failure occurs.
     * Failure criteria -
     * - return code does not match.
     * - Exceptions
     * Must account for all files that can be deleted OR moved BEFORE returning.
     */
    private boolean executeJavaUpdates()
    {
        // The list is read once before the loop; each jar is moved out of the update directory
        // before it runs, so one pass never runs a jar twice.
        for (String updateFileName : getSortedUpdateList())
        {
            String updateFileNameWithoutDirectory = new File(updateFileName).getName();
            // The update jar is moved into the current working directory, which is cleared and
            // recreated before each update so no files from a previous update remain.
            String tempDirectoryUpdateFileName = new File(getCurrentWorkingDirectory(), updateFileNameWithoutDirectory)
                    .getAbsolutePath();
            
            try
            {
                recreateTempDirectory();
                _logger.info("Moving " + updateFileName + " to temp directory.");
                // With createDestDir true the directory is created if missing; commons-io throws
                // if a file of the same name is already there, which the clear above prevents.
                FileUtils.moveFileToDirectory(new File(updateFileName),
                        new File(getCurrentWorkingDirectory()), true);
            }

            catch (IOException e)
            {
                _logger.catching(e);
                return false;
            }

            _logger.info("Executing update: " + tempDirectoryUpdateFileName);
            // ProcessBuilder passes each element as exactly one argument, so a javaparams or
            // updateparams value containing spaces reaches the process as a single argument, and
            // an empty value as an empty argument.
            final ProcessBuilder pb = new ProcessBuilder(getJavaCommand(), getJavaParams(), tempDirectoryUpdateFileName,
                    getUpdateParams());
            _logger.debug("Command: " + pb);

            // Send all stdout and stderr to the output stream.
            pb.redirectErrorStream(true);

            // Make sure we are running this inside our cwd.
            pb.directory(new File(getCurrentWorkingDirectory()));
            _logger.trace("Directory: " + pb.directory().getAbsolutePath());

            try
            {
                final Process process = pb.start();
                // Reads the merged output on its own thread so the child cannot stall on a full
                // output pipe while this thread waits for it.
                class ProcessOutputReader implements Runnable
                {
                    @Override
                    public void run()
                    {
                        try (InputStream is = process.getInputStream();
                             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)))
                        {
                            for (String line = br.readLine(); line != null; line = br.readLine())
                            {
                                _logger.info("Update " + tempDirectoryUpdateFileName + " output: " + line);
                            }
                        }
                        catch (IOException ex)
                        {
                            _logger.catching(ex);
                        }
                    }
                }

                final ProcessOutputReader processOutputReader = new ProcessOutputReader();
                Thread th = new Thread(processOutputReader, "ApplyJarUpdateProcessReader");
                th.start();

                //wait until the process is done and then get the return code.
                int returnCode = process.waitFor();

                _logger.info("Update " + tempDirectoryUpdateFileName + " completed and returned " + returnCode);
                th.interrupt();

                // Get the deployment ID from the deployment filename
                String deploymentID = XenvFileUtils.getDeploymentIdFromFilename(tempDirectoryUpdateFileName);
                // Stays empty if hashing fails; the lead then receives an empty MD5 value.
                String md5Sum = "";
                try
                {
                    // Hashed after the run, from the copy in the working directory.
                    md5Sum = dtv.util.FileUtils.calculateMd5(new File(tempDirectoryUpdateFileName));
                }
                catch (IOException ex)
                {
                    _logger.error("Couldn't calculate MD5 hash of file.", ex);
                }

                // Codes are compared as text: exit code 0 matches a configured "0" but not "00" or
                // " 0".
                if (Arrays.asList(getAcceptableReturnCodes()).contains(Integer.toString(returnCode)))
                {
                    // A file name that yields no deployment ID skips the xcenter message; the lead
                    // status is still sent.
                    if (deploymentID != null)
                    {
                        _xcenterEventLogger.sendDeploymentLogMessage(_xcenterEventLogMessageFactory
                                .getNewXcenterDeploymentLogMessage(Long.parseLong(deploymentID),
                                        DeploymentPhase.FILE_APPLIED, updateFileNameWithoutDirectory,
                                        DeploymentFileStatus.SUCCESS,
                                        "Update JAR returned " + Integer.toString(returnCode)));
                    }
                    sendDownloadStatusToLead(updateFileNameWithoutDirectory, md5Sum,
                            DeploymentPhase.FILE_APPLIED.toString(), DeploymentFileStatus.SUCCESS.toString());
                    _numUpdates++;
                }
                else
                {
                    if (deploymentID != null)
                    {
                        _xcenterEventLogger.sendDeploymentLogMessage(_xcenterEventLogMessageFactory
                                .getNewXcenterDeploymentLogMessage(Long.parseLong(deploymentID),
                                        DeploymentPhase.FILE_APPLIED, updateFileNameWithoutDirectory,
                                        DeploymentFileStatus.ERROR,
                                        "Update JAR returned " + Integer.toString(returnCode)));
                    }
                    sendDownloadStatusToLead(updateFileNameWithoutDirectory, md5Sum,
                            DeploymentPhase.FILE_APPLIED.toString(), DeploymentFileStatus.ERROR.toString());
                    return false;
                }

                // The update was applied successfully, so remove its file.
                _logger.info("Deleting completed update file " + tempDirectoryUpdateFileName);
                // Reached only through the success branch; a rejected return code has already
                // returned above.
                FileUtils.forceDelete(new File(tempDirectoryUpdateFileName));

            }
            catch (IOException | InterruptedException ex)
            {
                _logger.catching(ex);
                return false;
            }
        }
        // Also reached when no update matched, giving success with 0 updates.
        return true;
    }

    /**
     * Return codes of an update jar that count as success.
     *
     * @return array of expected return codes.
     */
    private String[] getAcceptableReturnCodes()
    {
        // Matched against the exit code as text in executeJavaUpdates.
        return config().array(ACCEPTABLE_RETURN_CODES);
    }

    /**
     * Gets the directory to execute the java command within.
     *
     * @return the current working directory for the update command.
     */
    private String getCurrentWorkingDirectory()
    {
        return config().get(CWD, "");
    }

    /**
     * The directory to place failed updates in.
     *
     * @return the failed update directory.
     */
    private String getFailedDirectory()
    {
        return config().get(FAILEDDIR, "");
    }

    /**
     * The file filter applied to files within the update directory.
     *
     * @return regular expression for update file names
     */
    private String getFilter()
    {
        return config().get(FILTER, "");
    }

    /**
     * Our java command.
     *
     * @return the configured java command
     */
    private String getJavaCommand()
    {
        return config().get(JAVA, "");
    }

    /**
     * Parameters passed to java.
     *
     * @return command line parameters for java
     */
    private String getJavaParams()
    {
        return config().get(JAVAPARAMS, "");
    }

    /**
     * Regular expression flags for the file filter, case-insensitive by default.
     *
     * @return regex flags
     */
    private int getRegexFlags()
    {
        // CASE_INSENSITIVE is passed as the fallback when filterflags is unset.
        return XenvFileUtils.parseRegexFilterFlags(config().get(FILTERFLAGS), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Since we have to do the files in order of upgrade, we need a list of sorted files.
     * In order by filename.
     *
     * @return a 'list' of sorted file names.
     */
    private Iterable<String> getSortedUpdateList()
    {
        // Sorted by full path string, so "upd-10.jar" runs before "upd-2.jar"; names need
        // fixed-width numbering to run in numeric order. The TreeSet also drops duplicate names.
        File[] filteredFiles = dtv.util.FileUtils.getFileList(new File(getUpdateDirectory()), getFilter(), getRegexFlags());
        Collection<String> fileNames = new TreeSet<>();
        for (File file : filteredFiles)
        {
            fileNames.add(file.toString());
        }
        return fileNames;
    }

    /**
     * Truststore name
     *
     * @return The file name which contains the trusted certificates for comparison
     */
    private String getTruststore()
    {
        // No default; passed as is to the SignatureValidator.
        return config().get("truststore");
    }

    /**
     * Truststore password name
     *
     * @return The password used to generate the truststore
     */
    private EncString getTruststorePassword()
    {
        return config().decrypt("truststore_password");
    }

    /**
     * Gets the file directory updates are executed from.
     *
     * @return the update directory
     */
    private String getUpdateDirectory()
    {
        return config().get(UPDATEDIR, "");
    }

    /**
     * Parameters passed to the update jar file.
     *
     * @return string of parameters
     */
    private String getUpdateParams()
    {
        return config().get(UPDATEPARAMS, "");
    }

    /**
     * Helper function to do nothing but log the config file.
     */
    private void logConfigs()
    {
        _logger.info("Update Directory:             " + getUpdateDirectory());
        _logger.info("Failed Update Directory:      " + getFailedDirectory());
        _logger.info("Signature Validation Enabled: " + shouldValidateSignatures());
        _logger.info("Java Command:                 " + getJavaCommand());
        _logger.info("Java Parameters:              " + getJavaParams());
        _logger.info("Update Parameters:            " + getUpdateParams());
        _logger.info("Update Command CWD:           " + getCurrentWorkingDirectory());
        _logger.info("Update File Filter:           " + getFilter());
        _logger.info("Acceptable Return Codes:      " + StringUtils.join(getAcceptableReturnCodes(), " "));
    }

    /**
     * If an upgrade fails, we have to divert all other updates that are in the upgrade directory.
     */
    private void moveRemainingUpdatesToFailedDir()
    {
        for (String updateFileName : getSortedUpdateList())
        {
            _logger.info("Moving update file " + updateFileName + " to " + getFailedDirectory());
            try
            {
                // Need to take care of the special case file overwrites are not allowed with FileUtils.moveFileToDirectory.
                File destinationFile = new File(getFailedDirectory(), new File(updateFileName).getName());
                // moveFileToDirectory throws if the target already exists, so an older failed file
                // of the same name is replaced.
                if (destinationFile.exists())
                {
                    FileUtils.forceDelete(destinationFile);
                }
                // Don't create the failed directory here; if it is missing, let the move throw.
                boolean shouldCreateDirectory = false;
                // A failure is logged per file and the loop goes on, so one file that cannot move
                // does not keep the others in the update directory.
                FileUtils.moveFileToDirectory(new File(updateFileName), new File(getFailedDirectory()), shouldCreateDirectory);
            }
            catch (IOException ex)
            {
                _logger.catching(ex);
            }
        }
    }

    //Clear the old temp directory and create a fresh one prior to running the next Jar file.
    private void recreateTempDirectory() throws IOException
    {
        _logger.info("Clearing temp directory " + getCurrentWorkingDirectory());
        File tempDir = new File(getCurrentWorkingDirectory());
        // A plain file at the cwd path would block creating the directory, so it is removed.
        if (tempDir.isFile())
        {
            _logger.warn(getCurrentWorkingDirectory() + " is a file and should be a directory, deleting.");
            FileUtils.forceDelete(tempDir);
        }
        else if (tempDir.exists())
        {
            FileUtils.cleanDirectory(tempDir);
        }
        // Make sure the directory exists; we need it to move files to.
        FileUtils.forceMkdir(new File(tempDir, "temp"));
    }

    /**
     * IPC the file details to the Lead server.
     *
     * @param argFileName  Applying file name.
     * @param argMD5Sum    MD5 sum of the downloaded file.
     * @param argAction    Phase of the deployment.
     * @param argStatus    Deployment status.
     */
    private void sendDownloadStatusToLead(String argFileName, String argMD5Sum, String argAction, String argStatus)
    {
        // should we even try to log?
        if (shouldLogToLead())
        {
            _logger.info("Sending download status of " + argStatus + " to lead.");
            // Get a new client with the appropriate destination.
            final String url = "https://" + _xenvConfig.getXenvLeadName() + ':' + _xenvConfig.getLeadIpcPort() + "/env";

            // Send the method call and parameters
            final Map<String, String> params = new HashMap<String, String>();
            // These names and the "LogUpdateStatus" method are what the lead receives; the
            // timestamp is epoch milliseconds.
            params.put("update_name", argFileName);
            params.put("update_md5sum", argMD5Sum);
            params.put("update_regnum", String.valueOf(_xenvConfig.getRegisterNumber()));
            params.put("update_timestamp", String.valueOf(new Date().getTime()));
            params.put("update_status", argStatus);
            params.put("update_action", argAction);
            final Client ipcClient = _ipcClientProvider.get();
            ipcClient.setHostString(url);
            ipcClient.setMethod("LogUpdateStatus");
            ipcClient.setParameterMap(params);
            try
            {
                IPCClientResponse response = ipcClient.call();
                // A non-null response code is logged as a failure; nothing is retried and the
                // update outcome does not change.
                if (response.getResponseCode() != null)
                {
                    _logger.error("Unable to send download status to lead!");
                }
            }
            catch (RuntimeException ex)
            {
                // Only RuntimeException is caught, so a failed status call does not abort the
                // update loop.
                _logger.error("Unable to send download status to lead!", ex);
            }
        }
        else
        {
            _logger.debug("Logging to lead is disabled, not sending.");
        }
    }

    /**
     * Gets the log to lead property.
     *
     * @return true if logging to the lead.
     */
    private boolean shouldLogToLead()
    {
        // Defaults to true: status goes to the lead unless log_to_lead is set to false.
        return config().bool(LOG_TO_LEAD, true);
    }

    /**
     * If this property is missing, we implicitly are saying that we shouldn't allow unsigned updates.
     *
     * @return Should we validate signatures?
     */
    private boolean shouldValidateSignatures()
    {
        return !config().bool("allow_unsigned");
    }

    /**
     * Validate the signature of each update against the truststore.
     *
     * @return false if any update fails validation or its file is missing.
     */
    private boolean validateSignatures()
    {
        // Created once and reused for every update.
        SignatureValidator sv = new SignatureValidator(getTruststore(), getTruststorePassword());

        for (String updateFile : getSortedUpdateList())
        {
            _logger.info("Validating signature on " + updateFile);
            try
            {

                // The first invalid signature ends validation; the remaining files are not
                // checked.
                if (!sv.validateSignature(new File(updateFile)))
                {
                    return false;
                }

            }
            catch (FileNotFoundException ex)
            {
                _logger.catching(ex);
                return false;
            }
            catch (Exception ex)
            {
                // Any other exception also counts as a failed validation.
                _logger.error("Signature Validation Failed.", ex);
                return false;
            }


        }
        return true;
    }
}
