/*
 * Stand-in for the Xstore framework's dtv.util.crypto.DtvEncrypter (its maker's code, not served): encrypts
 * settings with AES under a key derived from the system property dtv.encrypter.NAME.key (default: the name).
 * Encrypted values are written "{AES}" + Base64; any other value is taken as clear text.
 */
package dtv.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DtvEncrypter {
   private static final String PREFIX = "{AES}";
   private static final Map<String, DtvEncrypter> INSTANCES = new ConcurrentHashMap<>();

   private final SecretKeySpec _key;

   private DtvEncrypter(String argName) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(
               System.getProperty("dtv.encrypter." + argName + ".key", argName).getBytes(StandardCharsets.UTF_8));
         _key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
      }
      catch (GeneralSecurityException ex) {
         throw new IllegalStateException(ex);
      }
   }

   public static DtvEncrypter getInstance(String argName) {
      return INSTANCES.computeIfAbsent(argName, DtvEncrypter::new);
   }

   /** @return the stored form of the clear text */
   public String encrypt(String argClear) {
      try {
         Cipher cipher = Cipher.getInstance("AES");
         cipher.init(Cipher.ENCRYPT_MODE, _key);
         return PREFIX + Base64.getEncoder().encodeToString(cipher.doFinal(argClear.getBytes(StandardCharsets.UTF_8)));
      }
      catch (GeneralSecurityException ex) {
         throw new IllegalStateException(ex);
      }
   }

   /** @return the clear text of a stored value, or null for null */
   public EncString decrypt(String argStored) {
      if (argStored == null) {
         return null;
      }
      if (!argStored.startsWith(PREFIX)) {
         return new EncString(argStored.toCharArray());
      }
      try {
         Cipher cipher = Cipher.getInstance("AES");
         cipher.init(Cipher.DECRYPT_MODE, _key);
         byte[] clear = cipher.doFinal(Base64.getDecoder().decode(argStored.substring(PREFIX.length())));
         return new EncString(new String(clear, StandardCharsets.UTF_8).toCharArray());
      }
      catch (GeneralSecurityException ex) {
         throw new IllegalStateException("Unable to decrypt a setting", ex);
      }
   }
}
