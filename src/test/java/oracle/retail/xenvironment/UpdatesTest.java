/*
 * Checks the update flow between a lead and a second register. startRegister brings up a register
 * under reg2/ with its own IPC port, and the class waits until reg2's registration data names
 * regNum 1. Actions are sent with run(port, action, key, value...), and results are read from the
 * files each side writes. The tests share the running processes and the updates/ and marker/
 * trees, so a test removes the markers it creates.
 */
package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.run;
import static oracle.retail.xenvironment.RunningXenvironment.read;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdatesTest {

   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.startRegister();
      awaitTrue(() -> read("reg2/res/data/registrationdata.xml").contains("<regNum>1</regNum>"), "not registered");
   }

   @Test
   void leadPublishesAndRegisterDownloadsChangedFilesOnly() throws Exception {
      // Lead and register are told apart only by the IPC port each run call goes to.
      int lead = RunningXenvironment.IPC_PORT;
      int reg = RunningXenvironment.REGISTER_IPC_PORT;
      // CreateUpdateDirectories builds the publish and download trees, and the register needs its
      // own before CheckUpdates can store anything.
      assertTrue(run(lead, "CreateUpdateDirectories").startsWith("SUCCESS"));
      assertTrue(new File("updates/publish/xstore").isDirectory() && new File("updates/download/xstore").isDirectory());
      run(reg, "CreateUpdateDirectories");
      // retries 1 keeps a failing check short. With nothing published yet the category has no
      // feed, which still counts as success, and BypassIfNoUpdatesToApply then answers BYPASS.
      assertTrue(run(reg, "CheckUpdates", "retries", "1").startsWith("SUCCESS"), "a category without a feed is skipped");
      assertTrue(run(reg, "BypassIfNoUpdatesToApply").startsWith("BYPASS"));

      Files.writeString(new File("updates/publish/xstore/app.zip").toPath(), "version 1");
      // PublishUpdates moves the file out of publish/ and lists it by name in the category's RSS
      // feed under wwwroot/updates/xstore.
      assertTrue(run(lead, "PublishUpdates").startsWith("SUCCESS"));
      assertTrue(read("wwwroot/updates/xstore/xstore-rss.xml").contains("<title>app.zip</title>"));
      assertFalse(new File("updates/publish/xstore/app.zip").exists());

      // The register stores the file under reg2/updates/download and records it in its
      // per-category download history, after which there is something to apply.
      assertTrue(run(reg, "CheckUpdates", "retries", "1").startsWith("SUCCESS"));
      File downloaded = new File("reg2/updates/download/xstore/app.zip");
      assertEquals("version 1", read(downloaded.getPath()));
      assertTrue(read("reg2/res/data/update-download-history-xstore.xml").contains("app.zip"));
      assertTrue(run(reg, "BypassIfNoUpdatesToApply").startsWith("SUCCESS"));

      // The old modification time marks the local copy, so any second download would show up as a
      // changed time.
      downloaded.setLastModified(1000);
      run(reg, "CheckUpdates", "retries", "1");
      assertEquals(1000, downloaded.lastModified(), "an unchanged file is not downloaded again");

      // New content published under the same name makes the register fetch again, and the previous
      // copy is kept with a .001 suffix.
      Files.writeString(new File("updates/publish/xstore/app.zip").toPath(), "version 2");
      run(lead, "PublishUpdates");
      run(reg, "CheckUpdates", "retries", "1");
      assertEquals("version 2", read(downloaded.getPath()));
      assertEquals("version 1", read(downloaded.getPath() + ".001"), "the changed file's old copy is kept");

      // With strip_deployment_info on, downloaded names lose their prefix up to !! and one
      // underscore after it when present. For example, 1_46_!!_my_app.zip becomes my_app.zip and
      // 1_47_!!short.zip becomes short.zip.
      run(reg, "ConfigUpdateNoForward", "rss.category.xstore.strip_deployment_info", "true");
      Files.writeString(new File("updates/publish/xstore/1_46_!!_my_app.zip").toPath(), "deployed");
      Files.writeString(new File("updates/publish/xstore/1_47_!!short.zip").toPath(), "short");
      run(lead, "PublishUpdates");
      assertTrue(run(reg, "CheckUpdates", "retries", "1").startsWith("SUCCESS"));
      assertEquals("deployed", read("reg2/updates/download/xstore/my_app.zip"));
      assertEquals("short", read("reg2/updates/download/xstore/short.zip"));
   }

   @Test
   void pendingMarkerReachesEveryRegister() throws Exception {
      // registers 2 makes the lead write the pending marker for itself and for register 2, each
      // holding the grace period's start time.
      assertTrue(run(RunningXenvironment.IPC_PORT, "NotifyUpdatePending", "registers", "2").startsWith("SUCCESS"));
      assertTrue(read("reg2/marker/update.pending").contains("<gracePeriodStartTime>"));
      assertTrue(read("marker/update.pending").contains("<gracePeriodStartTime>"));
      // The marker is deleted so that no later test starts with an update already pending.
      new File("marker/update.pending").delete();
   }

   @Test
   void readinessAndTheUpdatePeriods() throws Exception {
      assertEquals("SUCCESS Routed action StartUpdate", run(RunningXenvironment.IPC_PORT, "RegisterReady",
            "registerNumber", "2"), "the tracker knew no register at start: the first one ready is enough");
      // A desktop register reporting ApplicationReady has its readiness routed on to the lead as
      // NotifyLeadReady.
      assertTrue(run(RunningXenvironment.REGISTER_IPC_PORT, "ApplicationReady", "dtv.location.device.formfactor",
            "DESKTOP").startsWith("SUCCESS Routed action NotifyLeadReady"));
      File started = new File("marker/update.started");
      // The update action writes marker/update.started. The sleep lets it finish before the marker
      // is removed, so a late write cannot bring the marker back and fool the next check.
      awaitTrue(started::exists, "update.action did not run when the registers were ready");
      Thread.sleep(1000);
      started.delete();

      // A pending marker whose start lies an hour ahead keeps the update from running. The 2.5
      // seconds without the started marker showing that nothing runs early.
      run(RunningXenvironment.IPC_PORT, "CreateUpdatePendingMarker", "localDateTime",
            LocalDateTime.now().plusHours(1).toString());
      Thread.sleep(2500);
      assertFalse(started.exists(), "the periods have not passed");
      // Moving the start into the past lets the periods lapse, and the update action runs again.
      run(RunningXenvironment.IPC_PORT, "CreateUpdatePendingMarker", "localDateTime",
            LocalDateTime.now().minusSeconds(1).toString());
      awaitTrue(started::exists, "update.action did not run once the periods passed");
      new File("marker/update.pending").delete();
   }
}
