/*
 * Sends a named method with key=value parameters to the Data Server over IPC and turns the reply
 * into an action result. runAtomImpl builds the parameter map once and then loops. On an
 * IPCException it restarts the Data Server through the stop, wait and start actions, sleeps for
 * the startup wait and sends again, until the restart limit is reached. Host, port and read
 * timeout come from XenvConfig. Per-atom keys override the default actions, startup wait and
 * restart limit, and also set the connect timeout and client attempt count.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.ActionState;
import dtv.ipc.IPCException;
import dtv.ipc.client.Client;
import dtv.ipc.client.IPCClientResponse;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.config.XenvConfig;

/**
 * Sends a direct command to the Data Server.
 * <p>
 * If Xenvironment is unable to contact the Data Server, it will run the configured stop, wait and start actions to
 * restart it and then retry the command.
 *
 */
public class SendDataserverCommand extends Atom {

    static final String PARAMS = "params";
    static final String METHOD_NAME = "method_name";
    private static final String CONNECT_TIMEOUT = "connect_timeout";
    private static final String DATASERVER_RESTART_TRIES = "dataserver_restart_tries";
    private static final String DATASERVER_STARTUP_WAIT = "dataserver_startup_wait_time";
    private static final String DATASERVER_START_ACTION = "dataserver_start_action";
    private static final String DATASERVER_STOP_ACTION = "dataserver_stop_action";
    private static final String DATASERVER_WAIT_ACTION = "dataserver_wait_action";
    private static final String RETRIES = "retries";
    private static final String SECONDS_BETWEEN_RETRIES = "seconds_between_retries";

    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 5;

    @Inject
    private ActionRouter _actionRouter;
    @Inject
    private Provider<Client> _ipcClientProvider;
    @Inject
    private XenvConfig _xenvConfig;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActionResult runAtomImpl() throws Exception {
        Map<String, String> parameterMap = new HashMap<>();
        addParams(parameterMap);

        // Counts restarts done so far. With dataserver_restart_tries 2, the command is sent at
        // most three times: the first attempt, plus one after each of two restarts.
        int dsRestartRetries = 0;
        while (true) {
            IPCClientResponse response;
            try {
                response = sendCommand(parameterMap);
            } catch (IPCException ipcex) {
                // This check comes before any restart, so a limit of zero or less makes the first
                // connection failure final.
                if (dsRestartRetries >= getRestartTries()) {
                    _logger.error("Unable to connect to Data Server!", ipcex);
                    return ActionResult.error("Unable to connect to Data Server!", ipcex);
                }
                // just put the exception message in, use debug for the stack trace
                _logger.error("Unable to connect to Data Server, will restart it and retry: " + ipcex.getMessage());
                _logger.debug("EXCEPTION", ipcex);
                // A restart whose action ends in ERROR ends the run at once, without another send.
                if (!restartDataserver()) {
                    return ActionResult.error("Unable to restart Data Server!");
                }
                _logger.info("Restarted Data Server, waiting "
                        + getDataserverStartupWaitTime() + getPluralString(getDataserverStartupWaitTime(), "second", "seconds"));
                // The startup wait is configured in seconds, so a value of 30 sleeps 30000 ms
                // before the next send.
                Thread.sleep(getDataserverStartupWaitTime() * 1000);
                dsRestartRetries++;
                continue;
            }

            // Boolean.parseBoolean treats a missing successful entry as false. A missing or
            // non-numeric processingTime makes Integer.parseInt throw NumberFormatException out of
            // the method.
            boolean success = Boolean.parseBoolean(response.getParamMap().get("successful"));
            String responseText = response.getParamMap().get("responseText");
            int processingTime = Integer.parseInt(response.getParamMap().get("processingTime"));
            String msg = "Processing time: " + processingTime + " -- message: " + responseText;

            return success ? ActionResult.success("Data Server call successful. " + msg)
                           : ActionResult.error("Data Server returned an error. " + msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateConfigs() {
        assertSet(METHOD_NAME);
        assertSet(PARAMS);
    }

    private void addParams(Map<String, String> parameterMap) {
        String[] allParams = getParams();
        // throw an exception if any parameters are missing an equals
        for (String keyValuePair : allParams) {
            // Limit 2 keeps any further '=' in the value: "a=b=c" gives key a and value b=c, while
            // "a" alone is rejected below. A repeated key keeps its last value.
            String[] splitParams = keyValuePair.split("=", 2);
            if (splitParams.length < 2) {
                throw new IllegalArgumentException("Parameters for DataServer must be separated by an \"=\". "
                        + "Offending parameter: " + keyValuePair);
            }
            parameterMap.put(splitParams[0], splitParams[1]);
        }
        _logger.info("Parameters for DataServer: " + parameterMap);
    }

    private int getConnectTimeout() {
        return config().integer(CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT_SECONDS);
    }

    /**
     * The action and wait getters below fall back to the Data Server defaults held in XenvConfig
     * when their key is absent.
     */
    private String getDataserverStartAction() {
        return config().get(DATASERVER_START_ACTION, _xenvConfig.getPosDataserverDefaultStartAction());
    }

    private int getDataserverStartupWaitTime() {
        return config().integer(DATASERVER_STARTUP_WAIT, _xenvConfig.getPosDataserverDefaultStartupWait());
    }

    private String getDataserverStopAction() {
        return config().get(DATASERVER_STOP_ACTION, _xenvConfig.getPosDataserverDefaultStopAction());
    }

    private String getDataserverWaitAction() {
        return config().get(DATASERVER_WAIT_ACTION, _xenvConfig.getPosDataserverDefaultWaitAction());
    }

    private String getMethodName() {
        return config().get(METHOD_NAME);
    }

    private int getNumberOfAttempts() {
        // Attempts per send handed to the IPC client, defaulting to one.
        return config().integer(RETRIES, 1);
    }

    private String[] getParams() {
        return config().array(PARAMS);
    }

    private int getRestartTries() {
        return config().integer(DATASERVER_RESTART_TRIES, _xenvConfig.getPosDataserverDefaultRestartRetries());
    }

    private long getTimeBetweenRetriesInMillis() {
        // seconds_between_retries has no default here. Multiplying by 1000 as a long gives
        // milliseconds, so 2 becomes 2000.
        return 1000 * config().longNumber(SECONDS_BETWEEN_RETRIES);
    }

    /**
     * Runs stop, wait and start in that order, returning false at the first action in ERROR so
     * that later steps are skipped. Any other state counts as success.
     */
    private boolean restartDataserver() throws Exception {
        if (_actionRouter.routeActionSync(getDataserverStopAction(), null).getActionState() == ActionState.ERROR) {
            return false;
        }
        if (_actionRouter.routeActionSync(getDataserverWaitAction(), null).getActionState() == ActionState.ERROR) {
            return false;
        }
        if (_actionRouter.routeActionSync(getDataserverStartAction(), null).getActionState() == ActionState.ERROR) {
            return false;
        }
        return true;
    }

    private IPCClientResponse sendCommand(Map<String, String> parameterMap) {
        _logger.info("Sending command to dataserver: " + parameterMap);
        // The client is taken from the provider and fully configured on each send, including after
        // a restart.
        Client ipcClient = _ipcClientProvider.get();
        ipcClient.setHostString("https://" + _xenvConfig.getPosDataserverHost()
                + ':' + _xenvConfig.getPosDataserverPort() + "/dataserver");
        // Both timeouts are in seconds and are multiplied to milliseconds, so the default connect
        // timeout of 5 becomes 5000.
        ipcClient.setConnectTimeout(getConnectTimeout() * 1000);
        ipcClient.setReadTimeout(_xenvConfig.getPosDataserverTimeout() * 1000);
        ipcClient.setMethod(getMethodName());
        ipcClient.setParameterMap(parameterMap);
        ipcClient.setNumberOfAttempts(getNumberOfAttempts());
        ipcClient.setMillisBetweenAttempts(getTimeBetweenRetriesInMillis());
        ipcClient.setLogFullExceptions(false);
        return ipcClient.call();
    }
}
