package oracle.retail.xenvironment.atoms;

import java.util.Map;

import oracle.retail.xenvironment.action.ActionResult;

/**
 * This is an extension of the ConfigUpdate atom, but it does not make any calls
 * to the other registers when executed.
 */
public class ConfigUpdateNoForward extends ConfigUpdate {

    /**
     * Applies the update locally only, so updates received from another register are not sent on
     * again.
     */
    @Override
    protected ActionResult forwardToAll(Map<String, String> argConfigMap) {
        return ActionResult.success("Config update was successful.");
    }
}
