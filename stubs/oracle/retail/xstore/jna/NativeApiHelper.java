/*
 * Stand-in for Xstore's oracle.retail.xstore.jna.NativeApiHelper (its maker's code, not served): answers the host
 * name, process and service questions from this machine (ProcessHandle, systemctl).
 */
package oracle.retail.xstore.jna;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Logger;

public class NativeApiHelper {
   private static final NativeApiHelper INSTANCE = new NativeApiHelper();

   public static NativeApiHelper getInstance() {
      return INSTANCE;
   }

   /**
    * @param argName a program name
    * @return the id of a running process whose program is so named (without extension), or 0 for none
    */
   public int findProcess(String argName) {
      return ProcessHandle.allProcesses()
            .filter(p -> p.info().command().map(c -> programName(c).equalsIgnoreCase(argName)).orElse(false))
            .mapToInt(p -> (int) p.pid()).findFirst().orElse(0);
   }

   /** @return the fully qualified name of this machine, or null when it cannot be found */
   public String getHostname() {
      try {
         return InetAddress.getLocalHost().getCanonicalHostName();
      }
      catch (UnknownHostException ex) {
         return null;
      }
   }

   /**
    * Waits until the system service is active.
    *
    * @param argService the service name
    * @param argTimeoutSeconds how long to wait
    * @param argLogger where to log the wait
    */
   public void waitForServiceStart(String argService, int argTimeoutSeconds, Logger argLogger)
         throws IOException, InterruptedException, TimeoutException {
      long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(argTimeoutSeconds);
      while (true) {
         Process p = new ProcessBuilder("systemctl", "is-active", "--quiet", argService).start();
         if (p.waitFor() == 0) {
            argLogger.info("Service " + argService + " is running.");
            return;
         }
         if (System.currentTimeMillis() > end) {
            throw new TimeoutException("Service " + argService + " did not start in " + argTimeoutSeconds + "s");
         }
         Thread.sleep(1000);
      }
   }

   private static String programName(String argCommand) {
      String name = argCommand.substring(argCommand.lastIndexOf('/') + 1);
      int dot = name.lastIndexOf('.');
      return dot > 0 ? name.substring(0, dot) : name;
   }
}
