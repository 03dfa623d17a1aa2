/*
 * Checks deployments, downloads, jar updates, the event log and the clock check against HTTPS
 * hosts that serve files from hosts/files/ on HOSTS_PORT. serve places a file there, update builds
 * one manifest entry, and publish writes the getupdates zip that the environment fetches on its
 * own schedule. Tests delete that zip when done, so the next test's deployment is the only one
 * served. Actions are run over IPC with run(action, key, value...). Results are read back from
 * files under the working directory and from the text sent reports.
 */
package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.run;
import static oracle.retail.xenvironment.RunningXenvironment.sent;
import static oracle.retail.xenvironment.RunningXenvironment.read;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.retail.xenvironment.deployment.DeploymentFileStatus;
import oracle.retail.xenvironment.deployment.DeploymentPhase;
import oracle.retail.xenvironment.xcenterlog.XcenterDeploymentLogMessage;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XcenterTest {

   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.start();
   }

   /**
    * The file is served under the same relative path, so a manifest entry can point at it by name
    * below /xadmin/.
    */
   private static File serve(String argPath, String argText) throws Exception {
      File file = new File("hosts/files/" + argPath);
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), argText);
      return file;
   }

   /**
    * The one priority is used for both download and apply, and argHash is the SHA-512 the
    * downloaded file must match.
    */
   private static String update(String argUrl, String argType, String argPriority, String argHash) {
      return "<update><relative-url>" + argUrl + "</relative-url><type>" + argType + "</type><download-priority>"
            + argPriority + "</download-priority><apply-priority>" + argPriority + "</apply-priority><sha512>"
            + argHash + "</sha512></update>";
   }

   /** Publishes a deployment: the getupdates zip of its manifest and config. */
   private static void publish(long argId, String... argUpdates) throws Exception {
      // The zip pairs the manifest, with its deployment id and entries, with a config that points
      // downloads at /xadmin/ on the test host with basic credentials.
      File zip = new File("hosts/files/xcenter/getupdates");
      zip.getParentFile().mkdirs();
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         out.putNextEntry(new ZipEntry("DeploymentManifest.xml"));
         out.write(("<deploymentManifest><deployment-id>" + argId + "</deployment-id><deployment-manifest-version>1"
               + "</deployment-manifest-version><updates>" + String.join("", argUpdates) + "</updates>"
               + "</deploymentManifest>").getBytes(StandardCharsets.UTF_8));
         out.putNextEntry(new ZipEntry("DeploymentConfig.xml"));
         // retries 0 and retry-interval 0 make a failed file give up at once, and the first test
         // finds retries=0 copied into local.properties.
         out.write(("<deploymentConfig><configuration><timeout>20</timeout><retries>0</retries><retry-interval>0"
               + "</retry-interval><download-url>https://localhost:" + RunningXenvironment.HOSTS_PORT + "/xadmin/"
               + "</download-url><download-username>xenv</download-username><download-password>xadmin-secret"
               + "</download-password></configuration></deploymentConfig>").getBytes(StandardCharsets.UTF_8));
      }
   }

   @Test
   void deploymentsAreDownloadedRecordedAndApplied() throws Exception {
      // Three files are served under one deployment. items.dat is IMMEDIATE, so it loads as soon
      // as the manifest is fetched, while env.jar and bad.cfg wait for store close.
      File data = serve("xadmin/100_42!!items.dat", "item1|a\n");
      File env = serve("xadmin/100_42!!env.jar", "jar");
      serve("xadmin/100_42!!bad.cfg", "tampered");
      // bad.cfg is listed with a hash that does not match its content, so its download must be
      // rejected.
      publish(42, update("100_42!!items.dat", "DATA", "IMMEDIATE", FileUtils.calculateSha512(data)),
            update("100_42!!env.jar", "ENVUPD", "STORE_CLOSE", FileUtils.calculateSha512(env)),
            update("100_42!!bad.cfg", "CONFIG", "STORE_CLOSE", "0000"));
      // No call triggers the fetch here: the environment polls for the manifest itself, and the
      // dataloader summary naming the file proves both the fetch and the load.
      awaitTrue(() -> read("dataloader/summary.ini").contains("[100_42!!items.dat]"),
            "the manifest was not fetched on its schedule and its immediate data file loaded");
      // Deleting the zip keeps later tests from fetching deployment 42 again. The store-close
      // files stay recorded in deployments.xml meanwhile.
      new File("hosts/files/xcenter/getupdates").delete();
      assertTrue(read("res/data/deployments.xml").contains("100_42!!env.jar"), "store-close files wait");
      assertTrue(read("cust_config/version1/local.properties").contains("xadmin.deployment.retries=0"));

      // Asking for STORE_CLOSE downloads the waiting files. env.jar lands in deployments/env and
      // raises env.downloaded, while bad.cfg is dropped and its hash error is recorded in
      // deployments.xml.
      assertTrue(run("GetPendingDeployments", "priority", "STORE_CLOSE").startsWith("SUCCESS"));
      assertEquals("jar", read("deployments/env/100_42!!env.jar"));
      assertTrue(new File("marker/env.downloaded").exists());
      assertFalse(new File("deployments/config/100_42!!bad.cfg").exists(), "a file with the wrong hash is dropped");
      assertTrue(read("res/data/deployments.xml").contains("Hash of downloaded file did not match"));

      // The deployment log goes out asynchronously, so the test polls until the manifest, file and
      // apply phases have all been sent.
      awaitTrue(() -> sent("DEPLOYMENT_PHASE=MANIFEST_DOWNLOADED") && sent("RELATIVE_FILE_PATH=100_42!!env.jar")
            && sent("DEPLOYMENT_PHASE=FILE_APPLIED, DETAILS=100_42!!items.dat applied successfully."),
            "the deployment log did not reach Xcenter");
   }

   @Test
   void oldPendingDeploymentsExpire() throws Exception {
      serve("xadmin/200_43!!late.cfg", "late");
      publish(43, update("200_43!!late.cfg", "CONFIG", "STORE_CLOSE", "0000"));
      // With retry_expiration 2592000 the failing late.cfg stays pending, 30 days by the
      // assertion's message, so a forced download keeps it. At 0 the next forced download expires
      // it, drops it from deployments.xml and reports it with FILE_STATUS=ERROR.
      run("ConfigUpdateNoForward", "xadmin.deployment.retry_expiration", "2592000");
      try {
         assertTrue(run("ForceDownloadDeploymentFile").startsWith("SUCCESS"));
         assertTrue(read("res/data/deployments.xml").contains("200_43!!late.cfg"), "kept for 30 days");
         run("ConfigUpdateNoForward", "xadmin.deployment.retry_expiration", "0");
         assertTrue(run("ForceDownloadDeploymentFile").startsWith("SUCCESS"));
         assertFalse(read("res/data/deployments.xml").contains("200_43!!late.cfg"));
         awaitTrue(() -> sent("FILE_STATUS=ERROR, ORG_ID=1, RELATIVE_FILE_PATH=200_43!!late.cfg"),
               "the expiry was not reported");
      }
      finally {
         // The zip removal and the non-zero expiration run in finally, so other tests neither see
         // deployment 43 nor inherit immediate expiry when an assertion fails.
         new File("hosts/files/xcenter/getupdates").delete();
         run("ConfigUpdateNoForward", "xadmin.deployment.retry_expiration", "604800");
      }
   }

   @Test
   void downloadsAreProcessedArchivedAndApplied() throws Exception {
      // dl/work already holds a partly processed load.mnt before ProcessDownloads runs.
      // dataloader_cmd appends dl/work/load.mnt to dl/loaded.txt, so the text of loaded.txt shows
      // what was loaded and in which order.
      Files.createDirectories(new File("dl/in").toPath());
      Files.writeString(new File("dl/in/prices.mnt").toPath(), "prices");
      Files.createDirectories(new File("dl/work").toPath());
      Files.writeString(new File("dl/work/load.mnt").toPath(), "partial ");
      assertTrue(run("ProcessDownloads", "download_directory", "dl/in", "download_file_pattern", ".*\\.mnt",
            "processing_directory", "dl/work", "file_hardcoded_in_downloader", "load.mnt", "archive_directory",
            "dl/archive", "dataloader_cmd", "cat dl/work/load.mnt >> dl/loaded.txt").startsWith("SUCCESS"));
      assertEquals("partial prices", read("dl/loaded.txt"), "a partly processed file is loaded first");
      // A processed download is moved into the archive directory, not copied, so dl/in is left
      // empty of it.
      assertTrue(new File("dl/archive/prices.mnt").exists() && !new File("dl/in/prices.mnt").exists());

      Files.createDirectories(new File("xstoreroot").toPath());
      Files.createDirectories(new File("configjars").toPath());
      File updates = new File("xadminupd");
      updates.mkdirs();
      // The update zip holds a config/ entry and an xstore/ entry. The reads below show each
      // landing, without its folder prefix, in configurationjardirs and xstoredir respectively.
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(updates, "1_44!!upd.zip")))) {
         out.putNextEntry(new ZipEntry("config/settings.jar"));
         out.write("cfg".getBytes(StandardCharsets.UTF_8));
         out.putNextEntry(new ZipEntry("xstore/app.txt"));
         out.write("app".getBytes(StandardCharsets.UTF_8));
      }
      // Every directory is passed relative to the working directory. The apply is also reported
      // through the deployment log under the zip's name.
      assertTrue(run("ApplyXadminUpdates", "updatedir", "xadminupd", "configurationjardirs", "configjars",
            "version_file_dirs", "versions", "datafiledir", "dataloader", "dataloaderatomname", "Noop", "xstoredir",
            "xstoreroot").startsWith("SUCCESS"));
      assertEquals("cfg", read("configjars/settings.jar"));
      assertEquals("app", read("xstoreroot/app.txt"));
      awaitTrue(() -> sent("RELATIVE_FILE_PATH=1_44!!upd.zip"), "the apply was not reported");

      Files.createDirectories(new File("wwwroot/out").toPath());
      Files.writeString(new File("wwwroot/out/sent.dat").toPath(), "x");
      // file_to_archive is relative to wwwroot, and the file moves into an archive/ folder beside
      // it.
      assertTrue(run("ArchiveDownloadedFile", "file_to_archive", "out/sent.dat").startsWith("SUCCESS"));
      assertTrue(new File("wwwroot/out/archive/sent.dat").exists());
   }

   @Test
   void jarUpdatesRunOnlyWithAValidSignature() throws Exception {
      File dir = new File("jarupd");
      dir.mkdirs();
      File jar = new File(dir, "1_45!!installer.jar");
      // The manifest names JarUpdateMain as main class, and its compiled class is copied from the
      // test classpath, so the jar can run on its own with -jar.
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JarUpdateMain.class.getName());
      String classFile = JarUpdateMain.class.getName().replace('.', '/') + ".class";
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
         out.putNextEntry(new JarEntry(classFile));
         out.write(JarUpdateMain.class.getClassLoader().getResourceAsStream(classFile).readAllBytes());
      }
      // The .sig file beside the jar holds its signature. Text that is no signature makes
      // ApplyJarUpdates warn and leave the jar where it is.
      Files.write(new File(dir, jar.getName() + ".sig").toPath(), "not a signature".getBytes(StandardCharsets.UTF_8));
      // The settings run the jar with the same java as the tests, accept only exit code 0, and
      // check the signature against res/ssl/.keystore.
      String[] settings = {"updatedir", "jarupd", "filter", ".*\\.jar", "cwd", "jarwork", "faileddir", "jarfailed",
            "java", System.getProperty("java.home") + "/bin/java", "javaparams", "-jar", "updateparams", "0",
            "acceptable-return-codes", "0", "truststore", "res/ssl/.keystore", "truststore_password", "changeit",
            "log_to_lead", "false"};
      assertTrue(run("ApplyJarUpdates", settings).startsWith("WARNING Digital signature validation failed"));
      assertTrue(jar.exists(), "an unsigned jar is not run");

      // This is a real signature: SHA256withRSA over the whole jar, with the xenvironment key
      // taken from the same keystore that serves as truststore. Validation then passes and the
      // applied jar is removed from jarupd.
      KeyStore ks = KeyStore.getInstance("JKS");
      try (FileInputStream in = new FileInputStream("res/ssl/.keystore")) {
         ks.load(in, "changeit".toCharArray());
      }
      Signature signer = Signature.getInstance("SHA256withRSA");
      signer.initSign((PrivateKey) ks.getKey("xenvironment", "changeit".toCharArray()));
      signer.update(Files.readAllBytes(jar.toPath()));
      Files.write(new File(dir, jar.getName() + ".sig").toPath(), signer.sign());
      assertEquals("SUCCESS JAR Update Process Complete. 1 update applied", run("ApplyJarUpdates", settings));
      assertFalse(jar.exists());
   }

   @Test
   void eventLogIsKeptWithoutXcenterAndSentWithIt() throws Exception {
      String root = "https://localhost:" + RunningXenvironment.HOSTS_PORT + "/xcenter/";
      // An empty root URL means no server is configured. The Fail action's event log message must
      // then be kept as a file in res/data and must not be sent.
      run("ConfigUpdateNoForward", "xcenter.servlet.rooturl", "");
      try {
         // A filter that matches no file makes Fail log a line naming it, so kept-for-xcenter can
         // be searched for in the sent text.
         run("Fail", "filter", "kept-for-xcenter");
         // The pause gives the logger time to act, so the check that nothing went out means
         // something.
         Thread.sleep(3000);
         File[] kept = new File("res/data").listFiles((d, n) -> n.startsWith("XcenterEventLogMessage"));
         assertTrue(kept.length > 0 && !sent("kept-for-xcenter"), "kept while no Xcenter is configured");
      }
      finally {
         // Restoring the root URL in finally lets the kept message go out, after which its file is
         // removed from res/data.
         run("ConfigUpdateNoForward", "xcenter.servlet.rooturl", root);
      }
      awaitTrue(() -> sent("LOG_MESSAGE=No files found matching kept-for-xcenter"), "not sent once configured");
      awaitTrue(() -> new File("res/data").listFiles((d, n) -> n.startsWith("XcenterEventLogMessage")).length == 0,
            "sent messages are removed");

      // Port 1 gives a server that is configured but cannot be reached, so a deployment log
      // message persisted now stays on disk until the root is restored.
      run("ConfigUpdateNoForward", "xcenter.servlet.rooturl", "https://localhost:1/xcenter/");
      try {
         new XcenterEventLogger().persistDeploymentLogMessage(new XcenterDeploymentLogMessage(1, 46, 1,
               System.currentTimeMillis(), DeploymentPhase.FILE_APPLIED, "kept.cfg", DeploymentFileStatus.SUCCESS, ""));
         Thread.sleep(5000);
         assertTrue(new File("res/data").listFiles((d, n) -> n.startsWith("XcenterDeploymentLogMessage")).length > 0,
               "a deployment log message is kept while Xcenter cannot be reached");
      }
      finally {
         run("ConfigUpdateNoForward", "xcenter.servlet.rooturl", root);
      }
      // Once the root is reachable again, the kept deployment message is sent, identified by its
      // file path.
      awaitTrue(() -> sent("RELATIVE_FILE_PATH=kept.cfg"), "the kept deployment log message was not sent");
   }

   @Test
   void systemDateTimeIsComparedWithXcenter() throws Exception {
      // The check compares the local clock with the time served at xcenter/datetime, allowing a
      // difference of 5 minutes.
      String[] check = {"xcenter_url", "https://localhost:" + RunningXenvironment.HOSTS_PORT + "/xcenter/datetime",
            "acceptable_delta", "5", "acceptable_delta_unit", "minute"};
      assertTrue(run("CheckSystemDateTime", check).startsWith("SUCCESS"));
      // Serving a fixed time far in the past forces the out-of-sync error.
      File fixed = serve("xcenter/datetime", "2001-01-01T00:00:00+00:00");
      assertEquals("ERROR Local system date is out of sync.", run("CheckSystemDateTime", check));
      fixed.delete();
      // check[1] is the URL value. With the server unreachable the check falls back to the build
      // date and still succeeds.
      check[1] = "https://localhost:1/xcenter/datetime";
      assertTrue(run("CheckSystemDateTime", check).startsWith("SUCCESS"), "Xcenter unreachable: the build date");
      // check[5] is the unit value, and a unit the check does not know is reported as invalid.
      check[5] = "fortnight";
      assertTrue(run("CheckSystemDateTime", check).contains("invalid time unit"));
   }
}
