package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.run;
import static oracle.retail.xenvironment.RunningXenvironment.sent;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static oracle.retail.xenvironment.RunningXenvironment.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProgramsAndXstoreTest {

   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.startRegister();
   }

   @Test
   void launchMasterRunsACommand() throws Exception {
      // The args are run as a shell command; with wait set the action answers after the command
      // ends, so its output file can be read at once.
      assertTrue(run("LaunchMaster", "args", "echo launched > launched.txt", "wait", "true").startsWith("SUCCESS"));
      assertEquals("launched", Files.readString(new File("launched.txt").toPath()).trim());
      // Only with useretcode does a nonzero exit turn the result into ERROR; the next line runs
      // the same exit 3 without it and gets SUCCESS.
      assertTrue(run("LaunchMaster", "args", "exit 3", "wait", "true", "useretcode", "true").startsWith("ERROR"));
      assertTrue(run("LaunchMaster", "args", "exit 3", "wait", "true").startsWith("SUCCESS"), "exit code ignored");
      assertTrue(run("LaunchMaster", "args", "exit 0", "wait", "true", "cwd", "").startsWith("SUCCESS"),
            "an empty cwd is the working folder");
   }

   @Test
   void xstoreIsStartedOrBroughtToFrontAndRestartedInTraining() throws Exception {
      // With no xstore process running, the action launches the args command, so the file it
      // writes shows the launch path was taken.
      assertTrue(run("StartXstoreOrBringToFront", "args", "echo started > xstore.started", "wait", "true")
            .startsWith("SUCCESS"));
      assertTrue(new File("xstore.started").exists(), "no xstore process: launched");

      File xstore = new File("bin/xstore");
      xstore.getParentFile().mkdirs();
      // A copy of sleep named bin/xstore gives a running process of that name for 30 seconds, so
      // the action takes its other path and sends a bring-to-front request instead of running
      // "exit 1".
      Files.copy(new File("/bin/sleep").toPath(), xstore.toPath(), StandardCopyOption.REPLACE_EXISTING);
      xstore.setExecutable(true);
      Process running = new ProcessBuilder(xstore.getAbsolutePath(), "30").start();
      try {
         // Awaited, since the process just started may not be seen at once; destroy in finally
         // keeps it from leaking into later tests.
         awaitTrue(() -> run("StartXstoreOrBringToFront", "args", "exit 1").startsWith("SUCCESS Sent request"),
               "the running xstore was not asked");
         assertTrue(sent("POST /bringToFront"));
      }
      finally {
         running.destroy();
      }

      assertTrue(run("BringUIToFront").startsWith("SUCCESS"));
      assertTrue(sent("/gui/xenvbringtofrontstatus"));

      // Every stop, wait and start step of the restart is Noop, so only the training-mode decision
      // is exercised.
      String[] actions = {"stop_xstore_action", "Noop", "wait_for_xstore_shutdown_action", "Noop",
            "start_xstore_action", "Noop", "wait_for_xstore_startup_action", "Noop"};
      assertTrue(run("RestartXstoreIfInTrainingMode", actions).contains("not in training mode"));
      File answer = new File("hosts/answers/trainingModeStatus");
      answer.getParentFile().mkdirs();
      Files.writeString(answer.toPath(), "isTrainingMode=true");
      assertEquals("SUCCESS Restarted Xstore.", run("RestartXstoreIfInTrainingMode", actions));
      answer.delete();
   }

   @Test
   void statusMessagesReachXstore() throws Exception {
      // The args are split into name=value settings sent with methodName processMessage; the
      // expected text lists keys alphabetically.
      assertTrue(run("SendXstoreStatusMessage", "args", "status=SUCCESS task=DIRECT").startsWith("SUCCESS"));
      assertTrue(sent("/appstatus {methodName=processMessage, status=SUCCESS, task=DIRECT}"));
      // The double space yields no empty setting, a value is cut at its first '=' so task keeps
      // "a=b", and "note=" becomes an empty value.
      assertTrue(run("SendXstoreStatusMessage", "args", "status=SUCCESS  task=a=b note=").startsWith("SUCCESS"));
      assertTrue(sent("/appstatus {methodName=processMessage, note=, status=SUCCESS, task=a=b}"));
      // With isRollingClose the forward is refused and nothing is sent, which the next check
      // proves before the plain forward is awaited.
      assertTrue(run("ForwardXstoreStatusMessage", "args", "status=WARNING task=FORWARDED", "isRollingClose", "true")
            .contains("not applicable with rolling close"));
      assertFalse(sent("task=FORWARDED"));
      run("ForwardXstoreStatusMessage", "args", "status=WARNING task=FORWARDED");
      awaitTrue(() -> sent("status=WARNING, task=FORWARDED"), "the register did not forward to its Xstore");
   }

   @Test
   void dataserverCommandAndItsRestart() throws Exception {
      assertTrue(run("SendDataserverCommand", "method_name", "reload", "params", "a=1", "seconds_between_retries", "0")
            .startsWith("SUCCESS Data Server call successful"));
      assertTrue(sent("POST /dataserver {a=1, methodName=reload}"));

      // Port 1 has no listener, so the dataserver call cannot connect: one restart try with
      // one-second timeouts and Noop stop and wait steps ends in ERROR, and only the start action
      // runs, leaving its marker.
      run("ConfigUpdateNoForward", "pos.dataserver.port", "1");
      try {
         String unreachable = run("SendDataserverCommand", "method_name", "reload", "params", "a=1",
               "seconds_between_retries", "0", "dataserver_restart_tries", "1", "connect_timeout", "1",
               "dataserver_stop_action", "Noop", "dataserver_wait_action", "Noop");
         assertEquals("ERROR Unable to connect to Data Server!", unreachable);
         assertTrue(new File("marker/dataserver.started").exists(), "the start action ran before the retry");
      }
      finally {
         run("ConfigUpdateNoForward", "pos.dataserver.port", String.valueOf(RunningXenvironment.HOSTS_PORT));
      }
   }

   @Test
   void scheduledTasksRunByRole() throws Exception {
      // Both folders get the same schedule from test-schedule.xml, so which marker appears where
      // shows each task ran only on the role it is for, and the disabled one nowhere.
      awaitTrue(() -> new File("marker/lead.task").exists(), "the lead-only task did not run on the lead");
      awaitTrue(() -> new File("reg2/marker/register.task").exists(), "the register task did not run on the register");
      assertFalse(new File("marker/register.task").exists(), "the register task ran on the lead");
      assertFalse(new File("reg2/marker/lead.task").exists(), "the lead task ran on the register");
      assertFalse(new File("marker/disabled.task").exists(), "a disabled task ran");
   }
}
