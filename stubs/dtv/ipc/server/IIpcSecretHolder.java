/*
 * Stand-in for the Xstore framework's dtv.ipc.server.IIpcSecretHolder (its maker's code, not served): holds the
 * IPC secret that clients send as their basic auth password.
 */
package dtv.ipc.server;

import dtv.util.crypto.EncString;

public interface IIpcSecretHolder {
   /** @return the secret to send */
   EncString currentPassword();

   /**
    * @param argPassword a password a client sent
    * @return whether it is the secret
    */
   boolean validatePassword(EncString argPassword);
}
