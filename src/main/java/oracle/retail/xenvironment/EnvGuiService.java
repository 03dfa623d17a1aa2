package oracle.retail.xenvironment;

import dtv.ipc.server.IIpcService;
import dtv.ipc.server.IpcRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.ui.UIMessenger;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The IPC service endpoint for requests from the UI.
 */
public class EnvGuiService implements IIpcService
{
    /**
     * Request parameter for AlertDetail. Its value is the marker file name.
     */
    public static final String ALERT_ID = "Alert_ID";
    private static final Logger _logger = LogManager.getLogger(EnvGuiService.class);

    @Inject
    private ActionRouter _actionRouter;
    @Inject
    private SystemState _systemState;
    @Inject
    private UIMessenger _uiMessenger;

    /**
     * Invokes the HTTP request from the UI.
     *
     * @param argRequest contains the IPC method requested by the UI and its
     *            parameters from the URL.
     * @return resultMap contains a response that is returned to the UI. No
     *         method currently adds a response.
     */
    @SuppressWarnings("squid:S1172")
    @Override
    public Map<String,String> invoke(IpcRequest argRequest)
    {
        // Always returned empty. Failures are only logged, so the UI gets no error back.
        Map<String,String> resultMap = new HashMap<>();
        try
        {
            String methodName = argRequest.getMethod();

            Map<String,String> params = null;

            // A null method name makes this switch throw NullPointerException, which the catch
            // below logs.
            switch (methodName)
            {
                case "RemoveMarker":
                    removeMarker(argRequest.getParams()
                                           .get("marker_file")
                     );
                    break;
                case "AlertDetail":
                    getAlertDetail(argRequest.getParams()
                                             .get(ALERT_ID)
                    );
                    break;
                case "Initialize":
                    _logger.info("Received init message from UI.");
                    // The UI is marked as running before initialize() is called.
                    _systemState.setUiIsRunning(true);
                    _uiMessenger.initialize();
                    break;
                case "IPC_GENERATE_PASSWORD_FILE":
                    // The request parameters are copied so that adding "args" does not change the
                    // request's own map.
                    params = new HashMap<>();
                    params.putAll(argRequest.getParams());
                    params.put("args", " ");
                    _actionRouter.routeActionAsync("IPC_GENERATE_PASSWORD_FILE", params);
                    break;
                case "IPC_LOCK_USER":
                    params = new HashMap<>();
                    params.putAll(argRequest.getParams());
                    // If LOCKED_USER is missing, args becomes "LOCKED_USER=null".
                    params.put("args", "LOCKED_USER=" + argRequest.getParams().get("LOCKED_USER"));
                    _actionRouter.routeActionAsync("IPC_LOCK_USER", params);
                    break;
                default:
                    _logger.warn("Received unknown method call \"" + methodName + '\"'); // NON-NLS
            }
        }
        catch (Exception ex)
        {
            _logger.catching(ex);
        }

        return resultMap;
    }

    /**
     * Sends the alert detail view for the given alert to the UI.
     *
     * @param argAlertID identifier of the alert to get alert detail for. This is the marker
     *                   file name.
     */
    private void getAlertDetail(String argAlertID)
    {
        _logger.debug("getAlertDetail() - argAlertID (marker file name): " + argAlertID); // NON-NLS
        _uiMessenger.sendAlertDetail(argAlertID);
    }

    /**
     * Removes the alert marker. This method acts on the current thread, and not through
     * the action router.
     *
     * @param argAlertID the marker file to remove
     */
    private void removeMarker(String argAlertID)
    {
        // A null name makes new File throw NullPointerException, which invoke() catches. If the
        // file does not exist, forceDelete throws IOException, which is logged below. When the
        // watcher is running, the delete event from this removal clears the alert.
        _logger.info("Deleting alert " + argAlertID); // NON-NLS
        try
        {
            // only the file name is used so that nothing outside the marker folder is deleted
            FileUtils.forceDelete(new File("marker", new File(argAlertID).getName())); // NON-NLS
        }
        catch (IOException e)
        {
            _logger.error("Unable to delete alert!", e); // NON-NLS
        }
    }
}
