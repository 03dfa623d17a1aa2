/*
 * Runs on a register and asks the lead's xenvironment engine, over the lead IPC port, to run the
 * configured action with this register's number as a parameter.
 */
package oracle.retail.xenvironment.atoms.update;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.util.IpcMessageHelper;

public class NotifyLeadReadyForUpdates extends Atom {

	private static final String ACTION = "action";

	@Inject
	private XenvConfig _xenvConfig;

	@Inject
	private IpcMessageHelper _msgHelper;

	@Override
	protected ActionResult runAtomImpl() throws Exception {
		Map<String, String> paramMap = new HashMap<>();

		// Sent under registerNumber, the key RegisterReadyForUpdate requires in its config, so the
		// receiving side can tell which register reported.
		paramMap.put("registerNumber", String.valueOf(_xenvConfig.getRegisterNumber()));

		_msgHelper.sendMessageToXenvironmentEngine(_xenvConfig.getXenvLeadName(), _xenvConfig.getLeadIpcPort(),
				getAction(), paramMap);

		return ActionResult.success("Notified lead that this register is ready for updates.");
	}

	@Override
	protected void validateConfigs() throws Exception {
		assertSet(ACTION);
	}

	private String getAction() {
		return config().get(ACTION);
	}

}
