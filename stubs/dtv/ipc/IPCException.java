/*
 * Stand-in for the Xstore framework's dtv.ipc.IPCException (its maker's code, not served): an IPC call failed.
 */
package dtv.ipc;

public class IPCException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public IPCException(String argMessage) {
      super(argMessage);
   }

   public IPCException(String argMessage, Throwable argCause) {
      super(argMessage, argCause);
   }
}
