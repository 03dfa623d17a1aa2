/*
 * Forwards to the action named by its local "action" parameter and runs it synchronously with the
 * combined parameters. Any exception becomes an ERROR result; otherwise the target's result is
 * returned unchanged.
 */
package oracle.retail.xenvironment.action;

public class Alias extends Action
{

   @Override
   protected final ActionResult executeActionImpl()
   {
      try
      {
         String realActionName = getLocalParamMap().get("action");
         _logger.info(this.getActionName() + " is an alias for " + realActionName);
         return _actionRouter.routeActionSync(realActionName, getCombinedParamMap());
      }
      catch (Exception ex)
      {
         return ActionResult.error("Error while running alias '" + this.getActionName() + '\'', ex);
      }
   }

}
