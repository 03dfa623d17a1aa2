package oracle.retail.xenvironment;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages action locks.
 *
 */
public class LockedActions
{
    /**
     * Every access synchronizes on this set, which acts as the lock for all three methods.
     */
    private final Set<String> _lockedActions = new HashSet<>();

    /**
     * Attempts to add the specified action to the list of locked actions. If the locked action
     * is already locked, an exception will be thrown.
     *
     * @param argActionName The action that will be executed to be added to the list of locked
     *                      actions.
     * @throws ConcurrentModificationException thrown if argActionName is
     *                                         already in the locked actions set
     */
    public void addAction(String argActionName) throws ConcurrentModificationException
    {
        synchronized (_lockedActions)
        {
            // add() returns false for a name already present, so a second caller fails at once
            // instead of waiting. The caller must call removeAction afterwards, or the action
            // stays locked.
            if (!_lockedActions.add(argActionName))
            {
                throw new ConcurrentModificationException("Action " + argActionName + " is already being executed, so it cannot be executed again.");
            }
        }
    }

    /**
     * Look to see if the given ActionName currently exists in the set
     *
     * @param actionName Name of action being looked for
     * @return whether the action is currently locked.
     */
    public boolean peekAction(String actionName)
    {
        synchronized (_lockedActions)
        {
            return _lockedActions.contains(actionName);
        }
    }

    /**
     * Attempts to remove the specified actionName from the locked actions list, if it exists.
     *
     * @param argActionName the action to remove.
     */
    public void removeAction(String argActionName)
    {
        synchronized (_lockedActions)
        {
            // Removing a name that is not locked does nothing.
            _lockedActions.remove(argActionName);
        }
    }
}
