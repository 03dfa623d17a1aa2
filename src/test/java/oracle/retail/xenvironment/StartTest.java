package oracle.retail.xenvironment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.ipc.ActionState;
import dtv.ipc.IPCException;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.start();
   }

   @Test
   void startupActionRanAndRequestsRunActions() {
      assertTrue(new File("download/temp").isDirectory(), "the startup action made the working folders");

      Map<String, String> adhoc = RunningXenvironment.call("/env", "MakeDirs", Map.of("dirs", "out/adhoc"));
      assertEquals(ActionState.SUCCESS.getNumericResult(), adhoc.get("methodState"));
      assertTrue(new File("out/adhoc").isDirectory());

      Map<String, String> alias = RunningXenvironment.call("/env", "BothAlias", Map.of());
      assertEquals("Chain 'Both' executed successfully.", alias.get("methodResponse"));
      assertTrue(new File("out/a").isDirectory() && new File("out/b").isDirectory());
   }

   @Test
   void unknownActionAndBadCredentialsAreRefused() {
      Map<String, String> unknown = RunningXenvironment.call("/env", "NoSuchAction", Map.of());
      assertEquals(ActionState.ERROR.getNumericResult(), unknown.get("methodState"));

      dtv.ipc.client.Client client = new dtv.ipc.client.Client();
      client.setHostString("https://localhost:" + RunningXenvironment.IPC_PORT + "/env");
      client.setMethod("Noop");
      client.setLogFullExceptions(false);
      assertThrows(IPCException.class, client::call);
   }
}
