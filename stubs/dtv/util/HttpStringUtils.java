/*
 * Stand-in for the Xstore framework's dtv.util.HttpStringUtils (its maker's code, not served): form and query
 * string encoding.
 */
package dtv.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpStringUtils {
   public static String encodeQueryParams(Map<String, String> argParams) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : argParams.entrySet()) {
         if (sb.length() > 0) {
            sb.append('&');
         }
         sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
               .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
      }
      return sb.toString();
   }

   public static Map<String, String> decodeQueryParams(String argQuery) {
      Map<String, String> params = new LinkedHashMap<>();
      for (String pair : argQuery.split("&")) {
         if (!pair.isEmpty()) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
         }
      }
      return params;
   }
}
