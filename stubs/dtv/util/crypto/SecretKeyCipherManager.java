/*
 * Stand-in for the Xstore framework's dtv.util.crypto.SecretKeyCipherManager (its maker's code, not served): knows
 * the client code, the user name every IPC caller authenticates with (system property dtv.ipc.clientcode).
 */
package dtv.util.crypto;

public class SecretKeyCipherManager {
   private static final SecretKeyCipherManager INSTANCE = new SecretKeyCipherManager();

   public static SecretKeyCipherManager getInstance() {
      return INSTANCE;
   }

   public String getClientCode() {
      return System.getProperty("dtv.ipc.clientcode", "xenv_engine");
   }
}
