package oracle.retail.xenvironment.atoms;

import javax.inject.Inject;

import oracle.retail.xenvironment.SystemState;
import oracle.retail.xenvironment.registration.RegistrationDataManager;

/** Base of the atoms that move the system state. */
public abstract class AbstractSetSystemState extends Atom {

    private static final String SYSTEM_STATE = "system_state";

    @Inject
    protected SystemState _systemState;

    @Inject
    private RegistrationDataManager _registrationDataManager;

    /**
     * @return the state named by the system_state setting
     */
    protected SystemState.SystemStates getSystemState() {
        return SystemState.SystemStates.valueOf(config().get(SYSTEM_STATE).trim());
    }

    /**
     * @param argState the state the system is now in
     */
    protected void setSystemState(SystemState.SystemStates argState) {
        _logger.info("Setting the system state to " + argState);
        _systemState.setCurrentSystemState(argState);
        _registrationDataManager.setLocalRegisterOpen(argState == SystemState.SystemStates.REGISTER_OPEN);
    }
}
