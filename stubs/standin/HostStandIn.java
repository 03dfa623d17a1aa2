/*
 * Stand-in for the host programs Xenvironment talks to: Xstore (the POS), the Xenvironment UI, the Xstore Data
 * Server and Xcenter / Xadmin. None of them is rebuilt: this is one HTTPS server that takes every path, prints and
 * records in FOLDER/received.log what it was sent, serves the files under FOLDER/files, and answers a POST to PATH
 * with the form in FOLDER/answers/PATH when there is one (e.g. answers/trainingModeStatus holding
 * isTrainingMode=true), else with an empty form; the Data Server's /dataserver answers success and the method it
 * was sent. A GET of a file that is missing, asking Xcenter's system date-time (CLIENT_DATETIME), answers the time now.
 *   java standin.HostStandIn [PORT [FOLDER]]     (keystore FOLDER/standin.keystore, password changeit)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dtv.util.HttpStringUtils;
import dtv.util.net.SslUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.io.IOUtils;

public class HostStandIn {
   private final File _folder;

   public HostStandIn(File argFolder) {
      _folder = argFolder;
   }

   public static void main(String[] argArgs) throws Exception {
      int port = argArgs.length > 0 ? Integer.parseInt(argArgs[0]) : 19450;
      File folder = new File(argArgs.length > 1 ? argArgs[1] : ".");
      new HostStandIn(folder).start(port);
      System.out.println("Host stand-in (Xstore, UI, Data Server, Xcenter) listening on port " + port);
   }

   /** Starts answering on the port. */
   public void start(int argPort) throws Exception {
      char[] pwd = "changeit".toCharArray();
      KeyStore ks = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(new File(_folder, "standin.keystore"))) {
         ks.load(in, pwd);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(ks, pwd);
      HttpsServer server = HttpsServer.create(new InetSocketAddress(argPort), 50);
      server.setHttpsConfigurator(new HttpsConfigurator(SslUtils.getSSLContext(kmf.getKeyManagers(), null,
            new SecureRandom())));
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/", this::handle);
      server.start();
   }

   private void handle(HttpExchange argExchange) throws IOException {
      String path = argExchange.getRequestURI().getPath();
      String query = argExchange.getRequestURI().getRawQuery();
      Map<String, String> params = new TreeMap<>(HttpStringUtils.decodeQueryParams(query == null ? "" : query));
      try (InputStream in = argExchange.getRequestBody()) {
         params.putAll(HttpStringUtils.decodeQueryParams(IOUtils.toString(in, StandardCharsets.UTF_8)));
      }
      record(argExchange.getRequestMethod() + ' ' + path + ' ' + params);
      byte[] answer;
      int code = HttpURLConnection.HTTP_OK;
      File answerFile = new File(new File(_folder, "answers"), path);
      if ("POST".equals(argExchange.getRequestMethod()) && answerFile.isFile()) {
         answer = Files.readString(answerFile.toPath()).trim().getBytes(StandardCharsets.UTF_8);
      }
      else if ("POST".equals(argExchange.getRequestMethod())) {
         answer = (path.equals("/dataserver") ? "successful=true&processingTime=0&responseText="
               + params.getOrDefault("methodName", "") : "").getBytes(StandardCharsets.UTF_8);
      }
      else {
         File file = new File(new File(_folder, "files"), path);
         answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
         code = file.isFile() ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;
         if (!file.isFile() && params.containsKey("CLIENT_DATETIME")) {
            answer = OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))
                  .getBytes(StandardCharsets.UTF_8);
            code = HttpURLConnection.HTTP_OK;
         }
      }
      argExchange.sendResponseHeaders(code, "HEAD".equals(argExchange.getRequestMethod()) ? -1 : answer.length);
      try (OutputStream out = argExchange.getResponseBody()) {
         out.write(answer);
      }
   }

   private synchronized void record(String argLine) throws IOException {
      String line = LocalDateTime.now() + " " + argLine + System.lineSeparator();
      System.out.print(line);
      Files.writeString(new File(_folder, "received.log").toPath(), line, StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
   }
}
