package oracle.retail.xenvironment;

import dtv.ipc.client.Client;
import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.crypto.EncString;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Starts the real program once per test run, as xenv.sh does, in the tests' working folder (target/test-work) with
 * the settings below, and calls its IPC endpoints.
 */
public final class RunningXenvironment {
   public static final int IPC_PORT = 29443;
   public static final int FILE_PORT = 29444;
   public static final String SECRET = "test-secret";

   private static final String SETTINGS = String.join("\n",
         "environment.ipc.port=" + IPC_PORT,
         "environment.lead.port=" + IPC_PORT,
         "environment.fileserver.port=" + FILE_PORT,
         "environment.ipc.secret=" + SECRET,
         "xstore.ipc.port=29450",
         "environment.gui.port=29451",
         "pos.dataserver.port=29452",
         "atom.MkA.class=MakeDirs",
         "atom.MkA.dirs=out/a",
         "atom.MkB.class=MakeDirs",
         "atom.MkB.dirs=out/b",
         "chain.Both.atoms=MkA MkB",
         "alias.BothAlias.action=Both",
         "");

   private static boolean _started;

   private RunningXenvironment() {
   }

   /** Starts the program when it is not running yet. */
   public static synchronized void start() throws Exception {
      if (_started) {
         return;
      }
      File cwd = new File(".").getCanonicalFile();
      FileUtils.cleanDirectory(cwd);
      new File("res/ssl").mkdirs();
      new File("marker").mkdirs();
      new File("cust_config/version1").mkdirs();
      Files.writeString(new File("cust_config/version1/local.properties").toPath(), SETTINGS);
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", "res/ssl/.keystore", "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit",
            "-alias", "xenvironment", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start();
      if (keytool.waitFor() != 0) {
         throw new IOException("keytool failed");
      }
      Xenvironment.main(new String[0]);
      long end = System.currentTimeMillis() + 30000;
      while (!listening(FILE_PORT)) {
         if (System.currentTimeMillis() > end) {
            throw new IOException("Xenvironment did not start");
         }
         Thread.sleep(100);
      }
      _started = true;
   }

   /**
    * @return the answer of the endpoint to the method and parameters
    */
   public static Map<String, String> call(String argEndpoint, String argMethod, Map<String, String> argParams) {
      Client client = new Client();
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
      client.setHostString("https://localhost:" + IPC_PORT + argEndpoint);
      client.setMethod(argMethod);
      client.setParameterMap(argParams);
      return client.call().getParamMap();
   }

   private static boolean listening(int argPort) {
      try (Socket s = new Socket("localhost", argPort)) {
         return true;
      }
      catch (IOException ex) {
         return false;
      }
   }
}
