/*
 * Runs a single atom: the "class" parameter names it, the AtomFactory supplies it, and the
 * combined parameters are handed over before runAtom. An error may be downgraded to a warning, and
 * a runtime failure becomes an ERROR result. Some outcomes are also persisted as Xcenter event log
 * messages.
 */
package oracle.retail.xenvironment.action;

import dtv.ipc.ActionState;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.atoms.Atom;
import oracle.retail.xenvironment.atoms.AtomFactory;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessageFactory;

import org.apache.commons.lang3.StringUtils;

public class AtomRunner extends Action
{

   private AtomFactory _atomFactory;
   @Inject
   private XcenterEventLogMessageFactory _eventLogMessageFactory;

   public void setAtomFactory(AtomFactory argAtomFactory)
   {
      _atomFactory = argAtomFactory;
   }

   @Override
   protected final ActionResult executeActionImpl()
   {
      ActionResult actionResult;

      try
      {
         // Only the first character is lowercased to form the factory key, e.g. "CopyFiles"
         // becomes "copyFiles".
         String atomClassName = StringUtils.uncapitalize(getParam("class"));
         Atom atomToRun = _atomFactory.getAtom(atomClassName);
         atomToRun.setParams(getCombinedParamMap());
         actionResult = atomToRun.runAtom();

         // The states are compared by numeric result, not by identity. With the warn-only flag
         // set, an ERROR is returned as a WARNING.
         if (actionResult.getActionState().getNumericResult().equals(ActionState.ERROR.getNumericResult())
             && isWarnOnly())
         {
            _logger.info("Warnonly flag is set, changing error to warning.");
            actionResult = actionResult.toWarning();
         }
      }
      catch (RuntimeException ex)
      {
         // Only unchecked exceptions are caught here; the failure is logged and turned into an
         // ERROR result.
         _logger.error("Error while running atom '" + this.getActionName() + '\'', ex);
         actionResult = ActionResult.error("Error when attempting to run atom '"
                                    + this.getActionName()
                                    + "'.",
                              ex);
      }

      if (reportToXcenter())
      {
         boolean shouldReport;
         switch (actionResult.getActionState())
         {
            case ERROR:
               shouldReport = true;
               break;
            case WARNING:
               // Boolean.getBoolean reads a system property, so warnings are reported only when
               // AtomRunner's fully qualified class name plus ".warningsToXcenter" is set to
               // "true". The check sees the state after any warn-only downgrade.
               shouldReport = Boolean.getBoolean(AtomRunner.class.getName() + ".warningsToXcenter");
               break;
            default:
               shouldReport = false;
         }

         if (shouldReport)
         {
            try
            {
               persistMessage(_eventLogMessageFactory.getNewXcenterEventLogMessage(actionResult
                                                                                         .getMessage()));
            }
            catch (JAXBException e)
            {
               // A failure to build the event log message is only logged; the action result is
               // still returned.
               _logger.catching(e);
            }
         }
      }

      return actionResult;
   }

}
