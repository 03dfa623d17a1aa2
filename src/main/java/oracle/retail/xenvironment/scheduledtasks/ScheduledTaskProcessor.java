/*
 * Runs one named action through the ActionRouter when runTask is called, but only on the role it
 * is set for. Lead-only tasks run when the property environment.role equals "lead", ignoring case,
 * and other tasks run only when it does not. setActionName and setRunOnLeadOnly must be called
 * before runTask. A disabled action is skipped, and any exception is logged and not rethrown.
 */
package oracle.retail.xenvironment.scheduledtasks;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.config.XenvironmentProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduledTaskProcessor
{
    private static final Logger _logger = LogManager.getLogger(ScheduledTaskProcessor.class);

    @Inject
    protected XenvironmentProperties _properties;

    private String _actionName;

    @Inject
    private ActionRouter _actionRouter;

    private boolean _runOnLeadOnly;

    public void runTask()
    {
        boolean isLead = isLead();
        try
        {
            // Example: with _runOnLeadOnly false and the role "LEAD", isLead is true, so neither
            // clause holds and the task is skipped; non-lead tasks therefore never run on the
            // lead.
            if(_runOnLeadOnly && isLead || !_runOnLeadOnly && !isLead)
            {
                if(_actionRouter.isActionDisabled(_actionName))
                {
                    _logger.debug("Action [" + _actionName + "] is disabled and will not be executed.");
                }
                else
                {
                    _actionRouter.routeActionSyncSilent(_actionName,null);
                }
            }
            else
            {
                _logger.debug("ScheduledTaskProcessor with action " + _actionName +
                              " is configured to run on a " + (_runOnLeadOnly ? "lead" : "non-lead") +
                              " register only. Aborting...");
            }
        }
        catch(Exception ex)
        {
            _logger.error("CAUGHT Exception processing scheduled task for action  " + _actionName + '!', ex);
        }
    }

    public void setActionName(String argAction)
    {
        _actionName = argAction;
    }

    public void setRunOnLeadOnly(boolean argRunOnLeadOnly)
    {
        _runOnLeadOnly = argRunOnLeadOnly;
    }

    private boolean isLead()
    {
        // A missing property gives null, and equalsIgnoreCase returns false for null, so that case
        // counts as not lead.
        String role = _properties.get("environment.role");
        return "lead".equalsIgnoreCase(role);
    }
}
