/*
 * Stand-in for the Xstore framework's dtv.util.StringUtils (its maker's code, not served).
 */
package dtv.util;

import java.nio.charset.StandardCharsets;

public class StringUtils {
   public static final String NEW_LINE = System.lineSeparator();

   public static void appendLine(StringBuilder argBuilder) {
      argBuilder.append(NEW_LINE);
   }

   public static void appendLine(StringBuilder argBuilder, String argLine) {
      argBuilder.append(argLine).append(NEW_LINE);
   }

   public static String fill(String argText, int argCount) {
      return argText.repeat(argCount);
   }

   public static String getString(byte[] argBytes) {
      return new String(argBytes, StandardCharsets.UTF_8);
   }

   public static boolean isEmpty(String argText) {
      return argText == null || argText.isEmpty();
   }

   /** @return whether the text is a whole number */
   public static boolean isNumber(String argText) {
      return argText != null && argText.matches("-?\\d+");
   }

   /** @return the pieces between the separators, trimmed */
   public static String[] split(String argText, char argSeparator) {
      String[] parts = org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(argText, argSeparator);
      for (int i = 0; i < parts.length; i++) {
         parts[i] = parts[i].trim();
      }
      return parts;
   }
}
