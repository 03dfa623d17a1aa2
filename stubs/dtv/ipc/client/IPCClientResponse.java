/*
 * Stand-in for the Xstore framework's dtv.ipc.client.IPCClientResponse (its maker's code, not served): the
 * form-encoded answer of an IPC endpoint.
 */
package dtv.ipc.client;

import java.util.Map;

public class IPCClientResponse {
   private final Map<String, String> _paramMap;

   public IPCClientResponse(Map<String, String> argParamMap) {
      _paramMap = argParamMap;
   }

   /** @return the parameters of the answer */
   public Map<String, String> getParamMap() {
      return _paramMap;
   }

   /** @return the response code the endpoint reported, or null when it reported none */
   public String getResponseCode() {
      return _paramMap.get("responseCode");
   }
}
