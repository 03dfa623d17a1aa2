/*
 * Stand-in for the Xstore framework's dtv.util.signature.SignatureValidator (its maker's code, not served): a file
 * is valid when FILE.sig holds a SHA256withRSA signature of it by a certificate of the truststore (JKS or PKCS12).
 */
package dtv.util.signature;

import dtv.util.crypto.EncString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Collections;

public class SignatureValidator {
   private final String _truststore;
   private final EncString _password;

   public SignatureValidator(String argTruststore, EncString argPassword) {
      _truststore = argTruststore;
      _password = argPassword;
   }

   /**
    * @param argFile the signed file
    * @return whether a certificate of the truststore signed it
    * @throws FileNotFoundException when the file or its .sig is missing
    * @throws Exception when the truststore cannot be read
    */
   public boolean validateSignature(File argFile) throws Exception {
      File sig = new File(argFile.getPath() + ".sig");
      if (!argFile.isFile() || !sig.isFile()) {
         throw new FileNotFoundException((argFile.isFile() ? sig : argFile).getPath());
      }
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = Files.newInputStream(new File(_truststore).toPath())) {
         String pwd = EncString.getSensitiveData(_password);
         ks.load(in, pwd == null ? null : pwd.toCharArray());
      }
      byte[] data = Files.readAllBytes(argFile.toPath());
      byte[] signature = Files.readAllBytes(sig.toPath());
      for (String alias : Collections.list(ks.aliases())) {
         Certificate cert = ks.getCertificate(alias);
         if (cert != null) {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(cert);
            verifier.update(data);
            if (verifier.verify(signature)) {
               return true;
            }
         }
      }
      return false;
   }
}
