/*
 * Sends a map of name=value parameters to an endpoint of the local Xstore over IPC, unless Xstore
 * is disabled in the configuration, in which case it reports success without sending. A connection
 * or URL failure is logged and downgraded to a warning rather than an error. validateConfigs
 * requires args, so getParams can read it without a default.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.IPCException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.util.IpcMessageHelper;

/**
 * Sends a status message to the local Xstore.
 */
public class SendXstoreStatusMessage extends Atom {
    private static final String ARGS = "args";
    private static final String XSTORE_ENDPOINT = "xstore_endpoint";

    @Inject
    private XenvConfig _xenvConfig;
    @Inject
    private IpcMessageHelper _ipcMessageHelper;


    @Override
    protected ActionResult runAtomImpl() {
        if (!_xenvConfig.isXstoreDisabled()) {
            try {
                _ipcMessageHelper.sendMessageToLocalXstore(getEndpoint(), getParams());
            } catch (IPCException | MalformedURLException e) {
                _logger.warn("Unable to connect to local Xstore: " + e.getMessage());
                _logger.debug("EXCEPTION", e);
                return ActionResult.warning("Unable to send message to Xstore: " + e.getMessage());
            }
            return ActionResult.success("Sent status message to Xstore.");
        } else {
            return ActionResult.success("Xstore is disabled on this system, status message will not be sent.");
        }
    }

    @Override
    protected void validateConfigs() {
        assertSet(ARGS);
    }

    private String getEndpoint() {
        return config().get(XSTORE_ENDPOINT, "/appstatus");
    }

    private Map<String, String> getParams() {
        // Expected to be space-separated name=value pairs
        String[] paramList = config().get(ARGS).trim().split("\\s+");
        Map<String, String> ret = new HashMap<>();
        for (String unsplitParam : paramList) {
            // Splitting with a limit of 2 keeps any further equals signs in the value: a=b=c maps
            // a to b=c. A repeated name keeps its last value.
            String[] nameEqValue = unsplitParam.split("=", 2);
            ret.put(nameEqValue[0], nameEqValue[1]);
        }
        return ret;
    }

}
