package oracle.retail.xenvironment.atoms;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.IpcMessageHelper;

/**
 * Sets Disaster Recovery mode for the Xenvironment user interface. Note that this does
 * *NOT* set the mode in the Xenvironment back-end.
 */
public class DrUISetDrMode
	extends Atom
{
	/**
	 * Config for whether to enter or exit disaster recovery mode.
	 */
	private static final String ENTER = "enter";

	@Inject
	private IpcMessageHelper _msgHelper;

	@Override
	protected ActionResult runAtomImpl() {
		// Sends an IPC message to the UI only; SystemState is left unchanged here.
		String modeMessage = this.getEntryMode() ? "ENTER_DISASTER_RECOVERY_MODE" : "EXIT_DISASTER_RECOVERY_MODE";

		_logger.info("Setting UI disaster recovery mode: " + this.getEntryMode());
		Map<String, String> params = new HashMap<>();
		params.put("mode", modeMessage);
		_msgHelper.sendMessageToXenvironmentUI("xenvdisasterrecoverymode", "DisasterRecoveryMode", params);

		return ActionResult.success("Successfully set UI disaster recovery mode to " + this.getEntryMode());
	}

	@Override
	protected void validateConfigs() {
	}

	/**
	 * Gets whether the UI is to start or end disaster recovery mode
	 *
	 * @return boolean whether the system is to start or end disaster recovery mode
	 */
	private boolean getEntryMode() {
		return config().bool(ENTER);
	}
}
