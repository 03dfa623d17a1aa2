package oracle.retail.xenvironment.config;

import dtv.util.crypto.EncString;
import dtv.util.crypto.SecretKeyCipherManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.inject.Inject;

/**
 * Xenvironment Configuration API
 */
public class XenvConfig {
	
	/**
	 * This names a JVM system property, not a xenvironment key. getAccessAlgorithm reads it
	 * through System.getProperty, so it is set with -D at startup.
	 */
	static protected final String PARAM_ALGORITHM = "dtv.env.access.algorithm";
	
	/**
	 * The injector sets this field after construction. Every instance getter that reads
	 * xenvironment properties goes through it. On an object built with new, or used before
	 * injection, those getters throw NullPointerException.
	 */
	@Inject
	private XenvironmentProperties _xenvironmentProperties;
	
	/** @return the client code */
	public static String getClientCode() {
		// This is static and does not touch the injected properties, so it works without an
		// injected XenvConfig.
		return SecretKeyCipherManager.getInstance().getClientCode();
	}
	
	/** @return the array of alert marker file names. */
	public String[] getAlertMarkerFileNames() {
		return _xenvironmentProperties.array("environment.alert_markers");
	}
	
	/**
	 * Get the available roles for running the app.
	 * 
	 * @return the available roles.
	 */
	public String[] getAvailableRoles() {
		return _xenvironmentProperties.array("environment.availableroles");
	}
	
	/** @return the backup directory path. */
	public String getBackupDirectory() {
		return _xenvironmentProperties.get("dir.backup");
	}
	
	/** @return the IP address */
	public InetAddress getBindAddress() throws UnknownHostException {
		// The address is built from the bytes of a dotted string, so no name lookup happens. Each
		// part must parse as a decimal int. An empty or non-numeric part throws
		// NumberFormatException, and so does a leading dot or an empty value. write keeps only the
		// low 8 bits, so an out-of-range part is stored wrapped rather than rejected: 300 becomes
		// 44 (300 - 256) and -1 becomes 255.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// split takes a regex, so the dot must stay escaped. An unescaped "." matches every
		// character and leaves an empty array, which then fails in getByAddress. split drops
		// trailing empty strings, so a trailing dot is ignored.
		for (String num : _xenvironmentProperties.get("environment.ipcserver.bindaddress").split("\\.")) {
			bytes.write(Integer.parseInt(num));
		}

		// getByAddress accepts only 4 or 16 bytes and throws UnknownHostException for any other
		// length. Three dotted parts therefore fail here, four give an IPv4 address and sixteen
		// give an IPv6 address.
		return InetAddress.getByAddress(bytes.toByteArray());
	}
	
	/** @return the config path value. */
	public String getConfigPath() {
		// This reads a JVM system property, not the xenvironment properties, so editing those
		// properties never changes it. It returns null when the JVM was started without the
		// property.
		return System.getProperty("dtv.config.path");
	}
	
	/** @return the custom schedule file name. */
	public String getCustomScheduleFile() {
		return _xenvironmentProperties.get("environment.file.cust_schedule");
	}
	
	/** @return the customer ID */
	public String getCustomerId()
	{
		// This reads a JVM system property, not the xenvironment properties. It returns null when
		// unset.
		return System.getProperty("dtv.CustomerId");
	}
	
	/** @return the Customer ID salt */
	public String getCustomerIdSalt()
	{
		// This reads a JVM system property, not the xenvironment properties. It returns null when
		// unset, independently of getCustomerId.
		return System.getProperty("dtv.CustomerId.salt");
	}
	
	/** @return the db backup download directory path. */
	public String getDBBackupDownloadDirectory() {
		return _xenvironmentProperties.get("environment.dir.dbbackup.download");
	}
	
	/** @return the database platform type. */
	public String getDBPlatform() {
		return _xenvironmentProperties.get("database.platform");
	}
	
	/** @return the database service name. */
	public String getDBServiceName()
	{
		return _xenvironmentProperties.get("db.service.name");
	}
	
	/** @return the datafile name for the DTVTraining schema. */
	public String getDBTrainingDataFile()
	{
		return _xenvironmentProperties.get("db.training.file.data");
	}
	
	/** @return the DTVTraining schema's logfile name. */
	public String getDBTrainingLogFile()
	{
		return _xenvironmentProperties.get("db.training.file.log");
	}
	
	/** @return the datafile name for the DTV schema. */
	public String getDBXstoreDataFile()
	{
		return _xenvironmentProperties.get("db.xstore.file.data");
	}
	
	/** @return the DTV schema's logfile name. */
	public String getDBXstoreLogFile()
	{
		return _xenvironmentProperties.get("db.xstore.file.log");
	}
	
	/** @return the URL for the xcenter deployment servlet. */
	public URL getDeploymentLogUrl() throws MalformedURLException {
		// The servlet value is resolved as a relative reference against the root. A root ending in
		// "/xcenter/" plus "deploymentlog" gives ".../xcenter/deploymentlog". Without the trailing
		// slash, the last root segment is replaced, giving ".../deploymentlog". A value starting
		// with "/" replaces the whole root path, and an absolute URL replaces the root entirely. A
		// malformed root or unknown protocol throws MalformedURLException.
		return new URL(new URL(getXcenterServletRootURL()), _xenvironmentProperties.get("xcenter.servlet.deploymentlog"));
	}

	/** @return the disable change password */
	public boolean getDisableChangePassword() {
		return _xenvironmentProperties.bool("system.security.DisableChangePassword");
	}

	/** @return the disable change */
	public boolean getDisableChanges() {
		return _xenvironmentProperties.bool("system.security.DisableChanges");
	}

	/** @return disable lock workstation */
	public boolean getDisableLockWorkstation() {
		return _xenvironmentProperties.bool("system.security.DisableLockWorkstation");
	}

	/** @return disable log off */
	public boolean getDisableLogOff() {
		return _xenvironmentProperties.bool("system.security.DisableLogOff");
	}

	/** @return disable shutdown */
	public boolean getDisableShutdown() {
		return _xenvironmentProperties.bool("system.security.DisableShutdown");
	}

	/** @return disable task manager */
	public boolean getDisableTaskManager() {
		return _xenvironmentProperties.bool("system.security.DisableTaskManager");
	}

	/** @return the download option close connection. */
	public int getDownloadOptionCloseConnection() {
		return _xenvironmentProperties.integer("environment.download.option.close_connection");
	}

	/** @return the download option copy local. */
	public int getDownloadOptionCopyLocal() {
		return _xenvironmentProperties.integer("environment.download.option.copy_local");
	}

	/** @return the download option proxies. */
	public String getDownloadOptionProxies() {
		return _xenvironmentProperties.get("environment.download.option.proxies");
	}

	/** @return the download option reget. */
	public String getDownloadOptionReget() {
		return _xenvironmentProperties.get("environment.download.option.reget");
	}

	/** @return the download option retry. */
	public int getDownloadOptionRetry() {
		return _xenvironmentProperties.integer("environment.download.option.retry");
	}

	/** @return the download option retry interval. */
	public int getDownloadOptionRetryInterval() {
		return _xenvironmentProperties.integer("environment.download.option.retry_interval");
	}

	/** @return the download option ssl verify host. */
	public int getDownloadOptionSSLVerifyHost() {
		return _xenvironmentProperties.integer("environment.download.option.ssl_verify_host");
	}

	/** @return the download option ssl verify peer. */
	public int getDownloadOptionSSLVerifyPeer() {
		return _xenvironmentProperties.integer("environment.download.option.ssl_verify_peer");
	}

	/** @return the download option throttle. */
	public int getDownloadOptionThrottle() {
		return _xenvironmentProperties.integer("environment.download.option.throttle");
	}

	/** @return the download option timeout. */
	public int getDownloadOptionTimeout() {
		return _xenvironmentProperties.integer("environment.download.option.timeout");
	}
	
	/** @return the download temp file path. */
	public String getDownloadTempDirectory() {
		return _xenvironmentProperties.get("environment.dir.download.temp");
	}	
	
	/** @return the downloading DB marker. */
	public String getDownloadingDBMarker() {
		return _xenvironmentProperties.get("marker.downloadingdb");
	}
	
	/** @return the downloading debit text marker. */
	public String getDownloadingDebitTextMarker() {
		return _xenvironmentProperties.get("marker.downloadingdebittxt");
	}
	
	/** @return the encrypted configuration keys. */
	public String[] getEncryptedConfigKeys() {
		return _xenvironmentProperties.array("security.encrypted_config_keys");
	}	
	
	/**
	 * This returns the stored text as is, with no decrypt call. getEngineKeystorePasswordDecrypted
	 * reads through a XenvConfigKey constant instead and returns an EncString.
	 */
	public String getEncryptedKeystorePassword() {
		return _xenvironmentProperties.get("security.engine.keystore.password");
	}
	
	/** @return the engine keystore password. */
	public EncString getEngineKeystorePasswordDecrypted()
	{
		// The XenvConfigKey overload of get is typed by the key, which is why this returns an
		// EncString where the string-key get returns a String.
		return _xenvironmentProperties.get(XenvConfigKey.XENVIRONMENT_KEYSTORE_PASSWORD);
	}
	
	/** @return the Environment file server socket port number. */
	public int getEnvironmentFileServerPort() {
		return _xenvironmentProperties.integer("environment.fileserver.port");
	}
	
	/** @return the Environment IPC socket port number. */
	public int getEnvironmentIpcPort() {
		return _xenvironmentProperties.integer("environment.ipc.port");
	}	
	
	/** @return the file server max thread count. */
	public int getFileServerMaxThreadCount() {
		return _xenvironmentProperties.integer("environment.fileserver.max_thread_count");
	}
	
	/** @return the file server connection backlog. */
	public int getFileserverConnectionBacklog() {
		return _xenvironmentProperties.integer("environment.fileserver.connection_backlog");
	}
	
	/** @return the file server minimum spare threads. */
	public int getFileserverMinSpareThreads() {
		return _xenvironmentProperties.integer("environment.fileserver.min_spare_threads");
	}	
	
	/** @return server host name. */
	public String getGuiAddress()
	{
		return _xenvironmentProperties.get("environment.gui.address");
	}
	
	/** @return socket port number. */
	public int getGuiPort()
	{
		return _xenvironmentProperties.integer("environment.gui.port");
	}
	
	/** @return number of retries. */
	public int getGuiRetries()
	{
		return _xenvironmentProperties.integer("environment.gui.retries");
	}
	
	/** @return socket connection timeout. */
	public int getGuiTimeout()
	{
		return _xenvironmentProperties.integer("environment.gui.timeout");
	}
		
	/** @return file that contains concatenated certificate(s). */
	public String getHTTPClientCertificateAuthorityBundle() {
		return _xenvironmentProperties.get("environment.httpclient.cabundle");
	}
	
	/** @return Time to wait when connecting to the local ipcserver before timing-out. */
	public int getIPCConnectTimeout()
	{
		return _xenvironmentProperties.integer("ipc.timeout.connect");
	}
	
	/** @return maximum request body size. */
	public int getIPCMaxRequestBodySize() {
		return _xenvironmentProperties.integer("environment.ipc.max_request_body_size");
	}
	
	/** @return Time to wait when reading the reply from the local ipcserver before timing-out. */
	public int getIPCReadTimeout()
	{
		return _xenvironmentProperties.integer("ipc.timeout.read");
	}

	/** @return the server certificate expiration check interval. */
	public int getIPCServerCertificateExpirationCheckInterval() {
		return _xenvironmentProperties.integer("environment.ipcserver.cert_expiration_check_interval");
	}
	
	/** @return the initial thread count. */
	public int getIPCServerInitialThreadCount() {
		return _xenvironmentProperties.integer("environment.ipcserver.initial_thread_count");
	}
	
	/** @return the maximum thread count. */
	public int getIPCServerMaxThreadCount() {
		return _xenvironmentProperties.integer("environment.ipcserver.max_thread_count");
	}
	
	/** @return SSL certificate path. */
	public String getIPCServerSSL() {
		return _xenvironmentProperties.get("environment.ipcserver.ssl_certificate_file");
	}
	
	/** @return the IPC server SSL certificate chain file. */
	public String getIPCServerSSLCertificateChainFile() {
		return _xenvironmentProperties.get("environment.ipcserver.ssl_certificate_chain_file");
	}
	
	/** @return the SSL certificate expiration warning interval. */
	public int getIPCServerSSLCertificateExpirationWarningDays() {
		return _xenvironmentProperties.integer("environment.ipcserver.ssl_cert_expiration_warning_days");
	}
	
	/** @return the IPC server SSL cipher list. */
	public String getIPCServerSSLCipherList() {
		return _xenvironmentProperties.get("environment.ipcserver.ssl_cipher_list");
	}
	
	/** @return the IPC server SSL method. */
	public String getIPCServerSSLMethod() {
		return _xenvironmentProperties.get("environment.ipcserver.ssl_method");
	}
	
	/** @return the IPC server SSL private key file. */
	public String getIPCServerSSLPrivateKeyFile() {
		return _xenvironmentProperties.get("environment.ipcserver.ssl_private_key_file");
	}
	
	/** @return the IPC server SSL version. */
	public String getIPCServerSSLVersion() {
		return _xenvironmentProperties.get("environment.ipcclient.ssl_version");
	}
	
	/** @return the IPC server socket queue size. */
	public int getIPCServerSocketQueueSize() {
		return _xenvironmentProperties.integer("environment.ipcserver.socket_queue_size");
	}
	
	/** @return the time to wait between client retries. */
	public int getIpcClientRetryInterval() {
		return _xenvironmentProperties.integer("environment.ipc.client.retry_interval");
	}
	
	/** @return the number of retries using the ipc client. */
	public int getIpcClientRetries() {
		return _xenvironmentProperties.integer("environment.ipc.client.retries");
	}
	
	/** @return the JRE bin directory. */
	public String getJREBinDirectory() {
		return _xenvironmentProperties.get("dir.jre.bin");
	}
		
	/** @return the JRE directory. */
	public String getJREDirectory() {
		return _xenvironmentProperties.get("dir.jre");
	}
	
	/** @return port number. */
	public int getLeadIpcPort()
	{
		return _xenvironmentProperties.integer("environment.lead.port");
	}

	/** @return the marker directory. */
	public String getMarkerDirectory() {
		return _xenvironmentProperties.get("environment.dir.marker", "marker");
	}
	
	/** @return the Force Deployments marker file's name */
	public String getMarkerForceDeployments()
	{
		return _xenvironmentProperties.get("marker.force-deployments");
	}

	/** @return the org id. */
	public long getOrgId() {
		return _xenvironmentProperties.longNumber("environment.orgid");
	}
	
	/** @return name of the pending update marker file. */
	public String getPendingUpdateMarkerName()
	{
		return _xenvironmentProperties.get("marker.pending.update");
	}
	
	/** @return flag to determine whether a pid file will be written */
	public boolean getPidFile() {
		return _xenvironmentProperties.bool("environment.pidfile");
	}
	
    /** @return polling directory. */ 
	public String getPollDirectory() {
		return _xenvironmentProperties.get("polling.dir.poll");
	}
	
	/** @return POS polling end marker. */
	public String getPollEndMarker() {
		return _xenvironmentProperties.get("marker.pollend");
	}
	
	/** @return POS polling ok marker. */
	public String getPollOKMarker() {
		return _xenvironmentProperties.get("marker.pollok");
	}

	/** @return the polling upload password. */
	public EncString getPollingUploadPassword() {
		return _xenvironmentProperties.decrypt("environment.polling.upload.password");
	}
	
	/** @return the polling upload url. */
	public String getPollingUploadURL() {
		return _xenvironmentProperties.get("environment.polling.upload.url");
	}
	
	/** @return the polling upload username. */
	public EncString getPollingUploadUsername() {
		return _xenvironmentProperties.decrypt("environment.polling.upload.username");
	}
	
	/** @return POS database backup directory. */
	public String getPosDBBackupDirectory() {
		return _xenvironmentProperties.get("pos.dir.db.backup");
	}
	
	/** @return temp directory created under POS database backup directory. */
	public String getPosDBBackupTempDirectory() {
		return _xenvironmentProperties.get("pos.dir.db.backup.tmp");
	}
	
	/** @return POS database directory. */
	public String getPosDBDirectory() {
		return _xenvironmentProperties.get("pos.dir.db");
	}
	
	/** @return default number of dataserver restart retries. */
	public int getPosDataserverDefaultRestartRetries() {
		return _xenvironmentProperties.integer("pos.dataserver.default_restart_retries");
	}
	
	/** @return default start action of the dataserver. */
	public String getPosDataserverDefaultStartAction() {
		return _xenvironmentProperties.get("pos.dataserver.default_start_action");
	}
	
	/** @return default startup wait time of the dataserver. */
	public int getPosDataserverDefaultStartupWait() {
		return _xenvironmentProperties.integer("pos.dataserver.default_startup_wait_time");
	}
	
	/** @return default stop action of the dataserver. */
	public String getPosDataserverDefaultStopAction() {
		return _xenvironmentProperties.get("pos.dataserver.default_stop_action");
	}
	
	/** @return default wait action of the dataserver. */
	public String getPosDataserverDefaultWaitAction() {
		return _xenvironmentProperties.get("pos.dataserver.default_wait_action");
	}
	
	/** @return dataserver IP address. */
	public String getPosDataserverHost() {
		return _xenvironmentProperties.get("pos.dataserver.host");
	}
	
	/** @return dataserver socket port number. */
	public int getPosDataserverPort() {
		return _xenvironmentProperties.integer("pos.dataserver.port");
	}
	
	/** @return dataserver socket timeout. */
	public int getPosDataserverTimeout() {
		return _xenvironmentProperties.integer("pos.dataserver.timeout");
	}

	/** @return POS directory. */
	public String getPosDirectory() {
		return _xenvironmentProperties.get("pos.dir");
	}
	
	/** @return POS download archive directory. */
	public String getPosDownloadArchiveDirectory() {
		return _xenvironmentProperties.get("pos.dir.download.arc");
	}	
	
	/** @return POS download DES directory. */
	public String getPosDownloadDESDirectory() {
		return _xenvironmentProperties.get("pos.dir.download.des");
	}
	
	/** @return POS download source directory. */
	public String getPosDownloadSourceDirectory() {
		return _xenvironmentProperties.get("pos.dir.download.src");
	}
	
	/** @return POS environment upload directory. */
	public String getPosEnvironmentUploadDirectory() {
		return _xenvironmentProperties.get("pos.dir.env_upload");
	}
		
	/** @return POS ipc port number. */
	public int getPosIPCPort() {
		return _xenvironmentProperties.integer("pos.port.ipc");
	}
		
	/** @return POS trickle directory. */
	public String getPosTrickleDirectory() {
		return _xenvironmentProperties.get("pos.dir.trickle");
	}
	
	/** @return POS trickle upload directory. */
	public String getPosTrickleUploadDirectory() {
		return _xenvironmentProperties.get("pos.dir.trickle_upload");
	}
	
	/** @return POS upload directory. */
	public String getPosUploadDirectory() {
		return _xenvironmentProperties.get("pos.dir.upload");
	}
	
	public String getPosXadminDownloadStagingDirectory() {
		return _xenvironmentProperties.get("pos.dir.xadmin-download-staging");
	}
	
	/** @return the pre-update database zip file path/name. */
	public String getPreUpdateDBZipFile() {
		return _xenvironmentProperties.get("preupddb.zip.file");
	}
	
	/** @return the process manager max thread count. */
	public int getProcessManagerMaxThreadCount() {
		return _xenvironmentProperties.integer("environment.processmanager.max_thread_count");
	}
	
	/** @return the process manager minimum spare threads. */
	public int getProcessManagerMinSpareThreads() {
		return _xenvironmentProperties.integer("environment.processmanager.min_spare_threads");
	}	
	
	/** @return name of file indicating an update is being processed. */
	public String getProcessingUpdateMarker()
	{
		return _xenvironmentProperties.get("marker.processing.update");
	}

	/** @return the register number. */
	public long getRegisterNumber() {
		return _xenvironmentProperties.longNumber("environment.regnum");
	}
	
	/** @return full path to register open marker file */
	public String getRegisterOpenMarkerFilePath() {
		return _xenvironmentProperties.get("marker.register_open");
	}
	
	/** @return the registration broadcast markers. */
	public String[] getRegistrationBroadcastMarkers() {
		return _xenvironmentProperties.array("registration.broadcastmarkers");
	}
	
	/** @return stale register registration expiration time. */
	public int getRegistrationExpirationTime() {
		return _xenvironmentProperties.integer("registration.expiration.time");
	}
		
	/** @return registration failure retry interval. */
	public int getRegistrationFailureRetryInterval() {
		return _xenvironmentProperties.integer("registration.failure.retry.interval");
	}
	
    /** @return the registration hostname. */
    public String getRegistrationHostname() {
		return _xenvironmentProperties.get("registration.hostname");
    }
    
	/** @return registration inactivity time. */
	public int getRegistrationInactiveTime() {
		return _xenvironmentProperties.integer("registration.inactive.time");
	}
	
	/** @return registration interval. */
	public int getRegistrationInterval() {
		return _xenvironmentProperties.integer("registration.interval");
	}	

	/** @return the number of registration request retries. */
	public int getRegistrationRequestRetries() {
		return _xenvironmentProperties.integer("registration.request.retries");
	}
	
	/** @return registration request timeout. */
	public int getRegistrationRequestTimeout() {
		return _xenvironmentProperties.integer("registration.request.timeout");
	}
	
	/** @return the restore DB marker. */
	public String getRestoreDBMarker() {
		return _xenvironmentProperties.get("marker.restore.db");
	}
	
	/** @return the xstore location id. */
	public long getRetailLocationId() {
		// This reads the same key as the deprecated getXstoreDtvLocationStorenumber, but as a
		// long. A change to the key must be made in both.
		return _xenvironmentProperties.longNumber("xstore.dtv.location.storeNumber");
	}

	/** @return the role. */
	public String getRole() {
		// isLead tests the same key. This returns the value with its case unchanged, so compare it
		// without regard to case.
		return _xenvironmentProperties.get("environment.role");
	}
	
	/** @return the root directory. */
	public String getRootDir() {
		return _xenvironmentProperties.get("environment.dir.root");
	}
			
	/** @return the schedule file */
	public String getScheduleFile() {
		return _xenvironmentProperties.get("environment.file.schedule");
	}
	
	/** @return the file extension used for running scripts */
	public String getScriptExtension() {
		return _xenvironmentProperties.get("script.extension");
	}

	/** @return server_keyAlias. */
	public String getServerKeyalias() {
		return _xenvironmentProperties.get("server_keyAlias");
	}
	
	/** @return server_keyStore. */
	public String getServerKeystore() {
		return _xenvironmentProperties.get("server_keyStore");
	}	

	/** @return the service startup timeout. */
	public int getServiceStartupTimeout() {
		return _xenvironmentProperties.integer("environment.servicestartup.timeout");
	}
	
	/** @return the actions to execute at startup. */
	public String[] getStartupActions() {
		return _xenvironmentProperties.array("environment.startup.actions");
	}
	
	/** @return the services to execute at startup. */
	public String[] getStartupServices() {
		return _xenvironmentProperties.array("environment.servicestartup.services");
	}	

	/** @return full path to store closing error marker file */
	public String getStoreClosingErrorMarkerFilePath() {
		return _xenvironmentProperties.get("marker.store_closing_error");
	}

	/** @return full path to store closing marker file */
	public String getStoreClosingMarkerFilePath() {
		return _xenvironmentProperties.get("marker.store_closing");
	}
	
	/** @return the store number. */
	public String getStoreNumber() {
		return _xenvironmentProperties.get("environment.storenum");
	}

	/** @return full path to store open marker file */
	public String getStoreOpenMarkerFilePath() {
		return _xenvironmentProperties.get("marker.store_open");
	}
	
	/** @return subsystem thread shutdown timeout. */
	public int getSubsystemThreadShutdownTimeout() {
		return _xenvironmentProperties.integer("environment.subsystem_thread_shutdown_timeout");
	}
	
	/** @return the support capture directory. */
	public String getSupportCaptureDirectory() {
		return _xenvironmentProperties.get("environment.dir.supportcapture");
	}
	
	/** @return the trusted root keystore for SSL connections */
	public String getTrustStore() {
		// This reads the standard JSSE trust store system property, not a xenvironment key. It
		// returns null when the JVM was started without it.
		return System.getProperty("javax.net.ssl.trustStore");
	}
	
	public EncString getTruststorePassword() {
		return _xenvironmentProperties.decrypt("security.ui.truststore.password");
	}
	
	/** @return the ts version. */
	public String getTsVersion() {
		return _xenvironmentProperties.get("environment.tsversion");
	}

	/** @return the IP address */
	public InetAddress getUFTPAddressAnnounce() throws UnknownHostException {
		// The parsing rules match getBindAddress: dot-separated decimal parts and no name lookup.
		// Each part is reduced to its low 8 bits, a non-numeric or empty part throws
		// NumberFormatException, and only 4 or 16 parts are accepted.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String num : _xenvironmentProperties.get("uftp.addr.announce").split("\\.")) {
			bytes.write(Integer.parseInt(num));
		}

		return InetAddress.getByAddress(bytes.toByteArray());
	}

	/** @return the IP address */
	public InetAddress getUFTPAddressPrivate() throws UnknownHostException {
		// The parsing rules match getBindAddress: each part is written as one byte, wrapped to its
		// low 8 bits. A bad part throws NumberFormatException, and any count other than 4 or 16
		// throws UnknownHostException.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String num : _xenvironmentProperties.get("uftp.addr.private").split("\\.")) {
			bytes.write(Integer.parseInt(num));
		}

		return InetAddress.getByAddress(bytes.toByteArray());
	}
	
	/** @return the DB backup copy source. */
	public String getUnzipDBBackupSource()
	{
		return _xenvironmentProperties.get("unzip.db.bk.source");
	}
	
	/** @return the update action. */
	public String getUpdateAction() {
		return _xenvironmentProperties.get("update.action");
	}
	
	/** @return the grace period for deploying updates */
	public Long getUpdateGracePeriod() {
		// Long.valueOf throws NumberFormatException for a missing (null) or non-numeric value, so
		// this never returns null. "30" gives 30, "30s" throws, and the value must fit a signed
		// 64-bit long.
		return Long.valueOf(_xenvironmentProperties.get("update.grace_period"));
	}

	/** @return the period before deploying updates is forced. */
	public Long getUpdateRequiredPeriod() {
		// Long.valueOf gives the same rules as getUpdateGracePeriod: a null or non-numeric value
		// throws NumberFormatException and never yields a null Long.
		return Long.valueOf(_xenvironmentProperties.get("update.required_period"));
	}
	
	/** @return the xadmin update root directory. */
	public String getUpdatesRootDirectory() {
		return _xenvironmentProperties.get("updates.dir.root");
	}
	
	/** @return the value of the access algorithm system property. */
	public String getAccessAlgorithm() {
		// This reads a JVM system property named by PARAM_ALGORITHM. It returns null when unset.
		return System.getProperty(PARAM_ALGORITHM);
	}

	/** @return the www root directory. */
	public String getWWWRootDirectory() {
		return _xenvironmentProperties.get("environment.dir.wwwroot");
	}

	/** @return the wait to kill application timeout. */
	public int getWaitToKillAppTimeout() {
		return _xenvironmentProperties.integer("system.WaitToKillAppTimeout");
	}
	
	/** @return the xadmin deployment download application update directory. */
	public String getXadminDeploymentDownloadApplicationUpdateDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.appupd");
	}
	
	/** @return the xadmin deployment download application update immediate directory. */
	public String getXadminDeploymentDownloadApplicationUpdateImmediateDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.appupd_immediate");
	}
	
	/** @return the xadmin deployment download application update immediate marker. */
	public String getXadminDeploymentDownloadApplicationUpdateImmediateMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.appupd_immediate");
	}
	
	/** @return the xadmin deployment download application update marker. */
	public String getXadminDeploymentDownloadApplicationUpdateMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.appupd");
	}

	/** @return the xadmin deployment download cipher directory. */
	public String getXadminDeploymentDownloadCipherDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.cip");
	}
	
	/** @return the xadmin deployment download cipher marker. */
	public String getXadminDeploymentDownloadCipherMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.cip");
	}	
	
	/** @return the xadmin deployment download config directory. */
	public String getXadminDeploymentDownloadConfigDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.config");
	}	
	
	/** @return the xadmin deployment download data close directory. */
	public String getXadminDeploymentDownloadDataCloseDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.data_close");
	}
	
	/** @return the xadmin deployment download data immediate directory. */
	public String getXadminDeploymentDownloadDataImmediateDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.data_immediate");
	}
	
	/** @return the xadmin deployment download debit bin directory. */
	public String getXadminDeploymentDownloadDebitBinDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.debitbin");
	}	
	
	/** @return the xadmin deployment download debit bin marker. */
	public String getXadminDeploymentDownloadDebitBinMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.debitbin");
	}	

	
	/** @return the xadmin deployment download default directory. */
	public String getXadminDeploymentDownloadDefaultDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.default");
	}		

	
	/** @return the xadmin deployment download environment directory. */
	public String getXadminDeploymentDownloadEnvironmentDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.env");
	}
	
	/** @return the xadmin deployment download environment marker. */
	public String getXadminDeploymentDownloadEnvironmentMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.env");
	}

	/** @return the xadmin deployment download JRE directory. */
	public String getXadminDeploymentDownloadJREDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.jre");
	}
	
	/** @return the xadmin deployment download JRE marker. */
	public String getXadminDeploymentDownloadJREMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.jre");
	}
	
	/** @return the xadmin deployment download password. */
	public EncString getXadminDeploymentDownloadPassword() {
		// setXadminDeploymentDownloadPassword writes through the same XenvConfigKey constant that
		// this reads.
		return _xenvironmentProperties.get(XenvConfigKey.XADMIN_DEPLOYMENT_DOWNLOAD_PASSWORD);
	}

	
	/** @return the xadmin deployment download password directory. */
	public String getXadminDeploymentDownloadPasswordDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.passwd");
	}

	/** @return the xadmin deployment download password marker. */
	public String getXadminDeploymentDownloadPasswordMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.passwd");
	}

	/** @return the xadmin deployment download transarmor bin directory. */
	public String getXadminDeploymentDownloadTransarmorBinDirectory() {
		return _xenvironmentProperties.get("xadmin.deployment.download.dir.transarmor_bin");
	}	
	
	/** @return the xadmin deployment download transarmor bin marker. */
	public String getXadminDeploymentDownloadTransarmorBinMarker() {
		return _xenvironmentProperties.get("xadmin.deployment.download.marker.transarmor_bin");
	}		

	/** @return the xadmin deployment download URL. */
	public String getXadminDeploymentDownloadURL() {
		return _xenvironmentProperties.get("xadmin.deployment.download_url");
	}

	/** @return the xadmin deployment download username. */
	public EncString getXadminDeploymentDownloadUsername() {
		// setXadminDeploymentDownloadUsername writes through the same XenvConfigKey constant that
		// this reads.
		return _xenvironmentProperties.get(XenvConfigKey.XADMIN_DEPLOYMENT_DOWNLOAD_USERNAME);
	}
	
	/** @return the command chain for immediate download and apply. */
	public String getXadminDeploymentImmediateDownloadAndApplyChain() {
		return _xenvironmentProperties.get("xadmin.deployment.immediate-download-and-apply.chain");
	}	
	
	/** @return the XAdmin immediate download and apply timeout. */
	public int getXadminDeploymentImmediateDownloadAndApplyTimeout() {
		return _xenvironmentProperties.integer("xadmin.deployment.immediate-download-and-apply.timeout");
	}
	
	/** @return the time to wait between attempts while downloading immediate deployments. */
	public int getXadminDeploymentImmediateRetryWait() {
		return _xenvironmentProperties.integer("xadmin.deployment.immediate.retry_wait");
	}
	
	/** @return the XAdmin manifest download interval. */
	public int getXadminDeploymentManifestDownloadInterval() {
		return _xenvironmentProperties.integer("xadmin.deployment.manifest.download_interval");
	}
	
	/** @return the number of retries when attempting to download XAdmin deployments. */
	public int getXadminDeploymentRetries() {
		return _xenvironmentProperties.integer("xadmin.deployment.retries");
	}
	
	/** @return the XAdmin deployment retry expiration. */
	public int getXadminDeploymentRetryExpiration() {
		return _xenvironmentProperties.integer("xadmin.deployment.retry_expiration");
	}
	
	/** @return the time to wait between attempts while downloading deployments. */
	public int getXadminDeploymentRetryInterval() {
		// The XenvConfigKey overload returns an int here. setXadminDeploymentRetryInterval writes
		// through the same constant, so this reads back what that setter stored.
		return _xenvironmentProperties.get(XenvConfigKey.XADMIN_DEPLOYMENT_RETRY_INTERVAL);
	}	
	
	/** @return the XAdmin deployment timeout. */
	public int getXadminDeploymentTimeout() {
		return _xenvironmentProperties.integer("xadmin.deployment.timeout");
	}
	
	/** @return the deployment Log Service password. */
	public EncString getXcenterDeploymentLogPassword() {
		return _xenvironmentProperties.decrypt("xcenter.deploymentlog.password");
	}
	
	/** @return the deployment Log Service URL. */
	public String getXcenterDeploymentLogURL() {
		return _xenvironmentProperties.get("xcenter.deploymentlog.url");
	}
	
	/** @return the deployment Log Service username. */
	public EncString getXcenterDeploymentLogUsername() {
		return _xenvironmentProperties.decrypt("xcenter.deploymentlog.username");
	}

	/** @return the deployment manifest password. */
	public EncString getXcenterDeploymentManifestPassword() {
		return _xenvironmentProperties.decrypt("xcenter.deployment.manifest.password");
	}
	
	/** @return the deployment manifest url value for retrieving XAdmin deployments. */
	public String getXcenterDeploymentManifestURL() {
		return _xenvironmentProperties.get("xcenter.deployment.manifest.url");
	}
	
	/** @return the deployment manifest username. */
	public EncString getXcenterDeploymentManifestUsername() {
		return _xenvironmentProperties.decrypt("xcenter.deployment.manifest.username");
	}
	
	/** @return the URL for the xcenter event log servlet. */
	public URL getXcenterEventLogUrl() throws MalformedURLException {
		// The resolution rules match getDeploymentLogUrl: the trailing slash on the root decides
		// whether its last segment survives. A leading "/" on the event log value discards the
		// root path.
		return new URL(new URL(getXcenterServletRootURL()), _xenvironmentProperties.get("xcenter.servlet.eventlog"));
	}	
	
	/** @return the time to wait between XAdmin event log uploads. */
	public int getXcenterLogInterval() {
		return _xenvironmentProperties.integer("xcenter.log.interval");
	}
	
	/** @return the deployment log servlet value. */
	public String getXcenterServletDeploymentLog() {
		// This returns the raw relative value with no resolution. getDeploymentLogUrl joins the
		// same key onto the servlet root.
		return _xenvironmentProperties.get("xcenter.servlet.deploymentlog");
	}
	
	/** @return the event log servlet value. */
	public String getXcenterServletEventLog() {
		// This returns the raw relative value with no resolution. getXcenterEventLogUrl joins the
		// same key onto the servlet root.
		return _xenvironmentProperties.get("xcenter.servlet.eventlog");
	}
	
	/** @return the get updates servlet value. */
	public String getXcenterServletGetUpdates() {
		return _xenvironmentProperties.get("xcenter.servlet.getupdates");
	}
	
	public EncString getXcenterServletPassword()
	{
		return _xenvironmentProperties.get(XenvConfigKey.XCENTER_SERVLET_PASSWORD);
	}

	/** @return the servlet root url. */
	public String getXcenterServletRootURL() {
		// This is the base that getDeploymentLogUrl and getXcenterEventLogUrl resolve against.
		// Whether it ends with "/" changes the URLs they build.
		return _xenvironmentProperties.get("xcenter.servlet.rooturl");
	}
	
	/** @return the servlet ssl version. */
	public String getXcenterServletSSLVersion() {
		return _xenvironmentProperties.get("xcenter.servlet.ssl_version");
	}
	
	/** @return the servlet timeout. */
	public int getXcenterServletTimeout() {
		return _xenvironmentProperties.integer("xcenter.servlet.timeout");
	}
	
	public EncString getXcenterServletUsername()
	{
		return _xenvironmentProperties.get(XenvConfigKey.XCENTER_SERVLET_USERNAME);
	}
	
	/** @return the Xenv lead name. */
	public String getXenvLeadName()
	{
		return _xenvironmentProperties.get("environment.lead.name");
	}
	
	/** @return the xservices log root directory. */
	public String getXservicesLogRootDirectory() {
		return _xenvironmentProperties.get("xservices-log.dir.root");
	}	
	
	/** @return the xservices root directory. */
	public String getXservicesRootDirectory() {
		return _xenvironmentProperties.get("xservices.dir.root");
	}
	
	/** @return the xstore organization id. */
	@Deprecated
	public int getXstoreDtvLocationOrganizationId() {
		return _xenvironmentProperties.integer("xstore.dtv.location.organizationId");
	}	

	/** @return the xstore location id.
	 *  @deprecated use getRetailLocationId */
	@Deprecated
	public int getXstoreDtvLocationStorenumber() {
		// This reads the same key as getRetailLocationId, but as an int.
		return _xenvironmentProperties.integer("xstore.dtv.location.storeNumber");
	}
	
	/** @return the xstore ipc port number */
	public int getXstoreIpcPort() {
		return _xenvironmentProperties.integer("xstore.ipc.port");
	}
	
	/** @return the Xstore Mobile root directory */
	public String getXstoreMobileRootDirectory() {
		return _xenvironmentProperties.get("xstore-mobile.dir.root");
	}
	
	/** @return the xstore root directory. */
	public String getXstoreRootDirectory() {
		return _xenvironmentProperties.get("xstore.dir.root");
	}
	
	public EncString getXstoreTruststorePassword()
	{
		return _xenvironmentProperties.decrypt("security.ui.keystore.password");
	}

	public int getYearOffset() {
		return _xenvironmentProperties.integer("security.year_offset");
	}

	public boolean isDatabaseDisabled() {
		return _xenvironmentProperties.bool("database.disabled");
	}
	
	/** @return if Database Notifications Subsystem is disabled */
	public boolean isDatabaseNotificationsDisabled()
	{
		return _xenvironmentProperties.bool("database-notifications.disabled");
	}
	
	public boolean isGuiDisabled() {
		return _xenvironmentProperties.bool("environment.gui.disabled");
	}

	public boolean isLead() {
		// This reads the same key as getRole and ignores case, so "LEAD" and "Lead" also match. A
		// missing role yields false, because equalsIgnoreCase(null) is false.
		return "lead".equalsIgnoreCase(_xenvironmentProperties.get("environment.role"));
	}

	public boolean isMiddlexDisabled() {
		return _xenvironmentProperties.bool("middlex.disabled");
	}

	public boolean isPoll1Disabled() {
		return _xenvironmentProperties.bool("poll1.disabled");
	}
	
	public boolean isPoll2Disabled() {
		return _xenvironmentProperties.bool("poll2.disabled");
	}

	public boolean isRunningAsService() {
		return false;
	}
	/** @return if traditional close is disabled within xstore. */
	public boolean isTraditionalCloseDisabled() {
		return _xenvironmentProperties.bool("xstore.traditional-close.disabled");
	}
	
	/** @return if uftp is disabled. */
	public boolean isUFTPDisabled() {
		return _xenvironmentProperties.bool("uftp.disabled");
	}

	/** @return if updates are disabled. */
	public boolean isUpdatesDisabled()
	{
		return _xenvironmentProperties.bool("updates.disabled");
	}

	public boolean isXservicesHandHeldDisabled()
	{
		return _xenvironmentProperties.bool("xservices-hh.disabled");
	}

	public boolean isXstoreDisabled() {
		return _xenvironmentProperties.bool("xstore.disabled");
	}

	
	public boolean isXstoreMobileDisabled() {
		return _xenvironmentProperties.bool("xstore-mobile.disabled");
	}
	
	public boolean isXstoreMobileTabletDisabled() {
		return _xenvironmentProperties.bool("xstore-mobile-tablet.disabled");
	}

	/** @return whether FQDN should always be used. */
	public boolean registrationAlwaysUseFQDN() {
		return _xenvironmentProperties.bool("registration.always_use_fqdn");
	}
	
	//********************************************************************************
	// SET METHODS
	//********************************************************************************
	
	public void setXadminDeploymentDownloadPassword(String argDeploymentDownloadPassword) throws IOException
	{
		// This writes a local property through the same constant that
		// getXadminDeploymentDownloadPassword reads. The plain String is passed on as given.
		_xenvironmentProperties.setLocalProperty(XenvConfigKey.XADMIN_DEPLOYMENT_DOWNLOAD_PASSWORD, argDeploymentDownloadPassword);
	}
	
	public void setXadminDeploymentDownloadURL(String argDeploymentDownloadURL) throws IOException
	{
		_xenvironmentProperties.setLocalProperty(XenvConfigKey.XADMIN_DEPLOYMENT_DOWNLOAD_URL, argDeploymentDownloadURL);
	}
	
	public void setXadminDeploymentDownloadUsername(String argDeploymentDownloadUsername) throws IOException
	{
		// This writes through the same constant that getXadminDeploymentDownloadUsername reads.
		_xenvironmentProperties.setLocalProperty(XenvConfigKey.XADMIN_DEPLOYMENT_DOWNLOAD_USERNAME, argDeploymentDownloadUsername);
	}
	
	public void setXadminDeploymentRetries(Integer argDeploymentRetries) throws IOException
	{
		// String.valueOf on a null Integer yields the text "null", and that text is what gets
		// stored.
		_xenvironmentProperties.setLocalProperty(XenvConfigKey.XADMIN_DEPLOYMENT_RETRIES, String.valueOf(argDeploymentRetries));
	}
	
	public void setXadminDeploymentRetryInterval(Integer argDeploymentRetryInterval) throws IOException
	{
		// String.valueOf on a null Integer stores the text "null".
		// getXadminDeploymentRetryInterval reads this same constant.
		_xenvironmentProperties.setLocalProperty(XenvConfigKey.XADMIN_DEPLOYMENT_RETRY_INTERVAL, String.valueOf(argDeploymentRetryInterval));
	}
	
	public void setXadminDeploymentTimeout(Integer argDeploymentTimeout) throws IOException
	{
		// String.valueOf on a null Integer stores the text "null" under this key.
		_xenvironmentProperties.setLocalProperty(XenvConfigKey.XADMIN_DEPLOYMENT_TIMEOUT, String.valueOf(argDeploymentTimeout));
	}
	
	public boolean shouldForceRegistration() {
		return _xenvironmentProperties.bool("environment.forceregistration");
	}
}
