/*
 * Stand-in for the Xstore framework's IPC server dtv.ipc.server.Server (its maker's code, not served), on the
 * JDK's HttpsServer. Each endpoint of the map it is given takes a POST whose form-encoded body holds the method
 * under "methodName" (also left among the parameters) and the parameters, checks basic auth (client code : IPC secret), and answers the service's map
 * form-encoded.
 */
package dtv.ipc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dtv.ipc.client.Client;
import dtv.util.HttpStringUtils;
import dtv.util.crypto.DtvEncrypter;
import dtv.util.crypto.EncString;
import dtv.util.crypto.SecretKeyCipherManager;
import dtv.util.net.SslUtils;
import dtv.util.password.BasicAuthCredentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Server {
   private static final Logger _logger = LogManager.getLogger(Server.class);

   private int _port;
   private String _keyStore;
   private String _keyAlias;
   private String _keyStorePassword;
   private boolean _xenvironmentLead;
   private Map<String, IIpcService> _services = new HashMap<>();
   private IIpcSecretHolder _secretHolder;
   private HttpsServer _httpsServer;

   public void setKeyAlias(String argKeyAlias) {
      _keyAlias = argKeyAlias;
   }

   public void setKeyStore(String argKeyStore) {
      _keyStore = argKeyStore;
   }

   /** @param argKeyStorePassword the keystore password as stored in the settings (encrypted or plain) */
   public void setKeyStorePassword(String argKeyStorePassword) {
      _keyStorePassword = argKeyStorePassword;
   }

   public void setPort(int argPort) {
      _port = argPort;
   }

   /** @param argSecretHolder checks the password of each request */
   public void setSecretHolder(IIpcSecretHolder argSecretHolder) {
      _secretHolder = argSecretHolder;
   }

   /** @param argServices the service answering each endpoint, by endpoint path */
   public void setServices(Map<String, IIpcService> argServices) {
      _services = argServices;
   }

   public void setXenvironmentLead(boolean argLead) {
      _xenvironmentLead = argLead;
   }

   /** Starts listening; failures are logged. */
   public void startServer() {
      try {
         char[] pwd = EncString.getSensitiveData(DtvEncrypter.getInstance("config").decrypt(_keyStorePassword))
               .toCharArray();
         KeyStore ks = KeyStore.getInstance("JKS");
         try (InputStream in = new FileInputStream(_keyStore)) {
            ks.load(in, pwd);
         }
         KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
         kmf.init(ks, pwd);
         _httpsServer = HttpsServer.create(new InetSocketAddress(_port), 50);
         _httpsServer.setHttpsConfigurator(new HttpsConfigurator(
               SslUtils.getSSLContext(kmf.getKeyManagers(), null, new SecureRandom())));
         _httpsServer.setExecutor(Executors.newCachedThreadPool());
         for (Map.Entry<String, IIpcService> entry : _services.entrySet()) {
            IIpcService service = entry.getValue();
            _httpsServer.createContext(entry.getKey(), exchange -> handle(exchange, service));
         }
         _httpsServer.start();
         _logger.info("IPC server listening on port " + _port + " (key " + _keyAlias + ", lead " + _xenvironmentLead
               + ") with endpoints " + _services.keySet());
      }
      catch (Exception ex) {
         _logger.error("Unable to start the IPC server on port " + _port, ex);
      }
   }

   private void handle(HttpExchange argExchange, IIpcService argService) throws IOException {
      try {
         if (!isAuthorized(argExchange.getRequestHeaders().getFirst("Authorization"))) {
            _logger.warn("Unauthorized IPC request to " + argExchange.getRequestURI() + " from "
                  + argExchange.getRemoteAddress());
            argExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Xenvironment\"");
            send(argExchange, HttpURLConnection.HTTP_UNAUTHORIZED, "error=unauthorized");
            return;
         }
         Map<String, String> params;
         try (InputStream in = argExchange.getRequestBody()) {
            params = HttpStringUtils.decodeQueryParams(IOUtils.toString(in, StandardCharsets.UTF_8));
         }
         String method = params.get(Client.METHOD_FIELD);
         Map<String, String> answer = argService.invoke(new IpcRequest(method, params));
         send(argExchange, HttpURLConnection.HTTP_OK,
               HttpStringUtils.encodeQueryParams(answer == null ? new HashMap<>() : answer));
      }
      catch (RuntimeException ex) {
         _logger.error("IPC request to " + argExchange.getRequestURI() + " failed", ex);
         send(argExchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "error=" + ex);
      }
   }

   private boolean isAuthorized(String argHeader) {
      if (argHeader == null || !argHeader.startsWith("Basic ")) {
         return false;
      }
      BasicAuthCredentials cred = new BasicAuthCredentials(argHeader.substring("Basic ".length()));
      return SecretKeyCipherManager.getInstance().getClientCode().equals(cred.getUsername())
            && _secretHolder.validatePassword(cred.getPassword());
   }

   private static void send(HttpExchange argExchange, int argCode, String argBody) throws IOException {
      byte[] bytes = argBody.getBytes(StandardCharsets.UTF_8);
      argExchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
      argExchange.sendResponseHeaders(argCode, bytes.length);
      try (OutputStream out = argExchange.getResponseBody()) {
         out.write(bytes);
      }
   }
}
