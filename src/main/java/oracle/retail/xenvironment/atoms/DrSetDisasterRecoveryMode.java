package oracle.retail.xenvironment.atoms;

import java.io.IOException;

import javax.inject.Inject;

import oracle.retail.xenvironment.SystemState;
import oracle.retail.xenvironment.action.ActionResult;

/**
 * Sets the disaster recovery mode of the Xenvironment Service.
 */
public class DrSetDisasterRecoveryMode
	extends Atom
{
	/**
	 * Config for controlling disaster recovery mode.
	 */
	private static final String ENTER = "enter";

	@Inject
	private SystemState _systemState;

	@Override
	protected ActionResult runAtomImpl()
		throws IOException
	{
		boolean entryMode = this.getEntryMode();
		// Changes back-end state only; DrUISetDrMode is what notifies the UI.
		_systemState.setInDisasterRecoveryMode(entryMode);

		if (entryMode) {
			return ActionResult.success("Successfully entered disaster recovery mode.");
		} else {
			return ActionResult.success("Successfully left disaster recovery mode.");
		}
	}

	@Override
	protected void validateConfigs()
		throws Exception
	{
		// Required because it alone decides whether the mode is entered or left.
		assertSet(ENTER);
	}

	/**
	 * Gets whether the system is to start or end disaster recovery mode
	 *
	 * @return boolean whether the system is to start or end disaster recovery mode
	 */
	private boolean getEntryMode() {
		return config().bool(ENTER);
	}
}
