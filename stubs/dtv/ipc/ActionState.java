/*
 * Stand-in for the Xstore framework's dtv.ipc.ActionState (its maker's code, not served): the states an
 * Xenvironment action passes through, ordered from best to worst after RUN so that compareTo finds the worst.
 */
package dtv.ipc;

import org.apache.logging.log4j.Level;

public enum ActionState {
   NEW, RUN, SUCCESS, BYPASS, WARNING, ERROR;

   /** @return the display name of the state */
   public String getName() {
      return name();
   }

   /** @return the state as the number Xstore reads, its position in this enum */
   public String getNumericResult() {
      return String.valueOf(ordinal());
   }

   /** @return the log level an event of this state is reported at */
   public String getLogLevel() {
      switch (this) {
         case ERROR:
            return Level.ERROR.name();
         case WARNING:
            return Level.WARN.name();
         default:
            return Level.INFO.name();
      }
   }

   /** @return the translation key of the state shown by the UI */
   public String getMessageKey() {
      return "_actionState" + name().charAt(0) + name().substring(1).toLowerCase();
   }
}
