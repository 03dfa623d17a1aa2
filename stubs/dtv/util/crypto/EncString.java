/*
 * Stand-in for the Xstore framework's dtv.util.crypto.EncString (its maker's code, not served): a secret kept as
 * characters rather than as a String.
 */
package dtv.util.crypto;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class EncString {
   private final char[] _chars;

   public EncString(char[] argChars) {
      _chars = argChars.clone();
   }

   public static byte[] getBytes(EncString argValue, Charset argCharset) {
      java.nio.ByteBuffer buf = argCharset.encode(CharBuffer.wrap(argValue._chars));
      return Arrays.copyOf(buf.array(), buf.limit());
   }

   /** @return the secret in clear, or null for no secret */
   public static String getSensitiveData(EncString argValue) {
      return argValue == null ? null : new String(argValue._chars);
   }

   public EncString append(char[] argChars) {
      char[] joined = Arrays.copyOf(_chars, _chars.length + argChars.length);
      System.arraycopy(argChars, 0, joined, _chars.length, argChars.length);
      return new EncString(joined);
   }

   public EncString append(EncString argOther) {
      return append(argOther._chars);
   }

   @Override
   public boolean equals(Object argOther) {
      return argOther instanceof EncString && Arrays.equals(_chars, ((EncString) argOther)._chars);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(_chars);
   }

   @Override
   public String toString() {
      return "********";
   }
}
