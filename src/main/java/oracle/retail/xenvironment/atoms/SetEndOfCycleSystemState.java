/*
 * Finishes a store closing: from STORE_CLOSING it moves to REGISTER_OPEN when the close is
 * rolling, and to STORE_CLOSED otherwise. It needs no configuration.
 */
package oracle.retail.xenvironment.atoms;

import oracle.retail.xenvironment.SystemState;
import oracle.retail.xenvironment.action.ActionResult;

/** Moves the system state from STORE_CLOSING to the state that ends the closing cycle. */
public class SetEndOfCycleSystemState extends AbstractSetSystemState {

    @Override
    protected void validateConfigs() { }

    @Override
    protected ActionResult runAtomImpl() {
        SystemState.SystemStates currentState = _systemState.getCurrentSystemState();
        if (currentState == SystemState.SystemStates.STORE_CLOSING) {
            SystemState.SystemStates stateToSet = this.isRollingClose() ? SystemState.SystemStates.REGISTER_OPEN :
                    SystemState.SystemStates.STORE_CLOSED;
            setSystemState(stateToSet);
            return ActionResult.success("Changed the system state to " + stateToSet);
        } else if (currentState ==
                SystemState.SystemStates.REGISTER_CLOSED || currentState ==
                SystemState.SystemStates.REGISTER_OPEN) {
            // REGISTER_CLOSED and REGISTER_OPEN already count as end states, so a rerun succeeds
            // without changing anything; any other state, STORE_CLOSED included, yields an error.
            return ActionResult.success("The system is already in a right state: " + currentState);
        }
        return ActionResult.error("The current system state is " +
                _systemState.getCurrentSystemState() + " - expected STORE_CLOSING.");
    }
}
