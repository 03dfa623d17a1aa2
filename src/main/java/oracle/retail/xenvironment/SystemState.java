package oracle.retail.xenvironment;

import java.io.File;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;

/**
 * Class that keeps track of the state of the store and register, whether the UI is
 * running, and whether disaster recovery mode is active.
 *
 */
public class SystemState
{
    /**
     * The fields are volatile so the getters can read them without a lock. Writes go through the
     * synchronized setters.
     */
    private volatile SystemStates _currentSystemState = SystemStates.STORE_CLOSED;
    private volatile boolean _uiIsRunning;
    private volatile boolean _inDisasterRecoveryMode;

    @Inject
    private XenvConfig _xenvConfig;

    /**
     * The system states used by Xenvironment.
     * <p>
     * The states are store closed, store closing, register closed, and register open.
     */
    public enum SystemStates
    {
        STORE_CLOSED, STORE_CLOSING, REGISTER_CLOSED, REGISTER_OPEN
    }

    public SystemState()
    {
    }

    /**
     * Returns the current operational/transactional state.
     *
     * @return Current system state constant.
     */
    public SystemStates getCurrentSystemState()
    {
        return _currentSystemState;
    }

    /**
     * This returns flag denoting whether or not the Environment application is
     * running in a Disaster recovery mode or not.
     *
     * @return false if not in Disaster recovery mode and true if in Disaster
     *         recovery mode
     */
    public final boolean isInDisasterRecoveryMode()
    {
        return _inDisasterRecoveryMode;
    }


    public boolean isUIRunning()
    {
        return _uiIsRunning;
    }

    /**
     * Modifies the current system state.
     *
     * @param argCurrentSystemState System state to transition to
     */
    public synchronized void setCurrentSystemState(SystemStates argCurrentSystemState)
    {
        _currentSystemState = argCurrentSystemState;

        switch (argCurrentSystemState)
        {
            case STORE_CLOSED:

                break;
            case STORE_CLOSING:

                break;
            case REGISTER_CLOSED:

                break;
            case REGISTER_OPEN:

                break;
            default:

                break;
        }
    }

    /**
     * This sets whether or not the Environment application is running in a
     * Disaster recovery mode or not.
     *
     * @param argInDisasterRecoveryMode Disaster recovery mode flag. True denotes that the mode
     *                                  is active.
     */
    public synchronized void setInDisasterRecoveryMode(boolean argInDisasterRecoveryMode)
    {
        // Setting the flag has no other effect here.
        _inDisasterRecoveryMode = argInDisasterRecoveryMode;
    }


    public synchronized void setUiIsRunning(boolean argUiIsRunning)
    {
        _uiIsRunning = argUiIsRunning;
    }

    /**
     * Sets the initial system state from the marker files present.
     */
    private void init()
    {
        if (new File(_xenvConfig.getStoreClosingMarkerFilePath()).exists()
            && !new File(_xenvConfig.getStoreClosingErrorMarkerFilePath()).exists()) {
            setCurrentSystemState(SystemStates.STORE_CLOSING);
        }
        else if (new File(_xenvConfig.getRegisterOpenMarkerFilePath()).exists())
        {
            setCurrentSystemState(SystemStates.REGISTER_OPEN);
        }
        else if (new File(_xenvConfig.getStoreOpenMarkerFilePath()).exists())
        {
                setCurrentSystemState(SystemStates.REGISTER_CLOSED);

        }
        else
        {
            setCurrentSystemState(SystemStates.STORE_CLOSED);
        }
    }
}
