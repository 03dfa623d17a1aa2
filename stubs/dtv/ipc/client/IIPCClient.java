/*
 * Stand-in for the Xstore framework's dtv.ipc.client.IIPCClient (its maker's code, not served).
 */
package dtv.ipc.client;

import java.util.Map;

public interface IIPCClient {
   void setHostString(String argUrl);

   void setMethod(String argMethod);

   void setParameterMap(Map<String, String> argParams);

   void setLogFullExceptions(boolean argLogFullExceptions);

   /** @return the answer of the endpoint; throws dtv.ipc.IPCException when the call fails */
   IPCClientResponse call();
}
