/*
 * Pulls files from a group of registers into a local directory and records each register whose
 * download fails. For each register, processSingleRegister fetches an RSS directory listing from
 * the register's file server over HTTPS and unmarshals it. It then hands each listed item to
 * processItem, which downloads the item under a register-prefixed name and may ask that register's
 * engine to archive the remote copy. Errors surface as FailedHostDataException. runAtomImpl
 * collects these before writeMissingPackagesFile rewrites a CSV of the failures. One downloader
 * per register, carrying the retry settings and credentials, is shared by the listing and all of
 * that register's items.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.jaxb.JaxbHelper;
import dtv.util.net.download.HttpFileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.update.rss.Channel;
import oracle.retail.xenvironment.atoms.update.rss.EnvRSS;
import oracle.retail.xenvironment.atoms.update.rss.Item;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;
import oracle.retail.xenvironment.util.IpcMessageHelper;

import org.apache.commons.io.FileUtils;

public class GetFilesFromGroup
    extends Atom
{
    private static final String ARCHIVE_REMOTE_FILES = "archive_remote_files";
    private static final String CHECK_SHA1 = "check_sha1";
    private static final String INCLUDE_LOCAL = "include_local";
    private static final String LOCAL_DIRECTORY = "local_directory";
    private static final String MISSING_PACKAGES_FILE = "missing_packages_file";
    private static final String REGISTERS = "registers";
    private static final String REMOTE_DIRECTORY = "remote_directory";
    private static final String RETRIES = "retries";
    private static final String RETRY_INTERVAL = "retry_interval";

    @Inject
    private IpcMessageHelper _msgHelper;
    @Inject
    private RegistrationDataManager _registrationDataManager;
    @Inject
    private XenvConfig _xenvConfig;
    @Inject
    private IIpcSecretHolder _ipcSecretHolder;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActionResult runAtomImpl()
        throws IOException, JAXBException
    {
        // There is at most one entry per register, because the first failure inside a register
        // ends that register's processing.
        Collection<FailedHostDataException> failedHostsData = new ArrayList<>();

        for(String registerName : this.getRegisters())
        {
            try
            {
                _logger.info("Downloading files from register " + registerName);
                this.processSingleRegister(registerName);
            }
            catch(FailedHostDataException ex)
            {
                failedHostsData.add(ex);
            }
            catch(JAXBException ex)
            {
                // An unreadable listing is recorded with "*" as the filename, the same marker used
                // when the listing cannot be fetched.
                failedHostsData.add(new FailedHostDataException(registerName, "*", "Unable to read directory listing.", ex));
            }
        }
        // The CSV is written even when nothing failed, and then holds only the header row; the
        // atom returns success in both cases.
        this.writeMissingPackagesFile(failedHostsData);
        return ActionResult.success("Downloaded all files.");
    }

    @Override
    protected void validateConfigs()
    {
        this.assertSet(REMOTE_DIRECTORY);
        this.assertSet(LOCAL_DIRECTORY);
        this.assertSet(RETRIES);
        this.assertSet(RETRY_INTERVAL);
    }

    private File getLocalDirectory()
    {
        String dir = this.config().get(LOCAL_DIRECTORY);
        return new File(dir);
    }

    private File getMissingPackagesFile()
    {
        return new File(this.config().get(MISSING_PACKAGES_FILE));
    }

    private int getNumberOfRetries()
    {
        return this.config().integer(RETRIES);
    }

    private Iterable<String> getRegisters()
    {
        // The names are copied into a LinkedList because the list from Arrays.asList is fixed-size
        // and names may be appended below. An empty "registers" array means every register except
        // the local one.
        Collection<String> list = new LinkedList<>(Arrays.asList(this.config().array(REGISTERS)));

        if(list.size() == 0)
        {
            for(SystemInformation sysInfo : _registrationDataManager.getAllRegisterDataExceptLocal().values())
            {
                list.add(sysInfo.getHostName());
            }
        }

        // The local register is appended whichever way the list was built, so it appears twice if
        // it is also named in "registers".
        if(this.shouldIncludeLocalRegister())
        {
            list.add(_registrationDataManager.getLocalRegisterData().getHostName());
        }

        return list;
    }

    private String getRemoteDirectory()
    {
        return this.config().get(REMOTE_DIRECTORY);
    }

    private int getRetryIntervalInSeconds()
    {
        return this.config().integer(RETRY_INTERVAL);
    }

    /**
     * Called to handle a single file available from a HTTP download.
     *
     * @param argRegisterName
     * @param argDownloader
     * @param argFile
     * @throws FailedHostDataException
     */
    private void processItem(String argRegisterName, HttpFileDownloader argDownloader, Item argFile)
        throws FailedHostDataException
    {
        // Directories and zero-length entries are skipped without error, so they never reach the
        // missing packages file.
        if(argFile.getDirectory())
        {
            _logger.debug("File " + argFile.getLink() + " is a directory, will not download.");
            return;
        }
        else if(argFile.getLength() == 0)
        {
            _logger.debug("Length of " + argFile.getLink() + " is 0, will not download.");
            return;
        }
        _logger.info("Downloading file " + argFile.getTitle());
        try
        {
            URL url = new URL(argFile.getLink());
            // The local name joins the register and the title with a hyphen. For example, register
            // "reg2" and title "sales.xml" give "reg2-sales.xml", so equal titles from different
            // registers do not collide.
            File localFile = new File(this.getLocalDirectory(), argRegisterName + '-' + argFile.getTitle());
            argDownloader.setHash(this.shouldCheckSHA1());
            argDownloader.downloadFile(url, localFile);
            // Archiving is requested only after the download returns normally. The URL's path is
            // passed as "file_to_archive" to the engine port that the registration data holds for
            // this register.
            if(this.shouldArchiveRemoteFiles())
            {
                _logger.info("Archiving remote file.");
                _logger.debug("File to archive: " + url.getPath());
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("file_to_archive", url.getPath());
                _msgHelper.sendMessageToXenvironmentEngine(argRegisterName,
                        _registrationDataManager.getRegisterDataByHostname(argRegisterName).getEnvPort(),
                        "ArchiveDownloadedFile", paramMap);
            }
        }
        catch(IOException ex)
        {
            // The IOException is logged and rethrown as a FailedHostDataException that names this
            // file. It propagates out of processSingleRegister's loop, so the register's later
            // items are not attempted.
            _logger.error("Unable to download file " + argFile.getTitle() + " from " + argRegisterName + '!', ex);
            throw new FailedHostDataException(argRegisterName, argFile.getTitle(), "Unable to download file.", ex);
        }
    }

    /**
     * Called to handle retrieving a single register's file download.
     *
     * @param argRegisterName
     */
    private void processSingleRegister(String argRegisterName)
        throws JAXBException, FailedHostDataException
    {
        SystemInformation registerData = _registrationDataManager.getRegisterDataByHostname(argRegisterName);
        HttpFileDownloader downloader = new HttpFileDownloader();
        downloader.setNumberOfRetries(this.getNumberOfRetries());
        // The configured interval is in seconds and the downloader takes milliseconds, so a value
        // of 30 becomes 30000.
        downloader.setIntervalBetweenRetriesInMillis(this.getRetryIntervalInSeconds() * 1000);
        downloader.setUserName("xenv_engine");
        // The same user name and the current IPC password are used for the listing and for every
        // file of this register.
        downloader.setPassword(_ipcSecretHolder.currentPassword());
        // If the listing cannot be fetched, this throws before any unmarshalling, so none of the
        // register's items are processed.
        byte[] envRSSBytes = this.readDirectoryList(argRegisterName, registerData, downloader);
        EnvRSS envRSS = JaxbHelper.unmarshalXml(EnvRSS.class,
                envRSSBytes);
        Channel channel = envRSS.getChannel();
        for(Item file : channel.getItems())
        {
            this.processItem(argRegisterName, downloader, file);
        }
    }

    /**
     * Called to read the RSS directory listing and return it as an array of bytes.
     *
     * @param argRegisterName
     * @param argRegisterData
     * @param argDownloader
     * @return the raw bytes of the directory listing
     * @throws FailedHostDataException
     */
    private byte[] readDirectoryList(String argRegisterName, SystemInformation argRegisterData,
            HttpFileDownloader argDownloader)
        throws FailedHostDataException
    {
        try
        {
            URL directoryListURL = new URL("https", argRegisterName, argRegisterData.getFileServerPort(),
                    this.getRemoteDirectory());
            _logger.debug("Getting directory listing from: " + directoryListURL);
            return argDownloader.downloadFileToByteArray(directoryListURL);
        }
        catch(IOException ex)
        {
            _logger.error("Unable to retrieve directory listing for " + argRegisterName + '!', ex);
            throw new FailedHostDataException(argRegisterName, "*", "Unable to retrieve directory listing.", ex);
        }
    }

    private boolean shouldArchiveRemoteFiles()
    {
        return this.config().bool(ARCHIVE_REMOTE_FILES);
    }

    private boolean shouldCheckSHA1()
    {
        return this.config().bool(CHECK_SHA1);
    }

    private boolean shouldIncludeLocalRegister()
    {
        return this.config().bool(INCLUDE_LOCAL);
    }

    /**
     * Called to write a file containing any packages that were not successfully downloaded.
     *
     * @param argFailedHostData
     * @throws IOException
     */
    private void writeMissingPackagesFile(Iterable<FailedHostDataException> argFailedHostData)
        throws IOException
    {
        // The old file is deleted first so the new file holds only this run's failures.
        if(this.getMissingPackagesFile().exists())
        {
            FileUtils.forceDelete(this.getMissingPackagesFile());
        }
        try (Writer w = dtv.util.FileUtils.getFileWriter(this.getMissingPackagesFile()))
        {
            // Each row holds store, register, host, quoted filename, quoted message and status,
            // such as: 105,2,reg3,"*","Unable to retrieve directory listing.",active. The store
            // and register columns come from this system's configuration, not from the failed
            // host.
            w.append("store,reg,hostname,filename,message,status\n");
            for(FailedHostDataException failedHostData : argFailedHostData)
            {
                w.append(_xenvConfig.getStoreNumber());
                w.append(",");
                w.append(String.valueOf(_xenvConfig.getRegisterNumber()));
                w.append(",");
                w.append(failedHostData.getHostname());
                w.append(",\"");
                w.append(failedHostData.getFilename());
                w.append("\",\"");
                w.append(failedHostData.getErrorMsg());
                w.append("\",");
                // The failed host's active flag is looked up in the registration data again for
                // each row.
                if(_registrationDataManager.getRegisterDataByHostname(failedHostData.getHostname()).isActive())
                {
                    w.append("active");
                }
                else
                {
                    w.append("inactive");
                }
                w.append("\n");
            }
        }
    }

    /**
     * This class is used to wrap all data for a single failed file download operation.
     */
    private static class FailedHostDataException
        extends Exception
    {
        private static final long serialVersionUID = 1L;
        private final String _errorMsg;
        private final String _filename;
        private final String _hostname;

        /**
         * Carries the host, the filename (or "*" for a whole-register failure) and the message, so
         * a CSV row can be built from the exception alone. The message is also passed to the
         * superclass as the exception message.
         */
        public FailedHostDataException(String argHostname, String argFilename, String argErrorMsg, Throwable argCause)
        {
            super(argErrorMsg, argCause);
            _hostname = argHostname;
            _filename = argFilename;
            _errorMsg = argErrorMsg;
        }

        public String getErrorMsg()
        {
            return _errorMsg;
        }

        public String getFilename()
        {
            return _filename;
        }

        public String getHostname()
        {
            return _hostname;
        }
    }
}
