package oracle.retail.xenvironment.atoms;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.deployment.DeploymentFileStatus;
import oracle.retail.xenvironment.deployment.DeploymentPhase;
import oracle.retail.xenvironment.util.XenvFileUtils;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessageFactory;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogger;

/**
 * Extracts each update file into the temp directory.
 * On the lead, copies the extracted <b>data</b> directory to the data file directory
 * and executes the configured data loader action.
 * Copies the configuration, version and xstore files to their destinations.
 */
public class ApplyXadminUpdates extends Atom
{
    /**
     * Config keys; validateConfigs requires all of them.
     */
    private static final String CONFIGURATION_JARS = "configurationjardirs";
    private static final String DATALOADER_ATOM_NAME = "dataloaderatomname";
    private static final String DATA_FILE_DIR = "datafiledir";
    private static final String UPDATEDIR = "updatedir";
    private static final String VERSION_FILE_DIRS = "version_file_dirs";
    private static final String XSTORE_DIR = "xstoredir";
    @Inject private ActionRouter _actionRouter;
    @Inject private XcenterEventLogMessageFactory _xcenterEventLogMessageFactory;
    @Inject private XcenterEventLogger _xcenterEventLogger;
    @Inject private XenvConfig _xenvConfig;

    /**
     * Executes this {@code Atom}'s business logic.
     *
     * @return result status of the execution.
     */
    @Override
    protected ActionResult runAtomImpl()
    {
        // Get any file in there that matches ....zip
        // For each update in that directory
        //    -- extract its contents to our temporary directory
        //    -- on the lead, run the data files through the dataloader
        //    -- copy the configuration files to {configjardir}
        //    -- copy the version files to {versionfiledir}
        //    -- copy the xstore files to {xstoredir}
        //    -- if there is no error, delete the update, else, move it to a failed directory.
        //
        // If we make it through all updates, success!
        // If there is an exception, log the error, error out, return.

        // Get all files
        File[] fileList = FileUtils.getFileList(getUpdateDir(), ".*\\.zip$", 0);

        // Make sure we deploy the updates in order.
        Arrays.sort(fileList);
        // Files sort by path string, so "u-10.zip" is applied before "u-2.zip". The filter uses
        // flags 0 and is case-sensitive, so ".ZIP" files are never picked up.
        _logger.debug("Update directory file list: " + Arrays.toString(fileList));

        // Created before the loop so a failing update always has a place to go.
        File failedDirectory = new File(getUpdateDir(), "failed");
        if (!failedDirectory.exists())
        {
            try
            {
                org.apache.commons.io.FileUtils.forceMkdir(failedDirectory);
            }
            catch (IOException ex)
            {
                return ActionResult.error("CAUGHT EXCEPTION", ex);
            }
        }

        // Now loop through the list
        for (File updateFile : fileList)
        {
            _logger.debug("Processing update file " + updateFile.getAbsolutePath());
            try
            {
                // One failure or exception aborts the rest.
                processUpdateFile(updateFile);
            }
            catch (Exception ex)
            {
                _logger.error("Exception occurred in ApplyXadminUpdates!", ex);
                // Any step's exception lands here, so an update whose contents were already copied
                // can still end up in the failed directory.
                moveFailedUpdateFileToFailedDirectory(failedDirectory, updateFile);
                // Stops at the first failed update; later zips stay in the update directory.
                return ActionResult.error("ApplyXadminUpdates failed!", ex);
            }
            finally
            {
                // Runs after success and failure alike, so tmp never carries one update's files
                // into the next.
                deleteTempDirectory();
            }
        }
        return ActionResult.success("Successfully processed Xcenter Admin Updates");
    }

    /**
     * Checks that all required config values are set.
     */
    @Override
    protected void validateConfigs()
    {
        // Every key must be set even on a non-lead, where the data loader keys go unused.
        assertSet(UPDATEDIR);
        assertSet(CONFIGURATION_JARS);
        assertSet(VERSION_FILE_DIRS);
        assertSet(DATA_FILE_DIR);
        assertSet(DATALOADER_ATOM_NAME);
        assertSet(XSTORE_DIR);
    }

    /**
     * Copies the extracted data files to the data file directory and runs the data loader.
     *
     * @throws IOException        is thrown if copying fails or the data loader returns an error
     */
    private void copyDataFilesToDataloaderDirectoryAndLoad() throws Exception
    {
        // A missing data/ directory is not an error; the loader is then not run.
        File dataDir = new File(getTmpDir(), "data/");
        if (dataDir.isDirectory())
        {
            // Copy the data files to the data directory
            org.apache.commons.io.FileUtils.copyDirectory(dataDir, getDataFileDir());

            // Execute the atom
            ActionResult actionResult = _actionRouter.routeActionSync(getDataLoaderAtomName(), new HashMap<>());
            // Only ERROR fails the update; any other state counts as loaded.
            if (actionResult.getActionState() == ActionState.ERROR)
            {
                // Thrown so runAtomImpl moves the update to the failed directory.
                throw new IOException("Error executing data loader: " + actionResult.getMessage());
            }
        }
    }

    /**
     * Convenience function helps copy something from the temporary directory to something else.
     *
     * @param argRelativeSourceDirectory - relative to temporary directory
     * @param argDestinationDirectories  - a list of directories to push files into
     * @throws IOException if copying fails
     */
    private void copyFilesFromTmpDir(String argRelativeSourceDirectory, String... argDestinationDirectories)
            throws IOException
    {
        File srcDir = new File(getTmpDir(), argRelativeSourceDirectory);
        // Only if the directory exists do we copy it.
        if (srcDir.exists())
        {
            // Destinations missing on disk are skipped, not created; the update still counts as
            // applied.
            for (String destinationDirectory : argDestinationDirectories)
            {

                File destDir = new File(destinationDirectory);
                _logger.info("Copying contents of " + srcDir + " to " + destDir);
                if (destDir.exists())
                {
                    // Merges into the destination, overwriting files of the same name and keeping
                    // the rest.
                    org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
                }
                else
                {
                    _logger.info("Destination directory does not exist, skipping: " + destDir);
                }
            }
        }
        else
        {
            _logger.info("Source directory does not exist, skipping: " + srcDir);
        }
    }

    /**
     * Delete the old temp directory.
     */
    private void deleteTempDirectory()
    {
        _logger.info("Deleting temp directory: " + getTmpDir().getAbsolutePath());
        try
        {
            // Errors are only logged: this runs from a finally block, and a throw here would
            // replace the update's result.
            org.apache.commons.io.FileUtils.deleteDirectory(getTmpDir());
        }
        catch (IOException e)
        {
            _logger.catching(e);
        }
    }

    /**
     * Extract the file to the temporary directory.
     *
     * @param updateFile the zip file to extract
     * @throws IOException if the temp directory can't be recreated or extraction fails
     */
    private void extractUpdateFile(File updateFile) throws IOException
    {
        File tmpDir = getTmpDir();

        _logger.info("Recreating temp directory " + tmpDir.getAbsolutePath());
        // deleteDirectory does nothing when tmp is absent.
        org.apache.commons.io.FileUtils.deleteDirectory(tmpDir);
        org.apache.commons.io.FileUtils.forceMkdir(tmpDir);
        _logger.info("Extracting " + updateFile.getAbsolutePath() + " to " + tmpDir.getAbsolutePath());
        dtv.util.zip.Zip.unzip(updateFile, tmpDir);
    }

    private String[] getConfigurationJarDirectories()
    {
        return config().array(CONFIGURATION_JARS);
    }

    private File getDataFileDir()
    {
        return new File(config().get(DATA_FILE_DIR));
    }

    private String getDataLoaderAtomName()
    {
        return config().get(DATALOADER_ATOM_NAME);
    }

    private File getTmpDir()
    {
        // Inside the update directory, next to failed.
        return new File(getUpdateDir(), "tmp");
    }

    private File getUpdateDir()
    {
        return new File(config().get(UPDATEDIR));
    }

    private String[] getVersionFileDirs()
    {
        return config().array(VERSION_FILE_DIRS);
    }

    private String getXstoreDir()
    {
        return config().get(XSTORE_DIR);
    }

    private void moveFailedUpdateFileToFailedDirectory(File failedDirectory, File updateFile)
    {
        try
        {
            // Copy, then delete: the copy overwrites a same-named file already in failed, and if
            // it throws the original stays in the update directory.
            org.apache.commons.io.FileUtils.copyFileToDirectory(updateFile, failedDirectory);
            org.apache.commons.io.FileUtils.forceDelete(updateFile);
        }
        catch (IOException e)
        {
            _logger.catching(e);
        }
    }

    /**
     * Sends a deployment log message for the applied update to xcenter.
     *
     * @param updateFile the applied update file
     */
    private void notifySuccess(File updateFile)
    {
        // The deployment ID must parse as a long; a missing or non-numeric ID throws
        // NumberFormatException, which the caller treats as a failed update.
        _xcenterEventLogger.sendDeploymentLogMessage(_xcenterEventLogMessageFactory
                .getNewXcenterDeploymentLogMessage(
                        Long.parseLong(XenvFileUtils.getDeploymentIdFromFilename(updateFile.getName())),
                        DeploymentPhase.FILE_APPLIED, updateFile.getName(), DeploymentFileStatus.SUCCESS,
                        "Extracted zip file"));
    }

    /**
     * Executes the entire chain for the given file.
     *
     * @param updateFile the update file to apply
     * @throws Exception if any step fails
     */
    private void processUpdateFile(File updateFile) throws Exception
    {
        // The caller handles anything thrown here.
        extractUpdateFile(updateFile);

        // Only the lead loads the data files.
        if (_xenvConfig.getRole().equals("lead"))
        {
            // Exact, case-sensitive match; a null role throws here.
            copyDataFilesToDataloaderDirectoryAndLoad();
        }

        copyFilesFromTmpDir("config/", getConfigurationJarDirectories());
        copyFilesFromTmpDir("version/", getVersionFileDirs());
        // A single directory passed as the varargs list.
        copyFilesFromTmpDir("xstore/", getXstoreDir());

        // Sent before the delete, so the update file is removed only after the message call
        // returns.
        notifySuccess(updateFile);
        _logger.info("Deleting completed update file: " + updateFile);
        org.apache.commons.io.FileUtils.forceDelete(updateFile);
    }

}
