/*
 * Resolves an action name to an Action instance and runs it, either on the caller's thread or on a
 * background pool. Every public route method funnels into the four-argument routeAction. There the
 * ExecutionPlanCalculator maps the name to a type and the ActionFactory supplies the instance,
 * which is given its name and parameters and then validated. It is executed inside a Callable that
 * logs the result and, unless the call is silent, updates the UI footer. setActionFactory must be
 * called before any routing or isActionDisabled call.
 */
package oracle.retail.xenvironment.action;

import dtv.util.DtvThreadFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import oracle.retail.xenvironment.ui.UIMessenger;
import oracle.retail.xenvironment.util.ExecutionPlanCalculator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Routes messages out to actions.
 */
public class ActionRouter
{

   private static final Logger _logger = LogManager.getLogger(ActionRouter.class);

   // executor for running actions
   private final ExecutorService _executor
         = Executors.newCachedThreadPool(DtvThreadFactory.makeForDaemons("ActionExec"));
   /**
    * Set through setActionFactory rather than injected, so it is null until then.
    */
   private ActionFactory _actionFactory;

   @Inject
   private ExecutionPlanCalculator _executionPlanCalculator;
   @Inject
   private UIMessenger _uiMessenger;

   /**
    * Resolves the action the same way routeAction does but with a null parameter map, and only
    * asks whether it is disabled; nothing executes.
    */
   public boolean isActionDisabled(String argActionName)
   {
      Action actionToExecute = _actionFactory.getAction(
            _executionPlanCalculator.determineActionType(argActionName));
      actionToExecute.setActionName(argActionName);
      actionToExecute.setParamMap(null);
      return actionToExecute.isDisabled();
   }

   public ActionResult routeActionAsync(String argActionName,
                                        Map<String, String> argMessageFieldValueMap)
         throws Exception
   {
      return routeAction(argActionName, argMessageFieldValueMap, true);
   }

   /**
    * The silent variants pass false for argUpdateUI, so neither a validation failure nor the
    * outcome touches the footer status.
    */
   public ActionResult routeActionAsyncSilent(String argActionName,
                                              Map<String, String> argMessageFieldValueMap)
         throws Exception
   {
      return routeAction(argActionName, argMessageFieldValueMap, true, false);
   }

   public ActionResult routeActionSync(String argActionName,
                                       Map<String, String> argMessageFieldValueMap)
         throws Exception
   {
      return routeAction(argActionName, argMessageFieldValueMap, false);
   }

   public ActionResult routeActionSyncSilent(String argActionName,
                                             Map<String, String> argMessageFieldValueMap)
         throws Exception
   {
      return routeAction(argActionName, argMessageFieldValueMap, false, false);
   }

   public final void setActionFactory(ActionFactory argActionFactory)
   {
      _actionFactory = argActionFactory;
   }

   private ActionResult routeAction(String argActionName,
                                    Map<String, String> argMessageFieldValueMap,
                                    boolean argShouldRunAsync)
         throws Exception
   {
      return routeAction(argActionName, argMessageFieldValueMap, argShouldRunAsync, true);
   }

   private ActionResult routeAction(String argActionName,
                                    Map<String, String> argMessageFieldValueMap,
                                    boolean argShouldRunAsync,
                                    boolean argUpdateUI)
         throws Exception
   {
      String sync = argShouldRunAsync ? "Asynchronously" : "Synchronously";
      _logger.info("{} routing action with name '{}'.", sync, argActionName);
      // determine type of message
      Action actionToExecute = _actionFactory.getAction(
            _executionPlanCalculator.determineActionType(argActionName));
      actionToExecute.setActionName(argActionName);
      actionToExecute.setParamMap(argMessageFieldValueMap);

      // A failed validation is returned as a WARNING, not an ERROR, and the action never runs.
      if (!actionToExecute.isGoForExecute())
      {
         if (argUpdateUI)
         {
            _uiMessenger.setFooterStatusActionFailed(argActionName);
         }
         return ActionResult.warning("Action '" + argActionName + "' failed validation.");
      }

      // The lambda captures this one configured instance, so the name and parameters set above are
      // the ones used even when it runs later on a pool thread.
      Callable<ActionResult> actionExecutor = () ->
      {
         ActionResult res = actionToExecute.executeAction();
         _logger.info("Action [{}] returned state [{}] with message [{}]",
                      actionToExecute.getActionName(),
                      res.getActionState(),
                      res.getMessage());
         if (argUpdateUI)
         {
            _uiMessenger.setFooterStatus(actionToExecute.getActionName(), res.getActionState());
         }
         return res;
      };

      if (argShouldRunAsync)
      {
         // Thread it off
         _executor.submit(actionExecutor);
         // The caller gets SUCCESS as soon as the task is queued. The action's real result reaches
         // only the log and the footer, and because the returned Future is dropped, an exception
         // thrown by executeAction is not seen here.
         return ActionResult.success("Action '" + argActionName + "' was successfully launched.");
      }
      // The synchronous path runs on the calling thread, so the action's own result is returned
      // and any exception it throws propagates to the caller.
      return actionExecutor.call();

   }


}
