package oracle.retail.xenvironment.update;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import oracle.retail.xenvironment.registration.RegistrationDataManager;

/**
 * Readiness per register number. ConcurrentHashMap lets register updates interleave with readiness
 * checks.
 */
public class RegisterUpdateReadinessTracker {
    private final Map<Long, Boolean> _readinessMap = new ConcurrentHashMap<>();

    @Inject
    private RegistrationDataManager _registrationDataManager;

    /**
     * Returns true when every tracked register has been marked ready.
     * 
     * @return boolean
     * @throws EmptyTrackerException if no registers are tracked
     */
    public boolean areAllRegistersReady() throws EmptyTrackerException {
        // An empty map throws rather than returning true, so "no registers" is never read as "all
        // ready".
        if (_readinessMap.isEmpty()) {
            throw new EmptyTrackerException("Registration data is invalid or init() was never called.");
        }
        for (boolean b : _readinessMap.values()) {
            if (!b) {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts tracking every registered register as not ready.
     */
    public void init() {
        // Cleared first so registers dropped since the last init stop counting. Every known
        // register starts not ready.
        _readinessMap.clear();
        for (long registerNumber : _registrationDataManager.getAllData().keySet()) {
            _readinessMap.put(registerNumber, false);
        }
    }

    /**
     * Set an individual register "Register Readiness" status. Doing this operation will not make
     * areAllRegistersReady() return true unless all registers are declared ready.
     * 
     * @param argRegisterNumber
     */
    public void setRegisterReady(long argRegisterNumber) {
        // A number not present at init is added as ready. It never blocks readiness, but it does
        // make the map non-empty.
        _readinessMap.put(argRegisterNumber, true);
    }

    void clearForTesting() {
        _readinessMap.clear();
    }

}
