/*
 * Stand-in for the Xstore framework's dtv.ipc.server.IIpcService (its maker's code, not served): a service behind
 * one endpoint of the IPC server.
 */
package dtv.ipc.server;

import java.util.Map;

public interface IIpcService {
   /**
    * @param argRequest the method and parameters that were posted
    * @return the answer, sent back form-encoded
    */
   Map<String, String> invoke(IpcRequest argRequest);
}
