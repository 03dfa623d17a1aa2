/*
 * Stand-in for the Xstore framework's dtv.util.config.ConfigException (its maker's code, not served): a setting is
 * missing or wrong.
 */
package dtv.util.config;

public class ConfigException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConfigException(String argMessage) {
      super(argMessage);
   }

   public ConfigException(String argMessage, Throwable argCause) {
      super(argMessage, argCause);
   }
}
