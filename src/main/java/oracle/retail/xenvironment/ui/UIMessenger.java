package oracle.retail.xenvironment.ui;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;
import dtv.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.SystemState;
import oracle.retail.xenvironment.Version;
import oracle.retail.xenvironment.action.ActionDescriptor;
import oracle.retail.xenvironment.action.Chain;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;
import oracle.retail.xenvironment.util.IpcMessageHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

/**
 * UIMessenger provides the capability to send messages to the Xenvironment UI.
 */
public class UIMessenger {

  /**
   * Upper bound on alert detail bytes held in memory: 8 * 1024 * 1024 = 8,388,608. A 10 MB marker
   * file is cut to this size.
   */
  private static final int MAX_SIZE_TO_READ = 8 * 1024 * 1024; // 8MB max

  private static final Logger _logger = LogManager.getLogger(UIMessenger.class);

  /**
   * Gates every send. It starts false, so all messages are dropped until initialize() or
   * setUIAvailable(true).
   */
  private boolean _isUIAvailable;

  @Inject
  private IpcMessageHelper _msgHelper;

  @Inject
  private RegistrationDataManager _registrationDataManager;

  @Inject
  private SystemState _systemState;

  @Inject
  private XenvConfig _xenvConfig;

  /**
   * Send an alert to the UI.
   * 
   * @param argAlertFilename
   */
  public void addAlert(String argAlertFilename) {
    // Checked here so the skip is logged; sendMessageToUI applies the same gate again.
    if (isUIAvailable()) {
      final Map<String, String> paramMap = new HashMap<String, String>();

      paramMap.put("Alert_ID", argAlertFilename);
      paramMap.put("MoreDetail", "TRUE");
      paramMap.put("originatingHost", "localhost");
      paramMap.put("canBeUserDeleted", "TRUE");

      sendMessageToUI("xenvalerts", "Alerts", paramMap);
    } else {
      _logger.debug("UI is not available, will not send alert data.");
    }
  }

  /**
   * Clear the process steps and status of all process steps in the UI.
   */
  public void clearChainStatus() {
    _logger.debug("Clearing UI chain status");
    // Failures are logged and not rethrown, so a UI problem never interrupts the chain being run.
    try {
      final Map<String, String> soapParams = new HashMap<String, String>();
      soapParams.put("Key", "clear");
      sendMessageToUI("xenvprocesssteps", "ProcessStep", soapParams);
    } catch (final RuntimeException ex) {
      _logger.warn("Unable to clear UI chain status: " + ex.getMessage());
      _logger.debug("EXCEPTION", ex);
    }
  }

  /**
   * Delete an Alert.
   * 
   * @param argAlertFilename
   */
  public void deleteAlert(String argAlertFilename) {
    if (isUIAvailable()) {
      final Map<String, String> paramMap = new HashMap<String, String>();

      paramMap.put("Alert_ID", argAlertFilename);
      paramMap.put("originatingHost", "localhost");

      sendMessageToUI("xenvalertsdelete", "DeleteAlert", paramMap);
    } else {
      _logger.debug("UI is not available, will not send alert delete.");
    }
  }

  /**
   * Initialize the UI with a InitializeMessage, RegisterMessage and an UpdateRegistersStatus
   * message, then send all alerts.
   */
  public void initialize() {
    // Must come first: every send below passes through sendMessageToUI, which drops messages while
    // the UI is unavailable.
    setUIAvailable(true);

    // The UI receives these in this order: initialize, workstation status, registration data, then
    // alerts.
    sendInitializeMessage();
    sendWorkstationStatus();
    sendRegistrationData();
    sendAllAlerts();
  }

  public boolean isUIAvailable() {
    return _isUIAvailable;
  }

  /**
   * Send an alert detail message.
   * 
   * @param argAlertID
   */
  public void sendAlertDetail(String argAlertID) {
    byte[] bytes;
    final File markerFolder = new File("marker");
    final File markerFile = new File(markerFolder, argAlertID);
    try {
      // Canonical paths resolve "..", so an ID that would point outside the marker folder is
      // rejected as a non-existent marker. Both paths are relative to the working directory.
      if (!markerFile.getCanonicalFile().toPath()
          .startsWith(markerFolder.getCanonicalFile().toPath())) {
        _logger
            .error("Alert detail was requested for non-existent alert marker {}", argAlertID);
        return;
      }
    } catch (IOException e) {
      _logger.catching(e);
      return;
    }
    // File.length() is 0 for a missing file, so a missing marker still reaches FileInputStream and
    // is reported by the FileNotFoundException branch.
    int sizeToRead = markerFile.length() <= MAX_SIZE_TO_READ ? (int) markerFile.length()
        : MAX_SIZE_TO_READ;
    bytes = new byte[sizeToRead];

    try (FileInputStream fis =
        new FileInputStream(markerFile);) {
      // avoiding ArrayIndexOutOfBounds
      fis.read(bytes, 0, sizeToRead);
    } catch (FileNotFoundException e) {
      _logger
          .error("Alert detail was requested for non-existent alert marker {}", argAlertID);
      return;
    } catch (IOException e) {
      // if the problem was file not found then we handled it above
      _logger.catching(e);
      return;
    }

    final Map<String, String> soapParams = new HashMap<String, String>();

    soapParams.put("Alert_ID", argAlertID);
    soapParams.put("detail", StringUtils.getString(bytes));
    sendMessageToUI("xenvalertsdetail", "AlertDetail", soapParams);
  }

  /**
   * Send a chain status message to the UI.
   * 
   * @param argChain
   * @param argAction
   * @param argStatus
   */
  public void sendChainStatus(final Chain argChain, String argAction,
          final ActionState argStatus) {
    _logger.debug("Sending chain status to UI for: chain[{}] action[{}] status[{}]", argChain,
        argAction, argStatus);
    // The step key is "_resume_" + action name + "_delay", joined with no separator. For example,
    // action "x" gives "_resume_x_delay".
    this.sendChainStatusImpl(
        org.apache.commons.lang3.StringUtils.join(
            new String[] { "_resume_",
                argChain.getActionName(),
                "_delay" }),
        argAction, argStatus);
  }

  /**
   * Send a child action status message to the UI.
   * 
   * @param argChildAction
   * @param argAction
   * @param argStatus
   */
  public void sendChildActionStatus(final ActionDescriptor argChildAction,
          final String argAction, final ActionState argStatus) {
    _logger.warn("Sending chain status to UI for: childAction[{}] action[{}] status[{}]",
        argChildAction, argAction, argStatus);
    // The step key is the action path joined with dots. For example, path a, b gives "a.b".
    this.sendChainStatusImpl(
        org.apache.commons.lang3.StringUtils.join(argChildAction.getActionPath(), "."), argAction,
        argStatus);
  }

  /**
   * Send the status of all registered registers to the UI.
   */
  public void sendRegistrationData() {
    if (isUIAvailable()) {
      Map<String, String> registerData = new LinkedHashMap<String, String>();
      // Numbers run 0, 1, 2 in the manager's iteration order. LinkedHashMap keeps each register's
      // keys together in insertion order.
      int entryNumber = 0;

      for (SystemInformation systemInformation : _registrationDataManager.getAllData().values()) {
        addRegisterDataToMap(registerData, systemInformation, entryNumber++);
      }

      // Nothing is sent while no registers are known.
      if (registerData.isEmpty()) {
        _logger.warn("No registration data yet, will not attempt to update the UI.");
        return;
      }

      _logger.debug("Sending registration data to UI: {}", registerData);

      sendMessageToUI("xenvregistersstatus", "UpdateRegistersStatus", registerData);
    } else {
      _logger.debug("UI is not available, will not send registration data.");
    }
  }

  /**
   * Send a workstation status message to the UI.
   * 
   */
  public void sendWorkstationStatus() {
    _logger.info("Sending workstation status to the UI.");
    Map<String, String> workstationStatus = new HashMap<String, String>();
    String statusStr = "";

    // map the states to the status keys the UI recognizes; all others are sent as empty
    switch (_systemState.getCurrentSystemState()) {
      case STORE_CLOSED:
        statusStr = "_storeClosed";
        break;
      case STORE_CLOSING:
        statusStr = "_storeClosing";
        break;
      case REGISTER_OPEN:
        statusStr = "_registerOpen";
        break;
      case REGISTER_CLOSED:
        statusStr = "_registerClosed";
        break;
      default:
        break;
    }

    // States without a mapped key are sent as an empty string.
    workstationStatus.put("pos_status", statusStr);
    sendMessageToUI("xenvposstatus", "RegisterMessage", workstationStatus);
  }

  /**
   * Set footer status string to display: ACTION_NAME - STATUS.
   * 
   * @param argActionName
   * @param argActionState
   */
  public void setFooterStatus(String argActionName, ActionState argActionState) {
    // The state is appended by its toString(). A null state appears as "null".
    setFooterStatus(argActionName + " - " + argActionState);
  }

  /**
   * Used when the validation phase of an action fails, so the UI can be updated.
   * 
   * @param argActionName
   */
  public void setFooterStatusActionFailed(String argActionName) {
    setFooterStatus("Action '" + argActionName + "' failed validation.");
  }

  /**
   * Sets whether messages may be sent to the UI.
   * 
   * @param argIsUIAvailable
   */
  public void setUIAvailable(boolean argIsUIAvailable) {
    _isUIAvailable = argIsUIAvailable;
  }

  /**
   * Adds the entries describing one register to the registration data map.
   * 
   * @param registerData
   * @param systemInformation
   * @param argEntryNumber
   */
  private void addRegisterDataToMap(Map<String, String> registerData,
                                    SystemInformation systemInformation, int argEntryNumber) {

    // Each register adds seven keys under its entry number, e.g. Register_0_Num through
    // Register_0_Role.
    registerData.put("Register_" + argEntryNumber
        + "_Num",
        String.valueOf(systemInformation.getRegNum()));

    final String regOpenClosedString =
        systemInformation.isRegisterOpen() ? "_registersStatusListOpen"
            : "_registersStatusListClosed";
    registerData.put("Register_" + argEntryNumber
        + "_Status", regOpenClosedString);

    registerData.put("Register_" + argEntryNumber
        + "_EnvEngineVersion",
        systemInformation.getEnvironmentVersion());
    registerData.put("Register_" + argEntryNumber
        + "_EnvEngineTsVersion",
        systemInformation.getTsVersion());
    registerData.put("Register_" + argEntryNumber
        + "_Hostname", systemInformation.getHostName());

    registerData.put("Register_" + argEntryNumber
        + "_Active",
        String.valueOf(systemInformation.isActive()));
    registerData.put("Register_" + argEntryNumber
        + "_Role", systemInformation.getRole());

  }

  /**
   * Returns the message key of the status, or an empty string if there is none.
   * 
   * @param argStatus
   * @return String
   */
  private String getStatusMessage(ActionState argStatus) {
    // A null status is sent as an empty Status value rather than failing.
    if (argStatus != null) {
      return argStatus.getMessageKey();
    } else {
      return "";
    }
  }

  /**
   * Sends an alert for every marker file that is configured as an alert marker.
   */
  private void sendAllAlerts() {
    // Only files whose names exactly match a configured alert marker name (case-sensitive equals)
    // become alerts; other marker files are ignored.
    final File[] markerFileList = FileUtils.getFileList(new File("marker"),
        ".*", 0);
    
    List<String> alertMarkerFileList = Arrays.asList(_xenvConfig.getAlertMarkerFileNames());
    
    for (File markerFile : markerFileList) {
      if (alertMarkerFileList.contains(markerFile.getName())) {
        addAlert(markerFile.getName());
      }
    }
  }

  /**
   * Send the action status message to the UI.
   * 
   * @param argStep
   * @param argAction
   * @param argStatus
   */
  private void sendChainStatusImpl(String argStep, String argAction, final ActionState argStatus) {
    // traceExit in the finally block pairs with this entry even when sending fails.
    final EntryMessage m = _logger.traceEntry(
        "Sending process step status to UI: step[{}] action[{}] status[{}]", argStep, argAction,
        argStatus);

    try {
      final Map<String, String> soapParams = new HashMap<String, String>();

      soapParams.put("Step", argStep);
      soapParams.put("Key", argAction);
      soapParams.put("Status", getStatusMessage(argStatus));

      sendMessageToUI("xenvprocesssteps", "ProcessStep", soapParams);
    } catch (final RuntimeException ex) {
      _logger.warn("Unable to update UI chain status: " + ex.getMessage());
      _logger.debug("EXCEPTION", ex);
    } finally {
      _logger.traceExit(m);
    }
  }

  /**
   * Sends the initialization message to the UI.
   */
  private void sendInitializeMessage() {
    _logger.info("Initializing the UI.");
    final Map<String, String> initParams = new HashMap<String, String>();

    initParams.put("leadreg", _xenvConfig.getXenvLeadName());
    initParams.put("storeno", _xenvConfig.getStoreNumber());
    initParams.put("registerno",
        String.valueOf(_xenvConfig.getRegisterNumber()));
    initParams.put("registercount",
        String.valueOf(_registrationDataManager.getAllData().size()));
    initParams.put("version",
        Version.getBaseVersion());
    initParams.put("tsversion", _xenvConfig.getTsVersion());
    initParams.put("dbplatform", _xenvConfig.getDBPlatform());
    sendMessageToUI("xenvinit", "Initialize", initParams);
  }

  /**
   * Sends a message to the UI if it is available.
   * 
   * @param argEndpoint
   * @param argMethod
   * @param argParams
   */
  private void sendMessageToUI(final String argEndpoint, String argMethod,
          final Map<String, String> argParams) {
    // The single gate for all sends. Messages are dropped, not queued, while the UI is
    // unavailable.
    if (!isUIAvailable()) {
      return;
    }
    _msgHelper.sendMessageToXenvironmentUI(argEndpoint, argMethod, argParams);
  }

  /**
   * Sends the footer status text to the UI.
   * 
   * @param argFooterStatus
   */
  private void setFooterStatus(String argFooterStatus) {
    _logger.debug("Setting UI footer status: {}", argFooterStatus);
    final Map<String, String> soapParams = new HashMap<String, String>();
    soapParams.put("footer_status_action",
        "UPDATE_DATA");
    soapParams.put("footer_indicator_timeout", "20000");
    soapParams.put("footer_indicator_status", argFooterStatus);

    // Send failures are logged only, so a footer update never breaks the caller.
    try {
      sendMessageToUI("xenvfooterstatus", "FooterStatus", soapParams);
    } catch (final RuntimeException ex) {
      _logger.warn("Unable to send message to the UI: " + ex.getMessage());
      _logger.debug("EXCEPTION", ex);
    }
  }

}
