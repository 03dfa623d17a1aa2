/*
 * Downloads one file over HTTPS from a named register's file server to a local path. The host name
 * and file server port come from the registration data for "remote_register". The downloader is
 * built with the IPC secret holder, retries on the configured schedule and can compare the file
 * hash.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.net.download.HttpFileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.update.IpcHttpFileDownloader;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;

public class GetRemoteFile
    extends Atom
{
    private static final String COMPARE_FILE_HASH = "compare_file_hash";
    private static final String LOCAL_FILE_PATH = "local_file_path";
    private static final String REMOTE_FILE_PATH = "remote_file_path";
    private static final String REMOTE_REGISTER = "remote_register";

    @Inject
    private RegistrationDataManager _registrationDataManager;
    @Inject
    private IIpcSecretHolder _ipcSecretHolder;

    @Override
    protected ActionResult runAtomImpl() throws IOException
    {

        // getRemoteRegister looks the register up again on each call, so the lookup is done twice
        // here.
        String hostName = this.getRemoteRegister().getHostName();
        int port = this.getRemoteRegister().getFileServerPort();
        String path = this.getRemoteFilePath();
        URL remoteURL = new URL("https", hostName, port, path);

        HttpFileDownloader downloader = new IpcHttpFileDownloader(_ipcSecretHolder);
        downloader.setNumberOfRetries(this.getNumberOfRetries());
        // When neither "retries" nor "retry_interval" is set, one retry at a 60-second interval is
        // used, passed on as 60000 milliseconds.
        downloader.setIntervalBetweenRetriesInMillis(this.getRetryIntervalInSeconds() * 1000);
        downloader.setHash(this.shouldCompareFileHash());
        downloader.downloadFile(remoteURL, this.getLocalFile());
        // The message gives the local file's absolute path, which is resolved against the working
        // directory when "local_file_path" is relative.
        return ActionResult.success("File " + this.getLocalFile().getAbsolutePath() + " downloaded successfully.");
    }

    @Override
    protected void validateConfigs()
    {
        this.assertSet(REMOTE_REGISTER);
        this.assertSet(REMOTE_FILE_PATH);
        this.assertSet(LOCAL_FILE_PATH);
    }

    private File getLocalFile()
    {
        String file = this.config().get(LOCAL_FILE_PATH);
        return new File(file);
    }

    private int getNumberOfRetries()
    {
        return this.config().integer("retries", 1);
    }

    private String getRemoteFilePath()
    {
        return this.config().get(REMOTE_FILE_PATH);
    }

    private SystemInformation getRemoteRegister()
    {
        return _registrationDataManager.getRegisterDataByHostname(this.config().get(REMOTE_REGISTER));
    }

    private int getRetryIntervalInSeconds()
    {
        return this.config().integer("retry_interval", 60);
    }

    private boolean shouldCompareFileHash()
    {
        return this.config().bool(COMPARE_FILE_HASH);
    }
}
