/*
 * Drives the action rules of a running Xenvironment through its IPC endpoints and checks the
 * states, marker files, saved data and messages they leave: whether an action may run, start-time
 * windows, deny markers, one run per business date, chains with nested chains, bypass, on-error
 * steps and resumed steps, reports to Xstore and the chain plan. The tests of the class share the
 * engine started before them and the files they leave under marker and out, so a test that changes
 * a mode or a marker sets it back or deletes its folder first where a later check depends on it.
 */
package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.run;
import static oracle.retail.xenvironment.RunningXenvironment.sent;
import static oracle.retail.xenvironment.RunningXenvironment.read;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static oracle.retail.xenvironment.RunningXenvironment.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.ipc.IPCException;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionRulesTest {

   /**
    * Starts the engine once, before any test of the class.
    */
   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.start();
   }

   /**
    * Keeps only the first word of an answer such as "SUCCESS Updated system state to:
    * STORE_CLOSING", that is "SUCCESS"; the parameters are name, value pairs in turn.
    */
   private static String state(String argAction, String... argParams) {
      return run(argAction, argParams).split(" ")[0];
   }

   @Test
   void eligibilityRefusesWhatMayNotRun() throws Exception {
      // Dis is refused before it runs, so its methodResponse ends in "failed validation." instead
      // of a state.
      assertTrue(call("/env", "Dis", Map.of()).get("methodResponse").endsWith("failed validation."));
      // Allow warns until the marker go.1 exists, and succeeds once the marker is created.
      assertEquals("WARNING", state("Allow"));
      new File("marker/go.1").createNewFile();
      assertEquals("SUCCESS", state("Allow"));
      assertEquals("SUCCESS", state("NotDr", "disabled", "true"), "disabled is read from the properties only");
      // Entering DR mode makes NotDr warn; leaving it again restores success and keeps later tests
      // out of DR mode.
      state("DrMode", "enter", "true");
      assertEquals("WARNING", state("NotDr"));
      state("DrMode", "enter", "false");
      assertEquals("SUCCESS", state("NotDr"));
      // /envAckOnly answers without waiting for the action, and the 300 ms sleep lets Slow start
      // so that the second run finds it still running.
      call("/envAckOnly", "Slow", Map.of());
      Thread.sleep(300);
      assertEquals("WARNING", state("Slow"), "already running");
      call("/envAckOnly", "Loop", Map.of());
      // Loop is asked again and again until a call is answered "launched.", which only happens
      // once the earlier run is no longer counted as running.
      awaitTrue(() -> call("/envAckOnly", "Loop", Map.of()).get("methodResponse").endsWith("launched."),
            "a chain that failed with an error stays running");
   }

   @Test
   void startTimesDenyMarkersAndOncePerBusinessDate() throws Exception {
      // Never has a negated wild card window, so it never may start; Always is allowed at any
      // time.
      assertEquals("WARNING", state("Never"), "negated wild card window");
      assertEquals("SUCCESS", state("Always"), "wild card window");
      assertEquals("SUCCESS", state("Deny"));
      new File("marker/stop.1").createNewFile();
      assertEquals("WARNING", state("Deny"));
      new File("marker/stop.1").delete();
      // The same business date twice gives SUCCESS then WARNING, with the date saved in
      // last_run_Once.xml; the next date, 2026-01-06, runs again.
      String[] day = {"isRollingClose", "true", "currentBusinessDate", "2026-01-05"};
      assertEquals("SUCCESS", state("Once", day));
      assertTrue(read("res/data/last_run_Once.xml").contains("2026-01-05"));
      assertEquals("WARNING", state("Once", day), "second run of the business date");
      assertEquals("SUCCESS", state("Once", "isRollingClose", "true", "currentBusinessDate", "2026-01-06"));
   }

   @Test
   void runLeavesMarkersAndEventLogMessages() throws Exception {
      // Slow is started without waiting, so both markers are polled for: first until they appear,
      // then until the successful run erases them.
      call("/envAckOnly", "Slow", Map.of());
      awaitTrue(() -> new File("marker/slow.running").exists() && new File("marker/Slow.resume").exists(),
            "no running and resume markers");
      awaitTrue(() -> !new File("marker/slow.running").exists() && !new File("marker/Slow.resume").exists(),
            "markers not erased on success");

      // The filter matches no file, so Fail ends in ERROR and writes fail.err; the message naming
      // the filter must reach the event log as a LOG_MESSAGE.
      assertEquals("ERROR", state("Fail", "filter", "nothing-here-either"));
      assertTrue(read("marker/fail.err").contains("Action state: ERROR"));
      assertEquals("WARNING", state("Warn"));
      assertTrue(read("marker/warn.warn").contains("Action state: WARNING"));
      awaitTrue(() -> sent("LOG_MESSAGE=No files found matching nothing-here-either"), "the error was not persisted and sent to Xcenter");
   }

   @Test
   void chainsRunInsertsNestedBypassErrorInheritAndSteps() throws Exception {
      // out is deleted before each chain so that the folder checks see only what that chain made.
      FileUtils.deleteDirectory(new File("out"));
      assertEquals("SUCCESS", state("C"));
      assertTrue(new File("out/a").isDirectory() && new File("out/b").isDirectory() && new File("out/c").isDirectory());

      FileUtils.deleteDirectory(new File("out"));
      // E stops at its error, so b is never made, yet its on-error action still makes c.
      assertEquals("ERROR", state("E"));
      assertFalse(new File("out/b").exists(), "the chain stopped at the error");
      assertTrue(new File("out/c").exists(), "the on-error action ran");
      assertEquals("WARNING", state("WS"), "a warning before a success");

      // With go.bypass present, B ends in BYPASS and skips the rest of the chain.
      new File("marker/go.bypass").createNewFile();
      assertEquals("BYPASS", state("B"));
      assertFalse(new File("out/b").exists(), "the rest was bypassed");

      // The dirs parameter given to P reaches the step that makes the folder.
      assertEquals("SUCCESS", state("P", "dirs", "out/inherited"));
      assertTrue(new File("out/inherited").isDirectory());

      // The marker MkB.L makes L start at its MkB step, so a is not made, b is, and the marker is
      // removed afterwards.
      call("/envgui", "Initialize", Map.of());
      new File("marker/MkB.L").createNewFile();
      FileUtils.deleteDirectory(new File("out"));
      assertEquals("SUCCESS", state("L"));
      assertTrue(new File("out/b").isDirectory() && !new File("out/a").exists(), "resumed at the step left");
      assertFalse(new File("marker/MkB.L").exists());
   }

   @Test
   void leadReportsXnameStatesToXstore() throws Exception {
      // The lead registers itself as register 1 before its report is checked.
      awaitTrue(() -> read("res/data/registrationdata.xml").contains("<regNum>1</regNum>"), "the lead did not register itself");
      state("Reported");
      // Xstore must be told both the NEW state of id 100 and the final SUCCESS of id 102.
      awaitTrue(() -> sent("/appstatus {action=UNLOCK, id=100, methodName=processMessage, status=NEW")
            && sent("id=102, methodName=processMessage, status=SUCCESS, task=CLOSE_TASK"), "Xstore did not get the NEW and final states");
   }

   @Test
   void chainPlanIsAnHtmlTree() {
      // The plan is nested HTML lists: each chain is an item holding its steps, and Inner appears
      // as a nested item inside C.
      String html = call("/resolvechain", "x", Map.of("chain", "C")).get("htmlResult");
      assertTrue(html.contains("<li>Chain: C<ul><li>Always</li><li>MkA</li><li>Chain: Inner<ul><li>MkC</li></ul></li>"
            + "<li>MkB</li><li>MkC</li></ul>"), html);
      // An unknown chain raises IPCException; the AssertionError thrown inside the try is not an
      // IPCException, so the catch does not swallow it.
      try {
         call("/resolvechain", "x", Map.of("chain", "Nope"));
         throw new AssertionError("an unknown chain was answered");
      }
      catch (IPCException expected) {
         // the error answer
      }
   }
}
