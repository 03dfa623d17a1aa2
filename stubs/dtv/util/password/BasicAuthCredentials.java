/*
 * Stand-in for the Xstore framework's dtv.util.password.BasicAuthCredentials (its maker's code, not served): the
 * user and password of a Base64 "user:password" basic auth value.
 */
package dtv.util.password;

import dtv.util.crypto.EncString;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthCredentials {
   private final String _username;
   private final EncString _password;

   public BasicAuthCredentials(String argEncoded) {
      String decoded = new String(Base64.getDecoder().decode(argEncoded.trim()), StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      _username = colon < 0 ? decoded : decoded.substring(0, colon);
      _password = new EncString((colon < 0 ? "" : decoded.substring(colon + 1)).toCharArray());
   }

   public String getUsername() {
      return _username;
   }

   public EncString getPassword() {
      return _password;
   }
}
