/*
 * Asks the local Xstore over IPC whether training mode is active and, if so, restarts it by
 * running four configured actions in order: stop, wait for shutdown, start, and wait for startup.
 * Each action runs synchronously through the ActionRouter, and the first one that ends in the
 * ERROR state stops the sequence and makes the atom return an error. If Xstore cannot be reached,
 * the atom returns a warning rather than an error. validateConfigs requires all four action names.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.ActionState;
import dtv.ipc.IPCException;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.util.IpcMessageHelper;

/**
 * Checks whether Xstore is in training mode, and restarts it if it is.
 *
 */
public class RestartXstoreIfInTrainingMode extends Atom {
    private static final String START_XSTORE_ACTION = "start_xstore_action";
    private static final String STOP_XSTORE_ACTION = "stop_xstore_action";
    private static final String TRAINING_MODE_STATUS_ENDPOINT = "/trainingModeStatus";
    private static final String WAIT_FOR_XSTORE_SHUTDOWN_ACTION = "wait_for_xstore_shutdown_action";
    private static final String WAIT_FOR_XSTORE_STARTUP_ACTION = "wait_for_xstore_startup_action";

    @Inject
    private ActionRouter _actionRouter;
    @Inject
    private IpcMessageHelper _ipcMessageHelper;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActionResult runAtomImpl()
            throws Exception {
        Map<String, String> responseMap;
        try {
            // An empty parameter map is sent, and only the isTrainingMode entry of the reply is
            // read.
            responseMap = _ipcMessageHelper.sendMessageToLocalXstore(TRAINING_MODE_STATUS_ENDPOINT, new HashMap<>());
        } catch (IPCException ex) {
            return ActionResult.warning("Unable to communicate with Xstore, it may not be running.");
        }
        // Boolean.valueOf yields false for a missing entry or for any value other than a
        // case-insensitive "true", so an unexpected reply counts as not in training mode.
        boolean isTmActive = Boolean.valueOf(responseMap.get("isTrainingMode"));
        if (isTmActive) {
            return restartXstore() ? ActionResult.success("Restarted Xstore.")
                                   : ActionResult.error("Unable to restart Xstore.");
        } else {
            return ActionResult.success("Xstore is not in training mode and does not need to be restarted.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateConfigs() {
        assertSet(STOP_XSTORE_ACTION);
        assertSet(WAIT_FOR_XSTORE_SHUTDOWN_ACTION);
        assertSet(START_XSTORE_ACTION);
        assertSet(WAIT_FOR_XSTORE_STARTUP_ACTION);
    }

    /**
     * Returns true only if all four actions finish without ERROR. The else-if chain runs a later
     * action only when every earlier one avoided ERROR, so a failed stop never leads to a start,
     * and any state other than ERROR counts as success.
     */
    private boolean restartXstore() throws Exception {
        if (_actionRouter.routeActionSync(config().get(STOP_XSTORE_ACTION), null).getActionState()
                == ActionState.ERROR) {
            _logger.error("Unable to stop Xstore.");
            return false;
        } else if (_actionRouter.routeActionSync(config().get(WAIT_FOR_XSTORE_SHUTDOWN_ACTION), null).getActionState()
                   == ActionState.ERROR) {
            _logger.error("Unable to wait for Xstore to shut down.");
            return false;
        } else if (_actionRouter.routeActionSync(config().get(START_XSTORE_ACTION), null).getActionState()
                   == ActionState.ERROR) {
            _logger.error("Unable to start Xstore.");
            return false;
        } else if (_actionRouter.routeActionSync(config().get(WAIT_FOR_XSTORE_STARTUP_ACTION), null).getActionState()
                   == ActionState.ERROR) {
            _logger.error("Unable to wait for Xstore to start.");
            return false;
        } else {
            return true;
        }
    }
}
