/*
 * Tests the lead's HTTPS file server and the requests that pass between the lead and the second
 * register process. Once both processes list each other in their registration data, a file is
 * placed under wwwroot/pkg, and the tests fetch it, list it, upload next to it and are refused.
 * The register's actions go through onRegister on its own IPC port, while the lead's go through
 * call. Folders given to both processes are absolute, because each process resolves relative paths
 * against its own working folder.
 */
package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.run;
import static oracle.retail.xenvironment.RunningXenvironment.read;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static oracle.retail.xenvironment.RunningXenvironment.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;
import dtv.util.net.SslUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.JAXB;

import oracle.retail.xenvironment.atoms.update.NotifiedRegisterData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileServerAndRemoteTest {

   /**
    * Basic credentials for the engine user with the shared test secret; the last two checks in the
    * file-server test expect 401 without this header or with a wrong password.
    */
   private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString(
         ("xenv_engine:" + RunningXenvironment.SECRET).getBytes(StandardCharsets.UTF_8));

   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.startRegister();
      // Waits until the lead keeps register 2 and the register holds a list naming the lead as 1,
      // since the remote requests below need both sides to know each other.
      awaitTrue(() -> read("res/data/registrationdata.xml").contains("<regNum>2</regNum>")
            && read("reg2/res/data/registrationdata.xml").contains("<regNum>1</regNum>"), "not registered");
      new File("wwwroot/pkg").mkdirs();
      Files.writeString(new File("wwwroot/pkg/p1.txt").toPath(), "package one");
   }

   /**
    * Builds an unsent request; nothing reaches the server until a response code, header or stream
    * is asked for, so callers can still set options on the connection.
    */
   private static HttpsURLConnection open(String argMethod, String argPath, String argAuth) throws Exception {
      HttpsURLConnection conn = (HttpsURLConnection) new URL("https://localhost:" + RunningXenvironment.FILE_PORT
            + argPath).openConnection();
      conn.setSSLSocketFactory(SslUtils.getSSLSocketFactory());
      conn.setHostnameVerifier((h, s) -> true);
      conn.setRequestMethod(argMethod);
      if (argAuth != null) {
         conn.setRequestProperty("Authorization", argAuth);
      }
      return conn;
   }

   private static String body(HttpsURLConnection argConn) throws Exception {
      try (InputStream in = argConn.getInputStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /** Runs the action with the settings given as name, value pairs, on the register; answers its state. */
   private static String onRegister(String argAction, String... argParams) {
      // The answer of run is the state name, a space and the message, so the first word is the
      // state, e.g. "SUCCESS Sent request" gives "SUCCESS".
      return run(RunningXenvironment.REGISTER_IPC_PORT, argAction, argParams).split(" ")[0];
   }

   @Test
   void fileServerServesListsStoresAndRefuses() throws Exception {
      HttpsURLConnection get = open("GET", "/pkg/p1.txt", AUTH);
      assertEquals("package one", body(get));
      // The server sends the file's SHA-1 in a header; the skipHash query parameter in the next
      // request leaves it out.
      assertEquals(FileUtils.calculateSHA1(new File("wwwroot/pkg/p1.txt")), get.getHeaderField("X-Xenvironment-SHA1"));
      HttpsURLConnection skip = open("GET", "/pkg/p1.txt?skipHash=true", AUTH);
      body(skip);
      assertNull(skip.getHeaderField("X-Xenvironment-SHA1"));
      // A directory path answers a listing that names each file in a title element.
      assertTrue(body(open("GET", "/pkg/", AUTH)).contains("<title>p1.txt</title>"));
      assertEquals(200, open("HEAD", "/pkg/p1.txt", AUTH).getResponseCode());

      HttpsURLConnection put = open("PUT", "/pkg/up.txt", AUTH);
      put.setDoOutput(true);
      try (OutputStream out = put.getOutputStream()) {
         out.write("uploaded".getBytes(StandardCharsets.UTF_8));
      }
      // A PUT of a new file answers 201 Created and writes the body under wwwroot at the same
      // path.
      assertEquals(201, put.getResponseCode());
      assertEquals("uploaded", read("wwwroot/pkg/up.txt"));

      // Two connections to the same server are built before either is sent; the second is given
      // the first's socket factory and host-name verifier, since the JDK's keep-alive cache reuses
      // a connection only for requests with the same ones.
      HttpsURLConnection missing = open("GET", "/pkg/none.txt", AUTH);
      HttpsURLConnection next = open("GET", "/pkg/p1.txt", AUTH);
      next.setSSLSocketFactory(missing.getSSLSocketFactory());
      next.setHostnameVerifier(missing.getHostnameVerifier());
      // Without this, a reused connection that the server no longer answers would hang the test
      // instead of failing after five seconds.
      next.setReadTimeout(5000);
      assertEquals(404, missing.getResponseCode());
      // Reading the error body to its end lets the JDK hand the connection back for reuse, so the
      // next request checks that the server keeps answering on it after a 404.
      missing.getErrorStream().readAllBytes();
      assertEquals("package one", body(next), "the connection is answered again after a 404");
      // The percent-encoded parent-folder steps would lead out of wwwroot to the working folder's
      // system.properties; the server answers 404 instead of that file.
      assertEquals(404, open("GET", "/pkg/%2e%2e/%2e%2e/system.properties", AUTH).getResponseCode());
      assertEquals(401, open("GET", "/pkg/p1.txt", null).getResponseCode());
      assertEquals(401, open("GET", "/pkg/p1.txt", "Basic " + Base64.getEncoder().encodeToString(
            "xenv_engine:wrong".getBytes(StandardCharsets.UTF_8))).getResponseCode());
   }

   @Test
   void requestsPassBetweenRegisterAndLead() throws Exception {
      String out = new File("out/x7").getAbsolutePath();
      // SendEnvironmentRequest takes the action's settings as one "name=value" string in args,
      // while ForwardRequestToLead below takes them as separate name, value pairs.
      assertEquals("SUCCESS", onRegister("SendEnvironmentRequest", "action", "MakeDirs", "args", "dirs=" + out + "/sent"));
      assertTrue(new File(out + "/sent").isDirectory());

      // With synchronous set, the forward answers after the lead ran MakeDirs, so the folder is
      // checked at once; the next forward omits it and is only launched, so its folder is awaited.
      assertEquals("SUCCESS", onRegister("ForwardRequestToLead", "action", "MakeDirs", "dirs", out + "/fwd",
            "synchronous", "true"));
      assertTrue(new File(out + "/fwd").isDirectory());
      onRegister("ForwardRequestToLead", "action", "MakeDirs", "dirs", out + "/fwdasync");
      awaitTrue(() -> new File(out + "/fwdasync").isDirectory(), "the lead did not run the launched request");

      assertEquals("SUCCESS", onRegister("WriteMarkerOnLead", "marker", "from.register"));
      // The lead runs in the test's working folder, so its marker folder is marker/ here, not
      // reg2/marker.
      awaitTrue(() -> new File("marker/from.register").exists(), "no marker on the lead");

      // The relative "dirs=list" is made by each process in its own folder: register 2 makes
      // reg2/list and include_local makes the lead make list. The hosts that were sent the request
      // are written to the notified file.
      Map<String, String> answer = call("/env", "SendEnvironmentRequestToList", Map.of("action", "MakeDirs", "args",
            "dirs=list", "registers", "2", "include_local", "true", "notified_registers_file", out + "/notified.xml"));
      assertEquals("Sent requests to all registers.", answer.get("methodResponse"));
      assertTrue(new File("reg2/list").isDirectory() && new File("list").isDirectory());
      assertTrue(read(out + "/notified.xml").contains("<notifiedRegisterList>localhost</notifiedRegisterList>"));
      // Reads the same notified file as NotifiedRegisterData, so the XML the action writes can be
      // read back into that type.
      assertTrue(JAXB.unmarshal(new File(out + "/notified.xml"), NotifiedRegisterData.class).getNotifiedRegisterList()
            .contains("localhost"));
   }

   @Test
   void registerFetchesFilesFromTheLead() throws Exception {
      String local = new File("reg2/fetched").getAbsolutePath();
      assertEquals("SUCCESS", onRegister("GetRemoteFile", "remote_register", "localhost", "remote_file_path",
            "/pkg/p1.txt", "local_file_path", local + "/one.txt", "compare_file_hash", "true", "retry_interval", "0"));
      assertEquals("package one", read(local + "/one.txt"));

      // GetFilesFromGroup prefixes each fetched file with the register it came from, so p1.txt
      // from localhost is stored as localhost-p1.txt.
      assertEquals("SUCCESS", onRegister("GetFilesFromGroup", "registers", "localhost", "remote_directory", "/pkg/",
            "local_directory", local + "/group", "retries", "0", "retry_interval", "0", "missing_packages_file",
            local + "/missing.csv"));
      assertEquals("package one", read(local + "/group/localhost-p1.txt"));

      // A register host name that does not resolve makes the fetch end in ERROR.
      assertEquals("ERROR", onRegister("GetRemoteFile", "remote_register", "nosuchregister", "remote_file_path",
            "/pkg/p1.txt", "local_file_path", local + "/none.txt"));
   }

   @Test
   void unreachableRegisterIsAWarningAndHostsFileListsRegisters() throws Exception {
      // Register 8 is registered with the lead at a port nothing listens on, so the request to the
      // list holding 8 cannot reach it and the action answers WARNING rather than failing.
      call("/registration", "register", Map.of("data", RunningXenvironment.serialized(8)));
      Map<String, String> answer = call("/env", "SendEnvironmentRequestToList", Map.of("action", "Noop",
            "registers", "8"));
      assertEquals(ActionState.WARNING.getNumericResult(), answer.get("methodState"));

      // RewriteUftpHostsFile writes the registered hosts to the file, one per line, so the lead's
      // localhost appears as a full line.
      assertEquals(ActionState.SUCCESS.getNumericResult(), call("/env", "RewriteUftpHostsFile",
            Map.of("filename", "uftp/hosts")).get("methodState"));
      assertTrue(read("uftp/hosts").contains("localhost\n"));
   }
}
