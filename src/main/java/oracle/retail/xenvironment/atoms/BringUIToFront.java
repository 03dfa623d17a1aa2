/*
 * Asks the UI process to bring its window to the foreground by sending a BringToFront action
 * through IpcMessageHelper. It needs no configuration and reports success once the send call
 * returns.
 */
package oracle.retail.xenvironment.atoms;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.IpcMessageHelper;

public class BringUIToFront extends Atom {

    @Inject
    private IpcMessageHelper _msgHelper;

    @Override
    protected ActionResult runAtomImpl() {
        _logger.info("Asking UI to bring itself to the foreground.");
        Map<String, String> params = new HashMap<>();
        params.put("action", "BringToFront");
        // No reply is inspected here. Success only means the send did not throw.
        _msgHelper.sendMessageToXenvironmentUI("xenvbringtofrontstatus", "handleSystemRequest",
                params);
        _logger.info("Sent message to the UI.");
        return ActionResult.success("Successfully set UI to front");
    }

    @Override
    protected void validateConfigs() {
        // there's nothing to validate as we have no config
    }
}
