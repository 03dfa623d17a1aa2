/*
 * Applies the configured system_state through the inherited setSystemState; validateConfigs makes
 * that key mandatory, and the success message reads the state back after the change.
 */
package oracle.retail.xenvironment.atoms;

import oracle.retail.xenvironment.action.ActionResult;

/** Sets the system state to the configured value. */
public class SetCurrentSystemState extends AbstractSetSystemState {

    @Override
    protected void validateConfigs() {
        assertSet("system_state");
    }

    @Override
    protected ActionResult runAtomImpl() {
        setSystemState(getSystemState());
        return ActionResult.success("Updated system state to: " + _systemState.getCurrentSystemState());
    }
}
