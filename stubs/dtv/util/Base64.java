/*
 * Stand-in for the Xstore framework's dtv.util.Base64 (its maker's code, not served), on java.util.Base64.
 */
package dtv.util;

public class Base64 {
   public static String byteArrayToBase64(byte[] argBytes) {
      return java.util.Base64.getEncoder().encodeToString(argBytes);
   }

   public static byte[] base64ToByteArray(String argBase64) {
      return java.util.Base64.getDecoder().decode(argBase64.trim());
   }
}
