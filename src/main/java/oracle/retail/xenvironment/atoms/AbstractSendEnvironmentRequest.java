package oracle.retail.xenvironment.atoms;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.util.IpcMessageHelper;

/**
 * Base of the atoms that ask another Xenvironment to run an action: {@code action} names it, {@code args} holds
 * its parameters as space-separated name=value pairs.
 */
public abstract class AbstractSendEnvironmentRequest extends Atom {

    private static final String ACTION = "action";
    private static final String ARGS = "args";

    @Inject
    private IpcMessageHelper _msgHelper;

    /**
     * Sends the request and waits for the answer.
     *
     * @param argHost the host of the Xenvironment to ask
     * @param argPort its IPC port
     * @return the answer
     */
    protected Map<String, String> sendMessage(String argHost, int argPort) {
        _logger.info("Sending request " + config().get(ACTION) + " to " + argHost + ':' + argPort);
        return _msgHelper.sendMessageToXenvironmentEngine(argHost, argPort, config().get(ACTION), getRequestParams());
    }

    @Override
    protected void validateConfigs() {
        assertSet(ACTION);
    }

    private Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        for (String pair : config().get(ARGS, "").trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
