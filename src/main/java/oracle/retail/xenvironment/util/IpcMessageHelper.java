package oracle.retail.xenvironment.util;

import dtv.ipc.ActionState;
import dtv.ipc.IPCException;
import dtv.ipc.client.Client;
import dtv.ipc.client.IPCClientResponse;
import dtv.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends IPC calls to Xenvironment engines, Xstore and the GUI. Every call takes a fresh Client
 * from the provider because each client is configured through setters for a single call.
 */
public class IpcMessageHelper {
    private static final Logger _logger = LogManager.getLogger(IpcMessageHelper.class);

    @Inject
    private Provider<Client> _ipcClientProvider;
    @Inject
    private RegistrationDataManager _registrationDataManager;
    @Inject
    private XenvConfig _xenvConfig;

    /**
     * Call the Xstore XeNvironment endpoint on every configurated Xstore node with the given
     * parameters. Returns the parameters broadcast in the response and identified by the
     * register number (node).
     *
     * @param argCmd        The xenvironment function to call.
     * @param argSoapParams The parameters to pass along to xenvironment.
     * @return The parameters broadcast in the response and identified by the register number
     * (node).
     */
    public final Map<Long, Map<String, String>> sendMessageToAllXenvironmentEngines(
            String argCmd, Map<String, String> argSoapParams) {

        Map<Long, Map<String, String>> registerEntries = new HashMap<>();
        // Lead nodes are skipped. A node that fails with IPCException is logged and left out, so
        // the result can have fewer entries than there are nodes. Other runtime exceptions still
        // propagate. Two nodes with the same register number keep only the later response.
        for (SystemInformation sysInfo : _registrationDataManager.getAllData().values()) {
            if (sysInfo.getRole().equalsIgnoreCase("lead")) {
                // lead isn't an Xstore...
                continue;
            }
            _logger.info("Sending request to " + sysInfo.getHostName());
            try {
                Map<String, String> response = sendMessageToXenvironmentEngine(
                        sysInfo.getHostName(),
                        sysInfo.getEnvPort(),
                        argCmd,
                        argSoapParams);
                registerEntries.put(sysInfo.getRegNum(), response);
            } catch (IPCException ex) {
                _logger.warn("Could not communicate with " + sysInfo.getHostName() + ':' + ex.getMessage());
            }
        }
        return registerEntries;
    }

    /**
     * Sends an IPC message to an IPC endpoint.
     *
     * @param argHostname   - The host we are connecting to.
     * @param argPort       - The port we are using.
     * @param argEndpoint   - The endpoint we are using.
     * @param argMethodName - The method we are calling.
     * @param argSoapParams - The map of parameters we are using.
     * @return The returned map from the message.
     * @deprecated use {@link #sendMessageToIPCEndpoint(String, int, String, String, Map, boolean)}
     */
    @Deprecated
    public Map<String, String> sendMessageToIPCEndpoint(String argHostname, int argPort, String argEndpoint, String argMethodName, Map<String, String> argSoapParams) {
        return sendMessageToIPCEndpoint(argHostname, argPort, argEndpoint, argMethodName, argSoapParams, true);
    }

    /**
     * Sends an IPC message to an IPC endpoint.
     *
     * @param argHostname            - The host we are connecting to.
     * @param argPort                - The port we are using.
     * @param argEndpoint            - The endpoint we are using.
     * @param argMethodName          - The method we are calling.
     * @param argSoapParams          - The map of parameters we are using.
     * @param argLogFullExceptions   - TRUE to log full exceptions on fail; FALSE for simple
     *                               exception types only.
     * @return The returned map from the message.
     */
    public Map<String, String> sendMessageToIPCEndpoint(String argHostname, int argPort, String argEndpoint, String argMethodName, Map<String, String> argSoapParams, boolean argLogFullExceptions) {
        String endpoint = argEndpoint;
        // A leading slash is added, so "env" and "/env" build the same URL.
        if (!argEndpoint.startsWith("/")) {
            endpoint = '/' + argEndpoint;
        }
        
        Client ipcClient = _ipcClientProvider.get();
        ipcClient.setHostString("https://" + argHostname + ':' + argPort + endpoint);
        // The config is in seconds and the client takes milliseconds, so 30 becomes 30000. No
        // connect timeout is set on this path.
        ipcClient.setReadTimeout(_xenvConfig.getPosDataserverTimeout() * 1000);
        ipcClient.setMethod(argMethodName);
        ipcClient.setParameterMap(argSoapParams);
        ipcClient.setLogFullExceptions(argLogFullExceptions);

        IPCClientResponse response = ipcClient.call();

        return response.getParamMap();
    }

    /**
     * Sends a message to the Xstore running on the machine this method is located on.
     * Returns the parameters broadcast in the response.
     *
     * @param argEndpoint        The endpoint to attempt to contact.
     * @param argMessageParams   The parameters to pass along to xenvironment.
     * @return The parameters broadcast in the response.
     * @throws MalformedURLException on bad endpoint
     */
    public Map<String, String> sendMessageToLocalXstore(String argEndpoint, Map<String, String>
            argMessageParams) throws MalformedURLException {
        _logger.info("Sending message to Xstore (endpoint " + argEndpoint + "): " + argMessageParams);
        Client ipcClient = this._ipcClientProvider.get();
        int localPort = this._xenvConfig.getXstoreIpcPort();
        _logger.debug("Communicating with Xstore at 127.0.0.1:" + localPort);
        // The endpoint becomes the URL's file part and follows the port directly, so it should
        // start with "/". This constructor is the source of the MalformedURLException.
        URL theURL = new URL("https", "localhost", localPort, argEndpoint);
        _logger.debug("Attempting URL: " + theURL);
        ipcClient.setHostString(theURL.toString());
        ipcClient.setMethod("processMessage");
        ipcClient.setParameterMap(argMessageParams);
        ipcClient.setLogFullExceptions(false);
        // Both timeouts are configured in seconds and converted to milliseconds.
        ipcClient.setConnectTimeout(this._xenvConfig.getIPCConnectTimeout() * 1000);
        ipcClient.setReadTimeout(this._xenvConfig.getIPCReadTimeout() * 1000);

        return ipcClient.call().getParamMap();
    }

    /**
     * Call the Xstore XeNvironment endpoint with the given parameters.
     * Returns the parameters broadcast in the response.
     *
     * @param argHostname   Register host name to send request to.
     * @param argPort       Port to contact register host on.
     * @param argCmd        The xenvironment function to call.
     * @param argSoapParams The parameters to pass along to xenvironment.
     * @return The parameters broadcast in the response.
     */
    public final Map<String, String> sendMessageToXenvironmentEngine(
            String argHostname, int argPort, String argCmd, Map<String, String> argSoapParams) {
        // Waits for the full response on /env, using the configured IPC read timeout.
        return sendMessageToXenvironmentEngine(argHostname, argPort, argCmd,
                argSoapParams, true, _xenvConfig.getIPCReadTimeout());
    }

    /**
     * Call the Xstore XeNvironment endpoint with the given parameters.
     * Returns the parameters broadcast in the response.
     *
     * @param argHostname             Register host name to send request to.
     * @param argPort                 Port to contact register host on.
     * @param argCmd                  The xenvironment function to call.
     * @param argSoapParams           The parameters to pass along to xenvironment.
     * @param argReadTimeoutInSeconds The read timeout in seconds.
     * @return The parameters broadcast in the response.
     */
    public final Map<String, String> sendMessageToXenvironmentEngine(
            String argHostname, int argPort, String argCmd, Map<String, String> argSoapParams, int argReadTimeoutInSeconds) {
        return sendMessageToXenvironmentEngine(argHostname, argPort, argCmd,
                argSoapParams, true, argReadTimeoutInSeconds);
    }

    /**
     * Targets /envAckOnly, which takes the shouldWait false branch below.
     */
    public final Map<String, String> sendMessageToXenvironmentEngineNoWait(String argHostname, int argPort, String argCmd, Map<String, String> argSoapParams) {
        return sendMessageToXenvironmentEngine(argHostname, argPort, argCmd,
                argSoapParams, false, _xenvConfig.getIPCReadTimeout());
    }

    /**
     * Call the Xenvironment GUI endpoint with the given parameters.
     *
     * @param destination the destination file on GUI.
     * @param cmd         The gui action to peform.
     * @param soap_params The parameters to pass along to the gui.
     * @return always "ERROR"
     */
    public final String sendMessageToXenvironmentUI(String destination, String cmd, Map<String, String> soap_params) {
        // When the GUI is disabled, nothing is sent.
        if (_xenvConfig.isGuiDisabled()) {
            return "ERROR";
        }

        String hostname = _xenvConfig.getGuiAddress();
        Integer port = _xenvConfig.getGuiPort();
        Integer timeout = _xenvConfig.getGuiTimeout();
        _logger.debug("Communicating with GUI on " + hostname + ":" + port + " - timeout " + timeout + " seconds");
        String url = "https://" + hostname + ":" + port + "/gui/" + destination;

        Client ipcClient = this._ipcClientProvider.get();
        ipcClient.setHostString(url);
        // The GUI timeout is configured in seconds.
        ipcClient.setReadTimeout(timeout * 1000);
        ipcClient.setMethod(cmd);
        ipcClient.setParameterMap(soap_params);
        ipcClient.call();
        return "ERROR";
    }

    /**
     * Send a status message to the Xenvironment engine of every registered node.
     *
     * @param argTask   The task for which a status message is going back.
     * @param argStatus The status being returned.
     * @param argId     The id included in the status message.
     * @param argAction The action included in the status message.
     * @return The map of response parameters.
     */
    public final Map<String, String> sendMessageToXstore(String argTask, ActionState argStatus, int argId, String argAction) {
        Map<String, String> responses = new HashMap<>();
        // Without a task id, nothing is sent and an empty map is returned.
        if (StringUtils.isEmpty(argTask)) {
            _logger.debug("No task identifier, not sending message");
            return responses;
        }

        // All values go into one space-separated string such as "status=S action=a task=t id=5".
        // Values are not quoted.
        String argList = "status=" + argStatus.getName()
                + " action=" + argAction
                + " task=" + argTask
                + " id=" + argId;
        _logger.debug("Args for xenv atom: " + argList);

        Map<String, String> ipcParameterMap = new HashMap<>();
        ipcParameterMap.put("args", argList);

        // Unlike the broadcast above, lead nodes are not skipped here. The first node that throws
        // stops the loop, so later nodes get no message. Responses are merged with putAll, and a
        // later node overwrites keys from an earlier one.
        for (Long regKey : _registrationDataManager.getAllData().keySet()) {
            // Only the text before the first "/" is used as the host. For example, "reg1/extra"
            // gives "reg1".
            String hostName = _registrationDataManager.getAllData().get(regKey).getHostName().split("/")[0];
            int port = _registrationDataManager.getAllData().get(regKey).getEnvPort();
            String url = "https://" + hostName + ":" + port;

            _logger.debug("Sending action results to Xenvironment at " + hostName + ':' + port);
            try {
                Client ipcClient = _ipcClientProvider.get();
                ipcClient.setHostString(url + "/envSoapNoWait");
                ipcClient.setMethod("SendXstoreStatusMessage");
                ipcClient.setParameterMap(ipcParameterMap);
                IPCClientResponse response = ipcClient.call();
                responses.putAll(response.getParamMap());
                _logger.debug("Response received: " + response.getParamMap());
            } catch (RuntimeException ex) {
                _logger.error("Exception caught while sending post-back message", ex);
                throw ex;
            }
        }
        return responses;
    }

    private Map<String, String> sendMessageToXenvironmentEngine(
            String argHostname, int argPort, String argCmd, Map<String, String> argSoapParams,
            boolean shouldWait, int argReadTimeoutInSeconds) {
        String endpoint = "/env";
        // Without waiting, the engine only acknowledges the request. The waiting path uses /env.
        if (!shouldWait) {
            endpoint = "/envAckOnly";
        }
        String url = "https://" + argHostname + ':' + Integer.toString(argPort) + endpoint;
        _logger.info("URL: " + url);

        Client ipcClient = _ipcClientProvider.get();
        ipcClient.setHostString(url);
        ipcClient.setMethod(argCmd);
        ipcClient.setParameterMap(argSoapParams);
        ipcClient.setConnectTimeout(this._xenvConfig.getIPCConnectTimeout() * 1000);
        // The read timeout is given in seconds and converted to milliseconds.
        ipcClient.setReadTimeout(argReadTimeoutInSeconds * 1000);
        ipcClient.setLogFullExceptions(false);

        try {
            IPCClientResponse response = ipcClient.call();
            Map<String, String> result = response.getParamMap();
            _logger.debug("Response: " + result);
            return result;
        } catch (IPCException ex) {
            // The failure is logged and rethrown, so callers such as the broadcast decide whether
            // to skip the node.
            _logger.error("Unable to send request: " + ex);
            _logger.debug("STACK TRACE:", ex);
            throw ex;
        }
    }
}
