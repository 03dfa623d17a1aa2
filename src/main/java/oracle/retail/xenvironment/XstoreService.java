/*
 * Serves IPC requests by passing the request's method name and parameters to the action router and
 * returning the router's message and numeric state as a string map. The flag set through the
 * setter chooses whether the router's async or sync call is used for every later request.
 */
package oracle.retail.xenvironment;

import dtv.ipc.server.IIpcService;
import dtv.ipc.server.IpcRequest;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.action.ActionRouter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XstoreService implements IIpcService {

   private static final Logger _logger = LogManager.getLogger(XstoreService.class);

   @Inject
   private ActionRouter _actionRouter;

   /**
    * Defaults to false, so requests run synchronously until the setter is called with true.
    */
   private boolean _shouldRunAsynchronously;

   /**
    * Handles the incoming request.
    *
    * @param ipcRequest
    *           the request.
    */
   public Map<String, String> invoke(IpcRequest ipcRequest) {
      Map<String, String> resultMap = new HashMap<String, String>();

      try {
         _logger.info("Received action request from Xstore: " + ipcRequest.getMethod());

         _logger.info(_shouldRunAsynchronously ? "Running asynchronously." : "Running synchronously.");

         // The request's method name is used as the action name; its parameters are passed on
         // unchanged.
         ActionResult result = _shouldRunAsynchronously
               ? _actionRouter.routeActionAsyncSilent(ipcRequest.getMethod(), ipcRequest.getParams())
               : _actionRouter.routeActionSyncSilent(ipcRequest.getMethod(), ipcRequest.getParams());

         resultMap.put("methodResponse", result.getMessage());
         resultMap.put("methodState", result.getActionState().getNumericResult());
      }
      catch (Exception ex) {
         // Any exception is logged and swallowed, so the caller gets a map missing one or both
         // keys instead of an error.
         _logger.catching(ex);
      }

      return resultMap;
   }

   /**
    * Sets whether the actions should be run asynchronously.
    *
    * @param shouldRunAsynchronously
    */
   public final void setShouldRunAsynchronously(boolean shouldRunAsynchronously) {
      _shouldRunAsynchronously = shouldRunAsynchronously;
   }

}
