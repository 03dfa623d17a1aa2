package oracle.retail.xenvironment;

import dtv.ipc.client.Client;
import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.Base64;
import dtv.util.crypto.EncString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import oracle.retail.xenvironment.registration.SystemInformation;

import org.apache.commons.io.FileUtils;

import standin.HostStandIn;

/**
 * Starts the real program once per test run, as xenv.sh does, in the tests' working folder (target/test-work) with
 * the settings below, and calls its IPC endpoints.
 */
public final class RunningXenvironment {
   /**
    * The lead's ports. The register from startRegister takes REGISTER_IPC_PORT and file port 29544
    * instead, so both can listen on this machine at once.
    */
   public static final int IPC_PORT = 29443;
   public static final int FILE_PORT = 29444;
   public static final String SECRET = "test-secret";
   public static final int HOSTS_PORT = 29450;
   public static final int REGISTER_IPC_PORT = 29543;

   /**
    * Read once, at class load. A missing test-work.properties resource makes readAllBytes throw on
    * null and fails class initialization.
    */
   private static final String SETTINGS = settings();

   /**
    * Both fields live for the whole JVM, so every test class shares one lead and at most one
    * register.
    */
   private static boolean _started;
   private static Process _register;

   private RunningXenvironment() {
   }

   /** Starts the program when it is not running yet. */
   public static synchronized void start() throws Exception {
      if (_started) {
         return;
      }
      // Empties the process's working folder, which must be target/test-work. It runs only on the
      // first start in a JVM, so files left by earlier tests in the run stay.
      FileUtils.cleanDirectory(new File(".").getCanonicalFile());
      prepareFolder(new File("."), SETTINGS);
      new File("hosts").mkdirs();
      keytool(new File("hosts/standin.keystore"));
      new HostStandIn(new File("hosts")).start(HOSTS_PORT);
      Xenvironment.main(new String[0]);
      // The lead counts as up once its file port accepts a connection. _started is set only after
      // that, so a start that timed out is tried again from the clean step by the next caller.
      awaitTrue(() -> listening(FILE_PORT), "Xenvironment did not start");
      _started = true;
   }

   /**
    * @return the answer of the endpoint to the method and parameters
    */
   public static Map<String, String> call(String argEndpoint, String argMethod, Map<String, String> argParams) {
      return call(IPC_PORT, argEndpoint, argMethod, argParams);
   }

   /**
    * @return the answer of the endpoint on the port to the method and parameters
    */
   public static Map<String, String> call(int argPort, String argEndpoint, String argMethod,
         Map<String, String> argParams) {
      Client client = new Client();
      // The client presents SECRET on every call; validatePassword always answers false.
      client.setSecretHolder(new IIpcSecretHolder() {
         @Override
         public EncString currentPassword() {
            return new EncString(SECRET.toCharArray());
         }

         @Override
         public boolean validatePassword(EncString argPassword) {
            return false;
         }
      });
      client.setHostString("https://localhost:" + argPort + argEndpoint);
      client.setMethod(argMethod);
      client.setParameterMap(argParams);
      return client.call().getParamMap();
   }

   /** Starts a second Xenvironment, a non-lead register, in its own process and folder (reg2/). */
   public static synchronized void startRegister() throws Exception {
      start();
      if (_register != null) {
         return;
      }
      File folder = new File("reg2");
      // SETTINGS ends with a newline, so these lines start on their own line; the trailing "" adds
      // a final newline.
      prepareFolder(folder, SETTINGS + String.join("\n", "environment.role=nonlead", "environment.regnum=2",
            "environment.ipc.port=" + REGISTER_IPC_PORT, "environment.fileserver.port=29544",
            "registration.hostname=" + InetAddress.getLocalHost().getHostName(), ""));
      // A separate JVM on the same classpath, working in reg2/, so its relative paths resolve
      // there.
      _register = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), Xenvironment.class.getName()).directory(folder)
            .redirectErrorStream(true).redirectOutput(new File(folder, "console.log")).start();
      // Nothing else stops the register, so it is destroyed when the test JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(_register::destroy));
      awaitTrue(() -> listening(29544), "the register did not start");
   }

   /**
    * Runs the action with the settings given as name, value pairs on the Xenvironment at the IPC port.
    *
    * @return its state's name and its message
    */
   public static String run(int argPort, String argAction, String... argParams) {
      Map<String, String> params = new java.util.HashMap<>();
      // An odd number of parameters throws ArrayIndexOutOfBoundsException; a repeated name keeps
      // its last value.
      for (int i = 0; i < argParams.length; i += 2) {
         params.put(argParams[i], argParams[i + 1]);
      }
      Map<String, String> answer = call(argPort, "/env", argAction, params);
      // methodState holds an ActionState ordinal as text. If it is missing, parseInt throws
      // NumberFormatException. A result reads like "SUCCESS Routed action StartUpdate".
      return dtv.ipc.ActionState.values()[Integer.parseInt(answer.get("methodState"))] + " "
            + answer.get("methodResponse");
   }

   /** {@link #run(int, String, String...)} on the lead. */
   public static String run(String argAction, String... argParams) {
      return run(IPC_PORT, argAction, argParams);
   }

   /** @return whether the host stand-in was sent the text */
   public static boolean sent(String argText) {
      // received.log grows for the whole run, so text sent during another test also matches.
      return read("hosts/received.log").contains(argText);
   }

   /** @return the file's text, or "" when it cannot be read */
   public static String read(String argFile) {
      try {
         return Files.readString(new File(argFile).toPath());
      }
      catch (IOException ex) {
         // A missing file reads as "", so polling can begin before the file is written.
         return "";
      }
   }


   /** Waits up to 20 seconds for the condition. */
   public static void awaitTrue(BooleanSupplier argCondition, String argFailure) throws Exception {
      // Polls every 100 ms for up to 20000 ms; a condition that is already true returns without
      // sleeping.
      long end = System.currentTimeMillis() + 20000;
      while (!argCondition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(argFailure);
         }
         Thread.sleep(100);
      }
   }

   private static void prepareFolder(File argFolder, String argSettings) throws Exception {
      // Files.copy below refuses an existing target, so a folder can be prepared only once after a
      // clean.
      new File(argFolder, "res/ssl").mkdirs();
      new File(argFolder, "marker").mkdirs();
      new File(argFolder, "cust_config/version1").mkdirs();
      Files.writeString(new File(argFolder, "cust_config/version1/local.properties").toPath(), argSettings);
      try (java.io.InputStream in = RunningXenvironment.class.getResourceAsStream("/system.properties")) {
         Files.copy(in, new File(argFolder, "system.properties").toPath());
      }
      try (java.io.InputStream in = RunningXenvironment.class.getResourceAsStream("/test-schedule.xml")) {
         Files.copy(in, new File(argFolder, "cust_config/version1/schedule.xml").toPath());
      }
      keytool(new File(argFolder, "res/ssl/.keystore"));
   }

   /**
    * Makes an RSA key pair under the alias xenvironment, with store and key password changeit. A
    * non-zero exit throws, as happens when the alias already exists. XcenterTest signs jars with
    * this key.
    */
   private static void keytool(File argKeystore) throws Exception {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", argKeystore.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass",
            "changeit", "-alias", "xenvironment", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start();
      if (keytool.waitFor() != 0) {
         throw new IOException("keytool failed");
      }
   }

   /** @return a register of that number, on this machine at a port nothing listens on, as it registers */
   public static String serialized(long argRegNum) throws Exception {
      SystemInformation info = new SystemInformation();
      info.setRegNum(argRegNum);
      info.setRole("nonlead");
      info.setHostName("127.0.0.1");
      info.setEnvPort(1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(info);
      }
      return Base64.byteArrayToBase64(bytes.toByteArray());
   }
   private static String settings() {
      try (java.io.InputStream in = RunningXenvironment.class.getResourceAsStream("/test-work.properties")) {
         return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) + "\n";
      }
      catch (IOException ex) {
         throw new java.io.UncheckedIOException(ex);
      }
   }

   private static boolean listening(int argPort) {
      // A successful connect shows that something listens; the socket is closed at once.
      try (Socket s = new Socket("localhost", argPort)) {
         return true;
      }
      catch (IOException ex) {
         return false;
      }
   }
}
