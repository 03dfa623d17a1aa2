/*
 * Marks one kind of server as ready in a shared ApplicationUpdateReadinessTracker, chosen by the
 * configured form factor. Once the tracker reports that all are ready, it clears the tracker and
 * routes the configured follow-up action asynchronously.
 */
package oracle.retail.xenvironment.atoms.update;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.atoms.Atom;
import oracle.retail.xenvironment.update.ApplicationUpdateReadinessTracker;

public class ApplicationReadyForUpdate extends Atom {

	private static final String ACTION_TO_RUN_WHEN_READY = "action_to_run_when_ready";

	@Inject
	private ActionRouter _actionRouter;


	@Inject
	private ApplicationUpdateReadinessTracker _updateTracker;

	@Override
	protected ActionResult runAtomImpl() throws Exception {

		// Only the exact strings HANDHELD and TABLET select the mobile flags; any other form
		// factor value is counted as desktop.
		switch (getFormFactor()) {
		case "HANDHELD":
			_updateTracker.setMobileHandheldReady(true);
			_logger.info("Handheld server reports ready.");
			break;
		case "TABLET":
			_updateTracker.setMobileTabletReady(true);
			_logger.info("Tablet server reports ready.");
			break;
		default:
			_updateTracker.setDesktopXstoreReady(true);
			_logger.info("Desktop Xstore reports ready.");
			break;
		}
		
		if (_updateTracker.areWeReady())
		{
			// Resetting before routing clears every flag, so the next report starts a fresh round
			// instead of routing the action again.
			_updateTracker.reset();
			_actionRouter.routeActionAsyncSilent(getReadyToRunActionName(), null);
			return ActionResult.success("Routed action " + getReadyToRunActionName());
		}
		return ActionResult.success("Successfully updated status.");
	}

	@Override
	protected void validateConfigs() {
		assertSet(ACTION_TO_RUN_WHEN_READY);
		assertSet("dtv.location.device.formfactor");
	}
	
	private String getFormFactor() {
		return config().get("dtv.location.device.formfactor");
	}

	private String getReadyToRunActionName() {
		return config().get(ACTION_TO_RUN_WHEN_READY);
	}

}
