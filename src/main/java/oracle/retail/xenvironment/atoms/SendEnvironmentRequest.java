/*
 * Sends the environment request to the lead named in XenvConfig on its lead IPC port, using
 * sendMessage from AbstractSendEnvironmentRequest, and reports success once sendMessage returns.
 */
package oracle.retail.xenvironment.atoms;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;

/**
 * Atom to send an environment request to the lead.
 *
 */
public class SendEnvironmentRequest extends AbstractSendEnvironmentRequest {
    @Inject
    private XenvConfig _xenvConfig;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActionResult runAtomImpl() {
        sendMessage(_xenvConfig.getXenvLeadName(), _xenvConfig.getLeadIpcPort());
        return ActionResult.success("Request sent successfully.");
    }
}
