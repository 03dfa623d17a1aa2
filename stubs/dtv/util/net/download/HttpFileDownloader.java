/*
 * Stand-in for the Xstore framework's dtv.util.net.download.HttpFileDownloader (its maker's code, not served):
 * downloads over HTTP(S) with basic auth and retries (a 404 raises FileNotFoundException at once); with the hash
 * check on, the file must match the SHA-1 that the server sent in the X-Xenvironment-SHA1 header.
 */
package dtv.util.net.download;

import dtv.util.FileUtils;
import dtv.util.HttpStringUtils;
import dtv.util.crypto.EncString;
import dtv.util.net.HttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpFileDownloader {
   /** The header that carries the SHA-1 of a served file. */
   public static final String HASH_HEADER = "X-Xenvironment-SHA1";

   private static final Logger _logger = LogManager.getLogger(HttpFileDownloader.class);

   private EncString _userName;
   private EncString _password;
   private int _numberOfRetries;
   private long _intervalBetweenRetriesInMillis;
   private boolean _hash;
   private int _connectTimeout = 30000;
   private int _readTimeout = 60000;

   public void downloadFile(URL argUrl, File argFile) throws IOException {
      retry(argUrl, () -> {
         HttpURLConnection conn = connect(argUrl);
         File parent = argFile.getAbsoluteFile().getParentFile();
         Files.createDirectories(parent.toPath());
         try (InputStream in = conn.getInputStream()) {
            Files.copy(in, argFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
         String expected = conn.getHeaderField(HASH_HEADER);
         if (_hash && expected != null && !expected.equalsIgnoreCase(FileUtils.calculateSHA1(argFile))) {
            argFile.delete();
            throw new IOException("SHA-1 of " + argUrl + " does not match");
         }
         return null;
      });
   }

   public byte[] downloadFileToByteArray(URL argUrl) throws IOException {
      return retry(argUrl, () -> {
         try (InputStream in = connect(argUrl).getInputStream()) {
            return IOUtils.toByteArray(in);
         }
      });
   }

   /** Downloads with the parameters as the query string. */
   public byte[] downloadFileToByteArray(URL argUrl, Map<String, String> argParams) throws IOException {
      return downloadFileToByteArray(new URL(argUrl + (argUrl.getQuery() == null ? "?" : "&")
            + HttpStringUtils.encodeQueryParams(argParams)));
   }

   public void setConnectTimeout(int argMillis) {
      _connectTimeout = argMillis;
   }

   public void setHash(boolean argHash) {
      _hash = argHash;
   }

   public void setIntervalBetweenRetriesInMillis(long argMillis) {
      _intervalBetweenRetriesInMillis = argMillis;
   }

   public void setNumberOfRetries(int argRetries) {
      _numberOfRetries = argRetries;
   }

   public void setPassword(EncString argPassword) {
      _password = argPassword;
   }

   public void setReadTimeout(int argMillis) {
      _readTimeout = argMillis;
   }

   public void setUserName(EncString argUserName) {
      _userName = argUserName;
   }

   public void setUserName(String argUserName) {
      _userName = new EncString(argUserName.toCharArray());
   }

   private HttpURLConnection connect(URL argUrl) throws IOException {
      HttpURLConnection conn = HttpClient.open(argUrl, _userName, _password, _connectTimeout, _readTimeout);
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_NOT_FOUND) {
         throw new FileNotFoundException("HTTP 404 from " + argUrl);
      }
      if (code != HttpURLConnection.HTTP_OK) {
         throw new IOException("HTTP " + code + " from " + argUrl);
      }
      return conn;
   }

   private <T> T retry(URL argUrl, Attempt<T> argAttempt) throws IOException {
      for (int attempt = 0;; attempt++) {
         try {
            return argAttempt.run();
         }
         catch (FileNotFoundException ex) {
            throw ex; // a 404 is not retried
         }
         catch (IOException ex) {
            if (attempt >= _numberOfRetries) {
               throw ex;
            }
            _logger.warn("Download of " + argUrl + " failed (" + ex.getMessage() + "), retrying");
            try {
               Thread.sleep(_intervalBetweenRetriesInMillis);
            }
            catch (InterruptedException ie) {
               Thread.currentThread().interrupt();
               throw ex;
            }
         }
      }
   }

   private interface Attempt<T> {
      T run() throws IOException;
   }
}
