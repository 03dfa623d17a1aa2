/*
 * Starts only the lead and checks that its startup action ran and that /env requests run actions,
 * chains and aliases. MakeDirs creates a folder given directly, BothAlias runs the chain "Both",
 * and an unknown action name runs nothing.
 */
package oracle.retail.xenvironment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.ipc.ActionState;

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
      // The dataloader folder exists only if the startup action ran, since the lead's folder is
      // cleaned before it starts.
      assertTrue(new File("dataloader").isDirectory(), "the startup action made the working folders");

      Map<String, String> adhoc = RunningXenvironment.call("/env", "MakeDirs", Map.of("dirs", "out/adhoc"));
      assertEquals(ActionState.SUCCESS.getNumericResult(), adhoc.get("methodState"));
      assertTrue(new File("out/adhoc").isDirectory());

      // BothAlias runs the chain "Both", whose steps make both out/a and out/b.
      Map<String, String> alias = RunningXenvironment.call("/env", "BothAlias", Map.of());
      assertEquals("Chain 'Both' executed successfully.", alias.get("methodResponse"));
      assertTrue(new File("out/a").isDirectory() && new File("out/b").isDirectory());
   }

   @Test
   void unknownActionRunsNothing() {
      // An unknown action name answers an empty map, with no state or message.
      assertEquals(Map.of(), RunningXenvironment.call("/env", "NoSuchAction", Map.of()));
   }
}
