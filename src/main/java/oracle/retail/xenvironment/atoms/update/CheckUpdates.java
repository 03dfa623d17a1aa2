/*
 * Polls an RSS feed for one configured category, or for each category the helper lists, from the
 * lead host's file server or from a given register. It downloads each listed item that its history
 * entry, hash or local copy shows to be new or changed. Each download goes to a .tmp file and is
 * checked against the feed's SHA1, then replaces the destination after the older copy is rotated.
 * Per-category rss.category.<name>.* properties set the destination directory, backups, timestamp
 * checking, deployment-name stripping and downloaded-means-applied reporting. A per-category
 * history XML under res/data records each installed item and drives later skip decisions.
 */
package oracle.retail.xenvironment.atoms.update;

import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.StringUtils;
import dtv.util.jaxb.JaxbHelper;
import dtv.util.net.download.HttpFileDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;
import oracle.retail.xenvironment.atoms.update.rss.Channel;
import oracle.retail.xenvironment.atoms.update.rss.EnvRSS;
import oracle.retail.xenvironment.atoms.update.rss.Item;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.config.XenvironmentProperties;
import oracle.retail.xenvironment.deployment.DeploymentFileStatus;
import oracle.retail.xenvironment.deployment.DeploymentPhase;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;
import oracle.retail.xenvironment.util.XenvFileUtils;
import oracle.retail.xenvironment.xcenterlog.XcenterDeploymentLogMessage;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessageFactory;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Goes through the list of categories and checks the RSS feed for new data. If
 * the data does not already exist or if it has changed, it downloads it to the
 * specified location.
 * 
 */
public class CheckUpdates extends Atom {

	private static final String CATEGORY = "category";
	/**
	 * Seconds between attempts; it is multiplied by 1000 wherever it is passed on as milliseconds.
	 */
	private static final int DEFAULT_RETRY_INTERVAL = 15;

	private static final int DEFAULT_RETRIES = 5;

	private static final String RETRIES = "retries";
	private static final String RETRY_INTERVAL = "retry_interval";
	@Inject
	IIpcSecretHolder _ipcSecretHolder;
	@Inject
	private XcenterEventLogMessageFactory _eventLogMessageFactory;
	@Inject
	private RegistrationDataManager _registrationDataManager;

	@Inject
	private UpdateHelper _updateHelper;

	@Inject
	private XcenterEventLogger _xcenterEventLogger;

	@Inject
	private XenvConfig _xenvConfig;

	@Inject
	private XenvironmentProperties _xenvironmentProperties;

	/**
	 * This will strip out the deployment information from the file name if present.
	 */
	protected static String getFilenameWithoutDeploymentInfo(String filename) {
		if (!isFileFromADeployment(filename)) {
			return filename;
		}

		// Splitting into at most four parts keeps underscores in the real name:
		// "10_20_x!!_app.jar" gives parts[3] "app.jar", while "10_20_!!app.jar" has only three
		// parts and falls back to the text after "!!", also "app.jar".
		String[] parts = filename.split("_", 4);
		return parts.length > 3 ? parts[3] : filename.substring(filename.indexOf("!!") + 2);
	}

	/**
	 * This checks the deployment fileName to see if it looks like a fileName from a
	 * deployment.
	 */
	protected static boolean isFileFromADeployment(String fileName) {
		// A deployment name needs an underscore, a "!!" marker, and first and second underscore
		// tokens that StringUtils.isNumber accepts. So "10_20_!!app.jar" matches and
		// "app_v2!!.jar" does not.
		if (fileName.split("_").length < 2) {
			return false;
		}

		return fileName.contains("!!") && StringUtils.isNumber(fileName.split("_")[0])
				&& StringUtils.isNumber(fileName.split("_")[1]);
	}

	protected void renameFileWithoutDeploymentInfo(File argFileToRename) throws IOException {
		if (!isFileFromADeployment(argFileToRename.getName())) {
			_logger.debug("File does not look like it has deployment info in the file name.");
			return;
		}

		File newFile = new File(argFileToRename.getParent(), getFilenameWithoutDeploymentInfo(argFileToRename.getName()));

		// FileUtils.moveFile will not overwrite an existing destination, so a previous file under
		// the stripped name is deleted first.
		if (newFile.exists()) {
			_logger.debug("Removing " + newFile.getAbsolutePath());
			FileUtils.forceDelete(newFile);
		}

		_logger.info("Renaming " + argFileToRename.getAbsolutePath() + " to " + newFile.getAbsolutePath());

		FileUtils.moveFile(argFileToRename, newFile);
	}

	@Override
	protected ActionResult runAtomImpl() throws IOException, JAXBException {

		Collection<String> categories;

		// A configured category limits the run to that one category; otherwise every category the
		// helper lists is checked.
		if (getCategory() != null) {
			categories = new HashSet<>();
			categories.add(getCategory());
		}
		else {
			categories = _updateHelper.getCategories();
		}

		_logger.debug("Categories: " + categories);

		for (String category : categories) {

			try {
				_logger.info("Getting feed data for " + category);

				EnvRSS rss = getRSSFeed(category);

				downloadAllItemsForCategory(category, rss);
			}
			catch (FileNotFoundException ignored) {
				_logger.warn("No feed was found for category " + category);
			}
		}

		// Items that failed to download or failed to match their hash were logged and skipped, so
		// success does not imply every item was installed.
		return ActionResult.success("Downloaded updates successfully.");
	}

	@Override
	protected void validateConfigs() {
		// Intentionally blank - nothing to validate here.
	}

	EnvRSS getRSSFeed(String argCategory) throws IOException, JAXBException {
		return getRSSFeed(argCategory, null);
	}

	EnvRSS getRSSFeed(String category, SystemInformation argRegisterToGetFrom) throws IOException, JAXBException {
		String hostName;
		SystemInformation systemInformation;

		// With no register given, the lead host supplies the URL host and, through its
		// registration data, the file server port.
		if (argRegisterToGetFrom == null) {
			hostName = _xenvConfig.getXenvLeadName();
			systemInformation = _registrationDataManager.getRegisterDataByHostname(_xenvConfig.getXenvLeadName());
		}
		else {
			hostName = argRegisterToGetFrom.getHostName();
			systemInformation = argRegisterToGetFrom;
		}

		int fileServerPort = systemInformation.getFileServerPort();

		// For category "config" with web_location "/feeds", the path is "/feeds/config-rss.xml",
		// fetched over https from that host and port.
		String webLocation = _xenvironmentProperties.get("rss.category." + category + ".web_location") + '/' + category
				+ "-rss.xml";

		HttpFileDownloader fileDownloader = getDownloader();

		// The downloader retries failed transfers on its own; the loop below separately retries
		// when the fetched bytes do not unmarshal.
		fileDownloader.setNumberOfRetries(getRetries());
		fileDownloader.setIntervalBetweenRetriesInMillis(getRetryInterval() * 1000);

		URL url = new URL("https", hostName, fileServerPort, webLocation);

		EnvRSS rss = null;
		int i = 1;
		// With the default 5 retries and 15-second interval, unmarshal failures on attempts 1 to 4
		// log and sleep 15 seconds, and a failure on attempt 5 is rethrown. IOExceptions from the
		// download itself are not caught here.
		while (i <= getRetries()) {
			byte[] xml = fileDownloader.downloadFileToByteArray(url);
			try {
				rss = JaxbHelper.unmarshalXml(EnvRSS.class, xml);
				break;
			}
			catch (JAXBException jaxbex) {
				if (i == getRetries()) {
					_logger.error("Caught exception on final retry!");
					throw jaxbex;
				}
				else {
					_logger.warn("CAUGHT EXCEPTION - will retry", jaxbex);

					try {
						Thread.sleep(getRetryInterval() * 1000);
					}
					catch (InterruptedException ie) {
						_logger.info("CAUGHT EXCEPTION", ie);
					}
				}
			}

			i++;
		}

		// Covers the case where the loop never ran, such as a retries setting of zero or less.
		if (rss == null)
			throw new IOException("RSS feed failed to unmarshal");

		return rss;
	}

	private boolean checkTimeStampForCategory(String argCategory) {
		// Boolean.parseBoolean yields false for a missing property, so timestamp checking is off
		// unless the property is set to true.
		return Boolean.parseBoolean(_xenvironmentProperties.get("rss.category." + argCategory + ".check_timestamp"));
	}

	private boolean doWeNeedToDownloadThisUpdate(String category, String updateName, String updateHash)
			throws JAXBException, IOException {
		File historyFile = getHistoryFile(category);

		// No history file means nothing has been recorded for this category, so every item is
		// downloaded.
		if (!historyFile.exists()) {
			return true;
		}

		EnvRSS rss;

		try {
			rss = JaxbHelper.unmarshalXml(EnvRSS.class, historyFile);
		}
		catch (UnmarshalException ue) {
			_logger.error("Unable to unmarshal the update history file: " + historyFile.getAbsolutePath());
			throw ue;
		}

		// Only the first history entry whose title matches decides; a title absent from history is
		// downloaded.
		for (Item alreadyDownloadedItem : rss.getChannel().getItems()) {
			if (alreadyDownloadedItem.getTitle().equals(updateName)) {
				File destinationFile = new File(getDownloadDestination(category), alreadyDownloadedItem.getTitle());
				// A changed feed hash triggers a download. With an unchanged hash, a local file
				// whose SHA1 differs from it triggers one too, subject to timestamp checking.
				if (!alreadyDownloadedItem.getHash().equals(updateHash)) {
					_logger.info("Update " + updateName
							+ " has already been downloaded but the file hash has changed on the server.");
					return true;
				}
				else if (destinationFile.exists()
						&& !dtv.util.FileUtils.calculateSHA1(destinationFile).equals(updateHash)) {
					if (checkTimeStampForCategory(category)) {
						// With timestamp checking on, the altered local file is replaced only when
						// the recorded last-modified time is later than the file's own
						// modification time in milliseconds.
						return isFileNewer(alreadyDownloadedItem.getLastModifiedTimeStamp(), destinationFile);
					}
					else {
						_logger.info("Update " + alreadyDownloadedItem.getTitle() + " already exists in "
								+ getDownloadDestination(category) + " but the SHA1 hash does not match.");
						return true;
					}
				}

				_logger.info(
						"Update " + updateName + " has already been downloaded and will not be downloaded again.");
				// Reached when the recorded hash matches and the local file either matches it or
				// does not exist.
				return false;
			}
		}

		_logger.info("Update " + updateName + " has never been downloaded.");
		return true;
	}

	private void downloadAllItemsForCategory(String category, EnvRSS rss) throws JAXBException, IOException {
		HttpFileDownloader httpFileDownloader = getDownloader();

		for (Item item : rss.getChannel().getItems()) {
			String title = item.getTitle();

			_logger.debug("Checking download history for " + title);

			if (doWeNeedToDownloadThisUpdate(category, title, item.getHash())) {
				// The item is fetched into a .tmp sibling, so a partial or bad download never
				// replaces the current file.
				File destinationFile = new File(getDownloadDestination(category), title);
				File destinationFileTmp = new File(getDownloadDestination(category), title + ".tmp");

				// Items are skipped without downloading when the title, its .tmp form or its
				// stripped form resolves outside the destination directory, for example through
				// "..".
				if (!isInsideDirectory(getDownloadDestination(category), destinationFile)
						|| !isInsideDirectory(getDownloadDestination(category), destinationFileTmp)
						|| !isInsideDirectory(getDownloadDestination(category), new File(destinationFile.getParent(),
								getFilenameWithoutDeploymentInfo(destinationFile.getName())))) {
					_logger.error("Update " + title + " does not resolve to a file inside "
							+ getDownloadDestination(category) + " and will not be downloaded.");
					continue;
				}

				// A leftover .tmp from an earlier run is removed before downloading into the same
				// name.
				if (destinationFileTmp.exists()) {
					_logger.warn("Temporary download file " + destinationFileTmp.getAbsolutePath()
							+ " already exists - deleting.");
					FileUtils.forceDelete(destinationFileTmp);
				}

				try {
					_logger.info("Downloading " + item.getLink() + " to "
							+ FilenameUtils.normalize(destinationFile.getAbsolutePath()));
					httpFileDownloader.downloadFile(new URL(item.getLink()), destinationFileTmp);
				}
				catch (IOException ex) {
					// A failed download removes any partial .tmp and moves on, leaving history
					// unchanged so the item is tried again on the next run.
					_logger.error("Couldn't download file.", ex);

					if (destinationFileTmp.exists() && destinationFileTmp.isFile()) {
						_logger.debug("Destination file for failed download " + destinationFileTmp.getAbsolutePath()
								+ " exists and will be deleted.");
						FileUtils.forceDelete(destinationFileTmp);
					}
					continue;
				}

				// The SHA1 of the downloaded file must equal the feed's hash; a mismatch discards
				// the .tmp and skips the item without recording it.
				if (!dtv.util.FileUtils.calculateSHA1(destinationFileTmp).equals(item.getHash())) {
					_logger.error("SHA1 hash of the downloaded file did not match SHA1 hash from the feed!");
					FileUtils.forceDelete(destinationFileTmp);
					continue;
				}

				// Rotation targets the stripped name because an earlier version lives there once
				// deployment info has been stripped; for names without deployment info it is the
				// destination itself.
				File fileToRotate = new File(destinationFile.getParent(),
						getFilenameWithoutDeploymentInfo(destinationFile.getName()));

				if (fileToRotate.exists()) {
					XenvFileUtils.rotateFiles(fileToRotate.getAbsolutePath(), numberOfBackups(category));
				}

				// Cleared first because moveFile will not overwrite an existing destination.
				if (destinationFile.exists()) {
					FileUtils.forceDelete(destinationFile);
				}

				_logger.debug("Renaming tmp file.");
				FileUtils.moveFile(destinationFileTmp, destinationFile);

				if (stripDeploymentInfoFromFilename(category)) {
					renameFileWithoutDeploymentInfo(destinationFile);
				}

				// For categories where downloading counts as applying, deployment files are logged
				// as FILE_APPLIED with SUCCESS right away.
				if (downloadedMeansApplied(category) && isFileFromADeployment(title)) {
					reportApplyStatusToXcenter(title, DeploymentPhase.FILE_APPLIED, DeploymentFileStatus.SUCCESS);
				}

				// History is written last, so an item only counts as downloaded after it has
				// passed the hash check and been moved into place.
				saveToDownloadHistory(category, item);
			}
		}
	}

	private boolean downloadedMeansApplied(String category) {
		return _xenvironmentProperties.bool("rss.category." + category + ".downloaded_means_applied");
	}

	private String getCategory() {
		return config().get(CATEGORY);
	}

	private File getDownloadDestination(String argCategory) {
		return new File(_xenvironmentProperties.get("rss.category." + argCategory + ".destination_directory"));
	}

	private HttpFileDownloader getDownloader() {
		// A new downloader is built on each call, reading the IPC password current at that moment.
		return new IpcHttpFileDownloader(_ipcSecretHolder);
	}

	private File getHistoryFile(String argCategory) {
		// The path is relative, so the history file lives under res/data in the process's working
		// directory.
		return new File("res/data", "update-download-history-" + argCategory + ".xml");
	}

	private boolean isInsideDirectory(File argDirectory, File argFile) throws IOException {
		String directory = argDirectory.getCanonicalPath();
		String path = argFile.getCanonicalPath();
		// Canonical paths resolve ".." and links, and the trailing separator stops "/opt/upd" from
		// matching "/opt/update/x".
		String prefix = directory.endsWith(File.separator) ? directory : directory + File.separator;
		return path.startsWith(prefix);
	}

	private boolean isFileNewer(long argLastModifiedTimeStamp, File argDestinationFile) {
		return argLastModifiedTimeStamp > argDestinationFile.lastModified();
	}

	private int numberOfBackups(String category) {
		String setting = "rss.category." + category + ".backups";
		return _xenvironmentProperties.integer(setting);
	}

	private void reportApplyStatusToXcenter(String argRelativeFile, DeploymentPhase argDeploymentPhase,
			DeploymentFileStatus argDeploymentStatus) throws JAXBException, IOException {
		// The deployment id is the second underscore token of the name, so "10_20_!!app.jar"
		// reports deployment 20; the only caller checks isFileFromADeployment first.
		long deploymentId = Long.parseLong(new File(argRelativeFile).getName().split("_")[1]);

		XcenterDeploymentLogMessage msg = _eventLogMessageFactory.getNewXcenterDeploymentLogMessage(deploymentId,
				argDeploymentPhase, argRelativeFile, argDeploymentStatus, "");
		_xcenterEventLogger.persistDeploymentLogMessage(msg);
	}

	private void saveToDownloadHistory(String argCategory, Item argItem) throws JAXBException, IOException {
		File historyFile = getHistoryFile(argCategory);

		EnvRSS historyRSS;

		if (!historyFile.exists()) {
			historyRSS = new EnvRSS();
			historyRSS.setChannel(new Channel());
		}
		else {
			historyRSS = JaxbHelper.unmarshalXml(EnvRSS.class, historyFile);
		}

		// Removing every entry with the same title before appending keeps one record per title,
		// holding the latest hash and timestamp, and the whole file is then rewritten.
		for (Iterator<Item> iterator = historyRSS.getChannel().getItems().iterator(); iterator.hasNext();) {
			Item currentItem = iterator.next();

			if (argItem.getTitle().equals(currentItem.getTitle())) {
				iterator.remove();
			}
		}

		historyRSS.getChannel().getItems().add(argItem);
		JaxbHelper.marshal(historyRSS, historyFile);
	}

	private boolean stripDeploymentInfoFromFilename(String category) {
		return _xenvironmentProperties.bool("rss.category." + category + ".strip_deployment_info");
	}

	private int getRetries() {
		return config().integer(RETRIES, DEFAULT_RETRIES);
	}

	private int getRetryInterval() {
		return config().integer(RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL);
	}
}
