/*
 * Records in a shared RegisterUpdateReadinessTracker that the register named by the registerNumber
 * parameter is ready. When the tracker reports all registers ready, it routes the configured
 * update_action asynchronously with an empty parameter map.
 */
package oracle.retail.xenvironment.atoms.update;

import java.util.HashMap;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.atoms.Atom;
import oracle.retail.xenvironment.update.RegisterUpdateReadinessTracker;

public class RegisterReadyForUpdate extends Atom {

	private static final String REGISTER_NUMBER = "registerNumber";

	private static final String UPDATE_ACTION = "update_action";

	@Inject
	private ActionRouter _actionRouter;

	@Inject
	private RegisterUpdateReadinessTracker _tracker;

	@Override
	protected ActionResult runAtomImpl() throws Exception {

		long registerNumber = getRegisterNumber();

		_tracker.setRegisterReady(registerNumber);

		_logger.info("Register #" + registerNumber + " is now ready to be updated.");

		// Readiness is evaluated after each report, so the report that completes the set is the
		// one that triggers the update action.
		if (_tracker.areAllRegistersReady()) {
			_logger.info("All registers are now ready to be updated.  Running action " + getUpdateAction());

			_actionRouter.routeActionAsync(getUpdateAction(), new HashMap<>());
			return ActionResult.success("Routed action " + getUpdateAction());
		}

		return ActionResult.success("Register " + registerNumber + " is ready to be updated.");
	}

	@Override
	protected void validateConfigs() {
		assertSet(REGISTER_NUMBER);
		assertSet(UPDATE_ACTION);
	}

	private long getRegisterNumber() {
		// Parsed as a long; NotifyLeadReadyForUpdates sends this value as the decimal text of its
		// register number.
		return config().longNumber(REGISTER_NUMBER);
	}

	private String getUpdateAction() {
		return config().get(UPDATE_ACTION);
	}

}
