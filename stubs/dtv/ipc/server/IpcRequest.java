/*
 * Stand-in for the Xstore framework's dtv.ipc.server.IpcRequest (its maker's code, not served).
 */
package dtv.ipc.server;

import java.util.Map;

public class IpcRequest {
   private final String _method;
   private final Map<String, String> _params;

   public IpcRequest(String argMethod, Map<String, String> argParams) {
      _method = argMethod;
      _params = argParams;
   }

   public String getMethod() {
      return _method;
   }

   public Map<String, String> getParams() {
      return _params;
   }
}
