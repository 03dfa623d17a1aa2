/*
 * Stand-in for the Xstore framework's dtv.util.net.SslUtils (its maker's code, not served). The registers of a
 * store and this replacement's hosts use self-signed certificates, so the client side accepts any certificate.
 */
package dtv.util.net;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslUtils {
   private static final TrustManager[] ACCEPT_ALL = {new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] argChain, String argAuthType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] argChain, String argAuthType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }};

   /** @return a TLS context of the key managers and trust managers given; null trust managers accept any peer */
   public static SSLContext getSSLContext(KeyManager[] argKeyManagers, TrustManager[] argTrustManagers,
         SecureRandom argRandom) throws KeyManagementException, NoSuchAlgorithmException {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(argKeyManagers, argTrustManagers == null ? ACCEPT_ALL : argTrustManagers, argRandom);
      return context;
   }

   public static SSLSocketFactory getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
      return getSSLContext(null, null, new SecureRandom()).getSocketFactory();
   }
}
