/*
 * Runs a chain, which is an execution-plan tree built by the ExecutionPlanCalculator. Its
 * non-chain children, the leaves, are routed synchronously in order, and nested chains are walked
 * recursively. _worstState, _worstMessage, _resultOnAbort, _actionOnAbort and _bail carry state
 * across that recursion. Afterwards executeActionImpl turns the worst state into the returned
 * result, runs any on-error action and persists warnings or errors. With step logging on, marker
 * files let an interrupted chain resume: one marker per leaf is written up front, each is deleted
 * once its step is done, and a leaf without a marker is skipped.
 */
package oracle.retail.xenvironment.action;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;
import dtv.util.tree.OrderAddedTree;
import dtv.util.tree.Tree;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.ui.UIMessenger;
import oracle.retail.xenvironment.util.ExecutionPlanCalculator;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessageFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * <p> Chain Action for XE
 * </p>
 */
public class Chain extends Action
{

   /**
    * Name of the most recently started leaf, used in the abort message.
    */
   private String _actionOnAbort = "";
   /**
    * Set when a leaf returns ERROR, and tells every enclosing recursion level to stop iterating.
    */
   private boolean _bail;
   @Inject
   private ExecutionPlanCalculator _executionPlanCalculator;
   /**
    * Result of the most recently run leaf, used for the abort details.
    */
   private ActionResult _resultOnAbort;
   @Inject
   private UIMessenger _uiMessenger;
   private String _worstMessage = "";
   /**
    * ERROR here doubles as a "nothing run yet" marker: the first leaf to execute resets it to
    * SUCCESS before it runs.
    */
   private ActionState _worstState = ActionState.ERROR;
   @Inject
   private XcenterEventLogMessageFactory _xcenterEventLogMessageFactory;

   @Override
   protected final ActionResult executeActionImpl()
   {
      try
      {
         OrderAddedTree<ActionDescriptor> executionPlan = _executionPlanCalculator.buildExecutionPlan(
               getActionName());

         buildChainMarkerSetIfNeeded(executionPlan);

         if (shouldUpdateUIStatus())
         {
            _uiMessenger.clearChainStatus();
         }

         executeActionPlan(executionPlan, executionPlan.getRoot(), false);

         // Maps the accumulated worst state to the chain's message; a state with no case keeps
         // whatever message is already set.
         switch (_worstState)
         {
            case SUCCESS:
               _worstMessage = "Chain '" + getActionName() + "' executed successfully.";
               break;
            case WARNING:
               _worstMessage = "Chain '" + getActionName() + "' resulted in a warning.";
               break;
            case ERROR:
               _worstState = ActionState.ERROR;
               _logger.error("An error occurred - aborting chain.");
               // This is null after a disaster-recovery abort, in which case the message set
               // during execution is kept.
               if (_resultOnAbort != null)
               {
                  _logger.error("Error was from action: " + _actionOnAbort);
                  _logger.error("Error message: " + _resultOnAbort.getMessage());
                  _logger.error("Exception: ", _resultOnAbort.getException());

                  _worstMessage = "Chain '"
                                  + getActionName()
                                  + "' aborted, error was from action '"
                                  + _actionOnAbort
                                  + "': "
                                  + _resultOnAbort.getMessage()
                                  + ' '
                                  + _resultOnAbort.getException();
               }
               // The on-error action runs synchronously with no parameters, and its own result is
               // ignored.
               if (!StringUtils.isEmpty(getOnErrorActionName()))
               {
                  _logger.info("Running on-error action " + getOnErrorActionName());
                  _actionRouter.routeActionSync(getOnErrorActionName(), null);
               }
               break;
            default:
         }

         // Any state other than WARNING or ERROR is logged as SUCCESS, e.g. a BYPASS worst state.
         String worstStateStr = _worstState == ActionState.WARNING
                                || _worstState == ActionState.ERROR
                                ? _worstState.getName()
                                : ActionState.SUCCESS.getName();
         _logger.info("Chain " + getActionName() + " complete.  Status: " + worstStateStr);
         if (shouldUpdateUIStatus())
         {
            _uiMessenger.clearChainStatus();
         }

         if (_worstState == ActionState.WARNING || _worstState == ActionState.ERROR)
         {
            persistMessage(_xcenterEventLogMessageFactory.getNewXcenterEventLogMessage(
                  _worstMessage,
                  _worstState));
         }
      }
      catch (Exception ex)
      {
         // Any exception ends here, including one from the on-error action or from persisting, so
         // the second clearChainStatus call and the return of the accumulated state are skipped.
         _logger.error("Exception thrown in chain [" + getActionName() + ']', ex);
         return ActionResult.error("Exception thrown in chain [" + getActionName() + ']', ex);
      }
      return new ActionResult(_worstState, _worstMessage);
   }


   /**
    * Walks the subtree depth-first, recursing into CHAIN nodes and writing one marker for every
    * other node. Each marker is named by the action path joined with dots, the same name
    * executeActionPlan later checks.
    */
   private void addChainMarkers(Tree<ActionDescriptor> argExecutionPlan,
                                ActionDescriptor argActionDescriptor)
   {
      for (ActionDescriptor actionDescriptor : argExecutionPlan.getChildren(argActionDescriptor))
      {
         if (actionDescriptor.getActionType().equals(ActionType.CHAIN))
         {
            addChainMarkers(argExecutionPlan, actionDescriptor);
         }
         else
         {
            writeMarker(StringUtils.join(actionDescriptor.getActionPath(), "."));
         }
      }
   }

   /**
    * With step logging on, existing markers whose names end in this chain's name make the chain
    * resume. Otherwise a fresh marker set is written for every leaf.
    */
   private void buildChainMarkerSetIfNeeded(Tree<ActionDescriptor> argExecutionPlan)
   {
      if (shouldLogSteps())
      {
         String regex = ".*" + getActionName() + '$';
         int numberOfChainMarkers = FileUtils.getFileList(new File(_xenvConfig.getMarkerDirectory()),
                                                          regex,
                                                          0).length;

         if (numberOfChainMarkers > 0)
         {
            _logger.info("Chain '" + getActionName() + "' will resume where we left off.");
            // Wait for UI to be up and running if it's not.
            long timeoutTime = System.currentTimeMillis() + 120000L;
            // Waits up to 120000 ms (two minutes) for the UI, polling every 100 ms; with the GUI
            // disabled there is no wait. If the UI is still down after the timeout, the resume
            // goes ahead without showing status.
            if (!_xenvConfig.isGuiDisabled())
            {
               while (System.currentTimeMillis() < timeoutTime && !_systemState.isUIRunning())
               {
                  try
                  {
                     // An interrupt ends this sleep early and is swallowed without restoring the
                     // interrupt flag.
                     Thread.sleep(100);
                  }
                  catch (InterruptedException e)
                  {
                     // ignore
                  }
               }

               if (_systemState.isUIRunning())
               {
                  _uiMessenger.sendChainStatus(this, "add", ActionState.RUN);
                  // Sleep to give the user a chance to see why we are sleeping.
                  try
                  {
                     // Pauses getResumeDelay() seconds, times 1000 for milliseconds, between the
                     // add and update status messages so the resume notice stays visible.
                     Thread.sleep(getResumeDelay() * 1000);
                  }
                  catch (InterruptedException e)
                  {
                     // Ignore
                  }
                  _uiMessenger.sendChainStatus(this, "update", ActionState.SUCCESS);
               }
            }
         }
         else
         {
            _logger.info("Writing out all chain markers.");
            addChainMarkers(argExecutionPlan, argExecutionPlan.getRoot());
         }
      }
   }

   /**
    * Runs the children of argRoot in order and recurses into nested chains with the current bypass
    * flag. A bypass set inside a nested chain stays local to it, while _bail set at any level
    * stops every level.
    */
   private void executeActionPlan(Tree<ActionDescriptor> argExecutionPlan,
                                  ActionDescriptor argRoot,
                                  boolean argBypassMode)
         throws Exception
   {
      boolean bypassMode = argBypassMode;
      for (ActionDescriptor childActionDescriptor : argExecutionPlan.getChildren(argRoot))
      {
         // Built from the same dotted action-path name that addChainMarkers writes, so the lookups
         // match its markers.
         File markerToCheck = new File(_xenvConfig.getMarkerDirectory(), StringUtils.join(
               childActionDescriptor.getActionPath(),
               '.'));
         if (!childActionDescriptor.getActionType().equals(ActionType.CHAIN))
         {
            if (!bypassMode)
            {
               // Recorded before the checks below, so an abort message names the step that was
               // about to run.
               _actionOnAbort = childActionDescriptor.getActionName();
               // In disaster recovery mode the chain aborts at the next leaf unless it is DR-safe.
               // _bail stays unset, so enclosing levels keep iterating and meet this same check.
               if (_systemState.isInDisasterRecoveryMode() && !isDrSafe())
               {
                  _worstState = ActionState.ERROR;
                  _worstMessage = "***** DISASTER RECOVERY: Chain was aborted because disaster recovery mode was entered. *****";
                  _resultOnAbort = null;
                  return;
               }
               if (_worstState == ActionState.ERROR)
               {
                  // the first action run: no state is known yet
                  _worstState = ActionState.SUCCESS;
               }

               _logger.info("*** Executing action '"
                            + childActionDescriptor.getActionName()
                            + "' of chain '"
                            + argRoot.getActionName()
                            + "'.");
               // With step logging on, a missing marker means the step finished in an earlier run,
               // so it is skipped; the continue also skips the marker deletion.
               if (shouldLogSteps() && !markerToCheck.exists())
               {
                  _logger.info("Action '"
                               + childActionDescriptor.getActionName()
                               + "' marker '"
                               + markerToCheck.getAbsolutePath()
                               + "' not found, skipping.");
                  continue;
               }
               if (shouldUpdateUIStatus())
               {
                  _uiMessenger.sendChildActionStatus(childActionDescriptor, "add", ActionState.RUN);
               }
               // Children receive only the inherited parameters, not this chain's full map.
               ActionResult iterActionResult = _actionRouter.routeActionSync(childActionDescriptor
                                                                                   .getActionName(),
                                                                             getInheritableParams());
               if (shouldUpdateUIStatus())
               {
                  _uiMessenger.sendChildActionStatus(childActionDescriptor,
                                                     "update",
                                                     iterActionResult.getActionState());
               }
               _resultOnAbort = iterActionResult;

               // ActionState is an enum, so compareTo follows declaration order, and a
               // later-declared state replaces the current worst.
               if (iterActionResult.getActionState().compareTo(_worstState) > 0)
               {
                  _worstState = iterActionResult.getActionState();
               }
               // An ERROR leaf returns before its marker is deleted, so a resumed run retries it.
               if (shouldBreak(iterActionResult))
               {
                  _bail = true;
                  return;
               }
               // After a BYPASS, the remaining leaves at this level and in the nested chains below
               // it are not executed, but their markers are still removed.
               if (shouldBypass(iterActionResult))
               {
                  bypassMode = true;
               }
            }
            // Runs for executed and bypassed leaves alike. A failed delete is only logged, which
            // leaves the marker in place, so a later resume runs that step again.
            if (shouldLogSteps())
            {
               try
               {
                  _logger.debug("removing marker file: " + markerToCheck);
                  org.apache.commons.io.FileUtils.forceDelete(markerToCheck);
               }
               catch (SecurityException | IOException ex)
               {
                  _logger.warn("Error removing marker file: " + markerToCheck, ex);
               }
            }
         }
         else
         {
            _logger.info("Starting nested chain [" + childActionDescriptor.getActionName() + ']');
            executeActionPlan(argExecutionPlan, childActionDescriptor, bypassMode);
            _logger.info("Finished nested chain [" + childActionDescriptor.getActionName() + ']');
            // Passes an ERROR from the nested chain upward by leaving this level's loop too.
            if (_bail)
            {
               break;
            }
         }
      }
   }

   /**
    * Builds up the map of parameters to inherit and returns that Map so they can be passed down to
    * the child.
    * <p>
    * The params being inherited are defined in the parent actions params_to_inherit param.
    *
    * @return Map of inheritable params if they are found.
    */
   private Map<String, String> getInheritableParams()
   {
      String[] parametersToInherit = getParamMap().array("params_to_inherit");
      Map<String, String> retMap = new HashMap<>();
      for (String param : parametersToInherit)
      {
         // Only parameters with a non-null value are copied, e.g. a params_to_inherit list of a
         // and b with only a set yields a map holding just a.
         if (getParamMap().get(param, null) != null)
         {
            _logger.debug("Found param ["
                          + param
                          + "] with value ["
                          + getParamMap().get(param)
                          + "] - it will be passed down.");
            retMap.put(param, getParamMap().get(param));
         }
      }

      return retMap;
   }

   private boolean shouldBreak(ActionResult argIterActionResult)
   {
      return argIterActionResult.getActionState() == ActionState.ERROR;
   }

   private boolean shouldBypass(ActionResult argIterActionResult)
   {
      return argIterActionResult.getActionState() == ActionState.BYPASS;
   }

   /**
    * Writes the current epoch milliseconds into the marker. An I/O failure is only logged and
    * leaves no marker, which a resumed run treats as an already finished step.
    */
   private void writeMarker(String markerFileName)
   {
      try
      {
         File markerFile = new File(_xenvConfig.getMarkerDirectory(), markerFileName);
         String contents = String.valueOf(System.currentTimeMillis());
         FileUtils.writeFile(markerFile, contents);
      }
      catch (IOException e)
      {
         _logger.catching(e);
      }
   }

}
