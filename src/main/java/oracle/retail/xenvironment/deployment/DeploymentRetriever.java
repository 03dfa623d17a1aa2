package oracle.retail.xenvironment.deployment;

import dtv.util.FileUtils;
import dtv.util.jaxb.JaxbHelper;
import dtv.util.net.download.HttpFileDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.SystemState;
import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.deployment.generated.config.Configuration;
import oracle.retail.xenvironment.deployment.generated.config.DeploymentConfig;
import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentManifest;
import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;
import oracle.retail.xenvironment.deployment.generated.manifest.Update;
import oracle.retail.xenvironment.deployment.location.DeploymentLocationMap;
import oracle.retail.xenvironment.deployment.location.IDeploymentLocationInfo;
import oracle.retail.xenvironment.xcenterlog.XcenterDeploymentLogMessage;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessageFactory;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for retrieving the deployment manifest from Xadmin
 * and downloading the files.
 *
 */
public class DeploymentRetriever {
    private static final Logger _logger = LogManager.getLogger(DeploymentRetriever.class);


    /**
     * Does a quick check to see if the newly-downloaded file matches the hash specified in the
     * update object.
     * @param update The {@code Update} information from the manifest file.
     * @param destinationFile The destination file to check.
     * @return True if the hash matches, false if not.
     */
    private static boolean validateChecksum(Update update, File destinationFile) throws IOException {
        // A non-empty SHA-512 takes precedence, and MD5 is consulted only when SHA-512 is empty.
        // If both are empty the file is reported invalid. Both checks are exact, case-sensitive
        // string comparisons.
        _logger.info("Verifying checksum of {}", destinationFile.getAbsolutePath());

        boolean valid = false;
        String expectedSha2 = update.getSha512();

        if (!StringUtils.isEmpty(expectedSha2)) { // preferred hash method is SHA-512
            if(FileUtils.calculateSha512(destinationFile).equals(expectedSha2)) {
                valid = true;
            }
        } else { // fall back to older MD5 hash method
            String expectedMd5 = update.getFileHash();
            if (!StringUtils.isEmpty(expectedMd5)) {
                if (FileUtils.calculateMd5(destinationFile).equals(expectedMd5)) {
                    valid = true;
                }
            }
        }

        return valid;
    }

    // Downloads single deployment files.
    private final HttpFileDownloader _fileDownloader = new HttpFileDownloader();

    @Inject
    private ActionRouter _actionRouter;

    @Inject
    private SystemState _currentSystemState;

    @Inject
    private DeploymentLocationMap _deploymentLocationMap;

    @Inject
    private XcenterEventLogMessageFactory _eventLogMessageFactory;

    @Inject
    private XcenterEventLogger _xcenterEventLogger;

    @Inject
    private XenvConfig _xenvConfig;

    // This is used when the update type is not in our list.
    private final IDeploymentLocationInfo.ILocationInfo _defaultLocationInfo = new IDeploymentLocationInfo.ILocationInfo() {

        @Override
        public String destinationDir() {
            // We only use the default directory property.
            return _xenvConfig.getXadminDeploymentDownloadDefaultDirectory();
        }

        @Override
        public String markerFilename() {
            // No marker files downloading deployments not of a recognized type.
            return null;
        }

    };

    /**
     * Downloads all deployment files that have been put on our list that match a certain download priority.
     *
     * @param argDownloadPriority {@code DeploymentPriority} value that we should download.
     * @return True if file(s) were downloaded.
     */
    public boolean downloadDeployments(DeploymentPriority argDownloadPriority)
            throws JAXBException, IOException {
        // The store is reloaded from disk on every call, so entries added or removed elsewhere
        // since the last call are seen.
        boolean ret = false;
        DeploymentFileDataMap dfdm = DeploymentFileMapPersistence.load();

        Iterator<Map.Entry<String, DeploymentFileData>> iterator = dfdm.getMap().entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, DeploymentFileData> entry = iterator.next();

            // Something matches the current priority.
            if (entry.getValue().getUpdate().getDownloadPriority() == argDownloadPriority) {
                _logger.info("Downloading {}", entry.getValue().getUpdate().getRelativeUrl());

                // Get the location based on the inputs.
                String updateType = entry.getValue().getUpdate().getType();
                IDeploymentLocationInfo.ILocationInfo locationInfo = getLocationInfo(updateType, entry.getValue().getUpdate().getApplyPriority());

                try {
                    downloadFile(entry.getValue().getUpdate(), locationInfo);
                    createMarkerFileIfNeeded(updateType, locationInfo.markerFilename());
                    notifyXadminFileDownload(entry.getValue().getUpdate().getDeploymentId(), entry.getValue().getUpdate().getRelativeUrl(), null);

                    // Remove entry
                    _logger.info("Removing {} from deployment data store.", entry.getValue().getUpdate().getRelativeUrl());
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the map is being walked.
                    iterator.remove();
                    ret = true;
                } catch (IOException ex) {
                    // On failure the entry stays in the store with its error, so it is retried on
                    // a later pass or reported when it expires.
                    _logger.error("Unable to download file.", ex);
                    // The store is saved after each matching entry, so progress on earlier files
                    // survives if a later save or notification throws JAXBException and ends the
                    // loop.
                    entry.getValue().setLastError(ex.getMessage());
                }

                // Save
                DeploymentFileMapPersistence.save(dfdm);
            }
        }

        return ret;
    }

    /**
     * Get the list of files from Xcenter.
     */
    public synchronized void getDeploymentFilesFromXcenter() throws IOException, JAXBException {
        // Only the lead register fetches deployments.
        if (!_xenvConfig.isLead()) {
            _logger.debug("This register is not a lead, skipping deployment file download.");
            return;
        }

        if (_xenvConfig.getXcenterServletRootURL().isEmpty()) {
            _logger.warn("Xcenter servlet URL has not yet been configured, will not download deployments.");
            return;
        }

        byte[] deploymentZipFileBytes = null;
        // A failed fetch is only logged, so the immediate download and expiration steps below
        // still run.
        try {
            deploymentZipFileBytes = retrieveDeploymentFileBytes();
        } catch (IOException ignored) {
            _logger.error("Unable to download deployment file.");
        }
        if (deploymentZipFileBytes != null) {
            try (ZipInputStream zipInputStream =
                         new ZipInputStream(new ByteArrayInputStream(deploymentZipFileBytes)); ) {
                ZipEntry entry;
                // Entries are matched by name prefix. Config values take effect for this call's
                // downloads whatever their position in the zip, because downloading starts only
                // after the loop.
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    _logger.info("Found entry: {}", entryName);
                    if (entryName.startsWith("DeploymentConfig")) {
                        _logger.info("Found configuration file: {}", entryName);
                        // Look for a file called "DeploymentConfig.XXX.xml", with XXX being any length (including 0).
                        updateConfigs(getEntryContents(zipInputStream));
                    } else if (entryName.startsWith("DeploymentManifest")) {
                        _logger.info("Found deployment manifest: {}", entryName);
                        logAndStoreDeploymentManifestData(getEntryContents(zipInputStream));
                    } else {
                        // We only expect to get DeploymentConfig and DeploymentManifest
                        // files; anything else in the zip is not handled here.
                        _logger.info("Skipping entry: {}", entryName);
                    }
                }
            }
        }

        // Immediate download and apply happens now only if this register is not in STORE_CLOSING.
        downloadAndApplyImmediateDeploymentsIfNotClosing();

        // Remove any pending deployments whose retry-expiration (in seconds)
        // has been exceeded.
        expireOldDeployments();
    }

    /**
     * Creates the marker file if needed.
     * @param updateType Update type
     * @param markerFilename The marker filename, if needed (and checked against null first).
     */
    private void createMarkerFileIfNeeded(String updateType, String markerFilename) {
        // A null marker name, as from the default location, means no marker is written. A write
        // failure is only logged and does not undo the download.
        if (markerFilename != null) {
            _logger.info("Creating marker file {}", markerFilename);
            try (FileOutputStream markerFile = new FileOutputStream(new File(markerFilename))) {
                markerFile.write(("Marker file for " + updateType).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                _logger.error("Unable to write marker file!", e);
            }
        }
    }

    /**
     * Runs the ACTION chain with IMMEDIATE priority.
     */
    private void downloadAndApplyImmediateDeploymentsIfNotClosing() {
        // The apply chain runs only when this call removed at least one file from the store.
        boolean didDownloadDeployments = false;
        // don't run the IMMEDIATE priority download / action trigger if the system state is STORE_CLOSING.
        if (_currentSystemState.getCurrentSystemState() != SystemState.SystemStates.STORE_CLOSING) {
            try {
                didDownloadDeployments = downloadDeployments(DeploymentPriority.IMMEDIATE);
            } catch (IOException | JAXBException ex) {
                _logger.catching(ex);
            }
        } else {
            _logger.info("Will not download IMMEDIATE deployments, store is closing.");
        }
        // Only run the apply ACTION if we actually downloaded deployments here.
        if (didDownloadDeployments) {
            try {
                _logger.info("Deployments were downloaded, applying any IMMEDIATE deployments now...");
                // Any failure here is caught so expiration still runs afterwards.
                _actionRouter.routeActionAsync(_xenvConfig.getXadminDeploymentImmediateDownloadAndApplyChain(), null);
            } catch (Exception ex) {
                _logger.catching(ex);
            }
        }
    }

    private void downloadFile(Update argUpdate, IDeploymentLocationInfo.ILocationInfo argLocationInfo) throws IOException {
        // Build up the URL from the base and the relative URL.
        URL url = new URL(new URL(_xenvConfig.getXadminDeploymentDownloadURL()), argUpdate.getRelativeUrl());
        // Create the destination file.
        File destinationFile = resolveDestinationFile(argLocationInfo.destinationDir(), argUpdate.getRelativeUrl());

        // Set up credentials
        _fileDownloader.setUserName(_xenvConfig.getXadminDeploymentDownloadUsername());
        _fileDownloader.setPassword(_xenvConfig.getXadminDeploymentDownloadPassword());

        // Config values are in seconds; a timeout of 30 becomes 30000 ms.
        _fileDownloader.setConnectTimeout(_xenvConfig.getXadminDeploymentTimeout() * 1000); // Convert seconds to milliseconds.
        _fileDownloader.setReadTimeout(_xenvConfig.getXadminDeploymentTimeout() * 1000); // Convert seconds to milliseconds.
        _fileDownloader.setNumberOfRetries(_xenvConfig.getXadminDeploymentRetries());
        _fileDownloader.setIntervalBetweenRetriesInMillis(_xenvConfig.getXadminDeploymentRetryInterval() * 1000); // Convert seconds to milliseconds.

        _logger.info("Downloading update file {} from {} to {}", argUpdate.getRelativeUrl(), url,
                     argLocationInfo.destinationDir());
        // The file is written to its final location before it is verified.
        _fileDownloader.downloadFile(url, destinationFile);

        // Verify Checksum
        if (!validateChecksum(argUpdate, destinationFile)) {
            // Checksum doesn't match! Delete the destination file.
            _logger.error("Deleting {}", destinationFile.getAbsolutePath());
            // If the file is absent, forceDelete throws its own IOException, and that replaces the
            // hash-mismatch message.
            org.apache.commons.io.FileUtils.forceDelete(destinationFile);

            // Exit with error to trigger a retry.
            throw new IOException("Hash of downloaded file did not match.");
        }
    }

    /**
     * Resolves the destination file for a relative URL and makes sure it stays within the destination directory.
     * @param argDestinationDir The destination directory.
     * @param argRelativeUrl The relative URL of the update.
     * @return The destination file.
     */
    private static File resolveDestinationFile(String argDestinationDir, String argRelativeUrl) throws IOException {
        // Canonicalizing resolves ".." and links before the check. With directory "/d", the URL
        // "../etc/x" resolves to "/etc/x" and is rejected. Path.startsWith compares whole name
        // elements, so "/dx/f" is not inside "/d".
        File destinationFile = new File(argDestinationDir, argRelativeUrl);
        File baseDir = new File(argDestinationDir, "").getCanonicalFile();
        if (!destinationFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Update file " + argRelativeUrl + " resolves outside of the destination directory.");
        }
        // The returned file is the uncanonicalized form that was checked above.
        return destinationFile;
    }

    /**
     * Goes through the map of deployment file data, if it's outside the expiration limit, remove it.
     */
    private void expireOldDeployments() throws JAXBException, IOException {
        // For example, an expiration of 86400 drops every entry received more than one day before
        // now.
        int expirationSeconds = _xenvConfig.getXadminDeploymentRetryExpiration();
        Date oldestDateToKeep = DateUtils.addSeconds(new Date(), -expirationSeconds);

        DeploymentFileDataMap dfdm = DeploymentFileMapPersistence.load();

        Iterator<Map.Entry<String, DeploymentFileData>> iterator = dfdm.getMap().entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, DeploymentFileData> currentEntry = iterator.next();
            DeploymentFileData currentData = currentEntry.getValue();

            // Only remove it if it has exceeded the expiration date.
            if (currentData.getReceivedDateTime().before(oldestDateToKeep)) {
                String currentFilename = currentEntry.getKey();
                _logger.warn("Removing file {} from pending downloads because it has been longer than {} seconds.",
                        currentFilename, expirationSeconds);

                // This default is used when no download attempt ever recorded an error.
                String lastError = "File expired before any attempt to download.";
                if (!StringUtils.isEmpty(currentData.getLastError())) {
                    _logger.warn(" --> Last error: {}", currentData.getLastError());
                    lastError = currentData.getLastError();
                }

                // Remove it and notify xadmin.
                Update update = currentData.getUpdate();
                XcenterDeploymentLogMessage m =
                        _eventLogMessageFactory.newDeploymentFileDownloadLogMessage(update.getDeploymentId(), currentFilename, DeploymentFileStatus.ERROR, lastError
                        );
                // Xadmin is notified before the entry is removed.
                _xcenterEventLogger.persistDeploymentLogMessage(m);

                // Remove entry
                _logger.info("Removing {} from deployment data store.", update.getRelativeUrl());
                iterator.remove();
            }
        }

        // Save
        DeploymentFileMapPersistence.save(dfdm);
    }

    /**
     * Gets the contents of the current entry in the ZIP file.
     * @param inputStream Input stream
     * @return The contents of the current entry in the ZIP file
     */
    private byte[] getEntryContents(InputStream inputStream) throws IOException {

        // Only the byte buffer is closed; the zip stream must stay open so the next entry can be
        // read. The copy stops at the end of the current entry.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            IOUtils.copy(inputStream, outputStream);
            return outputStream.toByteArray();
        }
    }

    /**
     * Update types missing from the location map go to the default directory with no marker file.
     */
    private IDeploymentLocationInfo.ILocationInfo getLocationInfo(String updateType, DeploymentPriority argPri) {
        IDeploymentLocationInfo deploymentLocInfo = _deploymentLocationMap.get(updateType);

        if (deploymentLocInfo != null) {
            return deploymentLocInfo.getLocationInfo(argPri);
        }
        // Else, this is an unknown value and we're downloading it to the default location.
        _logger.info("Downloading unknown deployment type {} to {}",
                     updateType,
                     _defaultLocationInfo.destinationDir());
        return _defaultLocationInfo;
    }


    private void logAndStoreDeploymentManifestData(byte[] argManifest) {
        try {
            DeploymentManifest manifest = JaxbHelper.unmarshalXml(DeploymentManifest.class, argManifest);
            long deploymentId = manifest.getDeploymentId();
            // A supplier is passed so the summary is built only when info logging is enabled.
            _logger.info( () -> {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Updates in deployment ID ").append(deploymentId).append(":\n");

                    for (Update update : manifest.getUpdates().getUpdate()) {
                        sb.append("  Update: ").append(update.getRelativeUrl()).append('\n');
                        sb.append("    Download Priority: ").append(update.getDownloadPriority().name()).append('\n');
                        sb.append("    Apply Priority:    ").append(update.getApplyPriority().name()).append('\n');
                        sb.append("    Hash:              ").append(update.getFileHash()).append('\n');

                    }

                    return sb;
                });

            // Load
            DeploymentFileDataMap listData = DeploymentFileMapPersistence.load();

            // Stored entries keep no link to their manifest, so the deployment ID is copied onto
            // each update for later notifications. Replacing an existing entry also resets its
            // received time and clears its last error, which restarts its expiration window.
            for (Update update : manifest.getUpdates().getUpdate()) {
                // Make sure we know the deployment ID when we save this.
                update.setDeploymentId(manifest.getDeploymentId());
                // Entries are keyed by URL; an existing entry is replaced.
                listData.getMap().put(update.getRelativeUrl(), new DeploymentFileData(update));
            }

            // Save
            DeploymentFileMapPersistence.save(listData);

            // The manifest is acknowledged only after the store has been saved; a failed save
            // skips the acknowledgement.
            notifyXadminManifestDownload(deploymentId);
        } catch (JAXBException | IOException e) {
            // Parse, save and notify failures are logged and not rethrown, so the remaining zip
            // entries are still processed.
            _logger.catching(e);
        }
    }

    /**
     * A null throwable reports SUCCESS; otherwise its message becomes the error text.
     */
    private void notifyXadminFileDownload(long argDeploymentId, String relativeUrl, Throwable ex) throws JAXBException,  IOException {
        DeploymentFileStatus stat;
        String msg;

        if (ex == null) {
            stat = DeploymentFileStatus.SUCCESS;
            msg = "File downloaded.";
        } else {
            stat = DeploymentFileStatus.ERROR;
            msg = ex.getMessage();
        }

        XcenterDeploymentLogMessage m =
                _eventLogMessageFactory.newDeploymentFileDownloadLogMessage(argDeploymentId,
                                                                            relativeUrl,
                                                                            stat, msg);

        _xcenterEventLogger.persistDeploymentLogMessage(m);
    }

    private void notifyXadminManifestDownload(long argDeploymentId) throws JAXBException,  IOException {
        XcenterDeploymentLogMessage m =
                _eventLogMessageFactory.newDeploymentManifestDownloadLogMessage(argDeploymentId);

        _xcenterEventLogger.persistDeploymentLogMessage(m);
    }

    private byte[] retrieveDeploymentFileBytes() throws IOException {
        // Build the URL that we will check for deployment updates
        URL deploymentManifestURL =
                new URL(new URL(_xenvConfig.getXcenterServletRootURL()), _xenvConfig.getXcenterServletGetUpdates());
        _logger.info("Checking Xcenter for deployment files: {}", deploymentManifestURL);

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("ORG_ID", String.valueOf(_xenvConfig.getOrgId()));
        paramMap.put("RETAIL_LOC_ID", String.valueOf(_xenvConfig.getRetailLocationId()));
        // This parameter is sent as the current time in epoch milliseconds.
        paramMap.put("BUSINESS_DATE", String.valueOf(System.currentTimeMillis()));

        // A separate downloader with the Xcenter credentials is used, leaving the shared file
        // downloader's settings alone.
        HttpFileDownloader downloader = new HttpFileDownloader();
        downloader.setUserName(_xenvConfig.getXcenterServletUsername());
        downloader.setPassword(_xenvConfig.getXcenterServletPassword());

        _logger.debug("Retrieving: {}", deploymentManifestURL);
        try {

            return downloader.downloadFileToByteArray(deploymentManifestURL, paramMap);
        } catch (SocketException ex) {
            _logger.error("Unable to connect to Xcenter: {}", ex.getMessage());
            // Connection failures get a one-line error log and are rethrown wrapped in an
            // IOException, like the other I/O failures below.
            throw _logger.throwing(Level.DEBUG, new IOException(ex));
        } catch (IOException ex) {
            _logger.error("Unable to get deployment file from Xcenter", ex);
            // rethrow the exception
            throw new IOException(ex);
        }
    }

    /**
     * If parsing fails, no config value is changed. The values are applied in order, so a failure
     * after parsing can leave some updated and others not.
     */
    private void updateConfigs(byte[] deploymentConfigData) {
        DeploymentConfig deploymentConfig = null;
        try {
            deploymentConfig = JaxbHelper.unmarshalXml(DeploymentConfig.class, deploymentConfigData);
            _logger.info("Setting configuration values from deployment config XML.");
            Configuration config = deploymentConfig.getConfiguration();
            // set the values in the config
            _xenvConfig.setXadminDeploymentTimeout(config.getTimeout());
            _xenvConfig.setXadminDeploymentRetries(config.getRetries());
            _xenvConfig.setXadminDeploymentRetryInterval(config.getRetryInterval());
            _xenvConfig.setXadminDeploymentDownloadURL(config.getDownloadUrl());
            _xenvConfig.setXadminDeploymentDownloadUsername(config.getDownloadUsername());
            _xenvConfig.setXadminDeploymentDownloadPassword(config.getDownloadPassword());
        } catch (JAXBException | IOException e) {
            _logger.error("Exception occurred while trying to update configuration values.", e);
        }

    }

    /**
     * The store is a single XML file under res/data, resolved against the working directory.
     */
    private static class DeploymentFileMapPersistence {

        static DeploymentFileDataMap load() {
            File deploymentDataFile = getDeploymentDataFile();

            // A missing, empty or unreadable file yields an empty map, so the next save replaces
            // whatever was on disk.
            if (!deploymentDataFile.exists() || deploymentDataFile.length() == 0) {
                return new DeploymentFileDataMap();
            }
            // Avoid unmarshalling an empty file, which complains about an unexpected "end of document".
            try {
                return JaxbHelper.unmarshalXml(DeploymentFileDataMap.class, deploymentDataFile);
            } catch (Throwable ex) {
                // If it doesn't unmarshal properly, it is probably because the contents are invalid.
                _logger.error("Unmarshalling deployments.xml resulted in an error, even though the file exists and has contents.", ex);
                return new DeploymentFileDataMap();
            }
        }

        /**
         * Saves are serialized against each other, but loads are not synchronized.
         */
        static synchronized void save(DeploymentFileDataMap argData) throws JAXBException, IOException {
            JaxbHelper.marshal(argData, getDeploymentDataFile());
        }

        private static File getDeploymentDataFile() {
            return new File("res/data", "deployments.xml");
        }
    }
}
