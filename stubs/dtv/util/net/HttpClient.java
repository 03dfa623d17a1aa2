/*
 * Stand-in for the Xstore framework's dtv.util.net.HttpClient (its maker's code, not served): posts a form to a
 * URL with basic auth and returns the answer's text.
 */
package dtv.util.net;

import dtv.util.HttpStringUtils;
import dtv.util.crypto.EncString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class HttpClient {
   private final URL _url;
   private EncString _userName;
   private EncString _password;

   public HttpClient(URL argUrl) {
      _url = argUrl;
   }

   public void setPassword(EncString argPassword) {
      _password = argPassword;
   }

   public void setUserName(EncString argUserName) {
      _userName = argUserName;
   }

   /** @return the answer's text; an answer other than 2xx throws IOException */
   public String post(Map<String, String> argParams) throws IOException {
      HttpURLConnection conn = open(_url, _userName, _password, 0, 0);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = conn.getOutputStream()) {
         out.write(HttpStringUtils.encodeQueryParams(argParams).getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      if (code / 100 != 2) {
         throw new IOException("HTTP " + code + " from " + _url);
      }
      try (InputStream in = conn.getInputStream()) {
         return IOUtils.toString(in, StandardCharsets.UTF_8);
      }
   }

   /** @return a connection with basic auth and this replacement's TLS settings */
   public static HttpURLConnection open(URL argUrl, EncString argUser, EncString argPassword, int argConnectTimeout,
         int argReadTimeout) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) argUrl.openConnection();
      if (conn instanceof HttpsURLConnection) {
         try {
            ((HttpsURLConnection) conn).setSSLSocketFactory(SslUtils.getSSLSocketFactory());
         }
         catch (java.security.GeneralSecurityException ex) {
            throw new IOException(ex);
         }
         ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
      }
      conn.setConnectTimeout(argConnectTimeout);
      conn.setReadTimeout(argReadTimeout);
      if (argUser != null) {
         EncString credentials = argUser.append(new char[] {':'})
               .append(argPassword == null ? new EncString(new char[0]) : argPassword);
         conn.setRequestProperty("Authorization", "Basic "
               + java.util.Base64.getEncoder().encodeToString(EncString.getBytes(credentials, StandardCharsets.UTF_8)));
      }
      return conn;
   }
}
