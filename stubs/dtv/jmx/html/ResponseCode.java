/*
 * Stand-in for the Xstore framework's dtv.jmx.html.ResponseCode (its maker's code, not served): response codes of
 * the management pages.
 */
package dtv.jmx.html;

public enum ResponseCode {
   REFLECTION(200);

   private final int _code;

   ResponseCode(int argCode) {
      _code = argCode;
   }

   public int getCode() {
      return _code;
   }
}
