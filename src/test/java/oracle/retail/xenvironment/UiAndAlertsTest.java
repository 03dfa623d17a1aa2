/*
 * Checks the UI side of a running environment through the /envgui endpoint. The class starts the
 * environment once and sends Initialize. Each test then calls UI methods or writes marker files,
 * and polls with awaitTrue until sent reports the expected outgoing text. Paths are relative to
 * the working directory, so marker/ and outside.alert sit side by side.
 */
package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.sent;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static oracle.retail.xenvironment.RunningXenvironment.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UiAndAlertsTest {

   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.start();
      // Initialize makes the environment push the init, workstation and registers messages checked
      // below, so it must run before any test.
      call("/envgui", "Initialize", Map.of());
   }

   @Test
   void initializeSendsTheUiItsState() throws Exception {
      awaitTrue(() -> sent("/gui/xenvinit") && sent("/gui/xenvposstatus") && sent("/gui/xenvregistersstatus"),
            "the UI did not get its init, workstation and registers messages");
   }

   @Test
   void alertMarkerReachesUiAndXstoreAndIsRemovedByTheUi() throws Exception {
      // A file ending in .alert under marker/ raises an alert named after the file, and its text
      // becomes the detail that AlertDetail returns.
      File marker = new File("marker/store_closing_error.alert");
      Files.writeString(marker.toPath(), "closing failed");
      awaitTrue(() -> sent("Alert_ID=store_closing_error.alert, MoreDetail=TRUE"), "the UI was not told");
      awaitTrue(() -> sent("/environmentErrorStatus {error=true"), "Xstore was not told");

      call("/envgui", "AlertDetail", Map.of("Alert_ID", "store_closing_error.alert"));
      awaitTrue(() -> sent("detail=closing failed"), "the UI did not get the detail");

      // outside.alert is created before the removal request, so its survival proves that a
      // marker_file climbing out of marker/ is refused.
      File outside = new File("outside.alert");
      Files.writeString(outside.toPath(), "x");
      call("/envgui", "RemoveMarker", Map.of("marker_file", "../outside.alert"));
      call("/envgui", "RemoveMarker", Map.of("marker_file", "store_closing_error.alert"));
      assertFalse(marker.exists());
      assertTrue(outside.exists(), "nothing outside marker/ is deleted");
      // With this test's only marker gone, the UI is told of the deletion and the error status
      // drops back to false.
      awaitTrue(() -> sent("DeleteAlert"), "the UI was not told of the deletion");
      awaitTrue(() -> sent("/environmentErrorStatus {error=false"), "Xstore was not told of the deletion");
   }

   @Test
   void uiRequestsRunTheirActions() throws Exception {
      call("/envgui", "IPC_LOCK_USER", Map.of("LOCKED_USER", "bob"));
      call("/envgui", "IPC_GENERATE_PASSWORD_FILE", Map.of());
      awaitTrue(() -> sent("IPC_LOCK_USER - SUCCESS") && sent("IPC_GENERATE_PASSWORD_FILE - SUCCESS"),
            "the UI's actions did not run");
      // An unknown method gives an empty answer map rather than an exception.
      assertTrue(call("/envgui", "NoSuchMethod", Map.of()).isEmpty());
   }
}
