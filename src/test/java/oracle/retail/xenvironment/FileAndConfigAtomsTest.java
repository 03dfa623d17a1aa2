/*
 * Runs the file, archive, configuration and system-state atoms one by one in a running
 * Xenvironment and checks the files, settings and answers each leaves behind. Each run names the
 * atom followed by setting name, value pairs, and its answer starts with the resulting state, so
 * most checks test that first word. The tests work in folders below the current directory such as
 * files, rot, arc, conf, cust_config and out, and clear their own folder first where a check needs
 * it empty.
 */
package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.sent;
import static oracle.retail.xenvironment.RunningXenvironment.run;
import static oracle.retail.xenvironment.RunningXenvironment.read;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static oracle.retail.xenvironment.RunningXenvironment.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileAndConfigAtomsTest {

   /**
    * Starts the engine once, before any test of the class.
    */
   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.start();
   }
   /**
    * Creates the parent folders first so that a path such as files/src/a.txt can be written into
    * an empty tree; an existing file is overwritten.
    */
   private static File write(String argPath, String argText) throws Exception {
      File file = new File(argPath);
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), argText);
      return file;
   }

   @Test
   void fileAtoms() throws Exception {
      // files is cleared so that the moved and copied folders hold only what this test makes.
      FileUtils.deleteDirectory(new File("files"));
      write("files/src/a.txt", "a");
      write("files/src/B.TXT", "b");
      write("files/src/c.log", "c");
      // With no filterflags the regex .*\.txt matches a.txt and B.TXT but not c.log.
      assertTrue(run("MoveFiles", "source", "files/src", "destination", "files/moved", "regex", ".*\\.txt")
            .startsWith("SUCCESS"));
      assertTrue(new File("files/moved/a.txt").exists() && new File("files/moved/B.TXT").exists(),
            "case-insensitive by default");
      // The variable goes before the extension, so a.txt is copied as a.v1.txt; filterflags 0
      // makes the match case-sensitive, so B.TXT is skipped.
      assertTrue(run("CopyFilesInsertVariableBeforeExtension", "source_directory", "files/moved",
            "destination_directory", "files/copied", "filespec", ".*\\.txt", "filterflags", "0", "variable", "v1")
            .startsWith("SUCCESS"));
      assertTrue(new File("files/copied/a.v1.txt").exists());
      assertFalse(new File("files/copied/B.v1.TXT").exists(), "filterflags 0 is case-sensitive");
      assertTrue(run("CopyDirectoryTree", "source_directory", "files/moved", "destination_directory", "files/tree")
            .startsWith("SUCCESS"));
      assertEquals("a", read("files/tree/a.txt"));
      assertTrue(run("RemoveFiles", "filepath", "files/tree", "filefilter", "a\\..*").startsWith("SUCCESS"));
      assertFalse(new File("files/tree/a.txt").exists());
      // x.dat is dated ten days back and y.dat is new, so with days 5 only x.dat is removed.
      File old = write("files/old/x.dat", "x");
      old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
      write("files/old/y.dat", "y");
      assertTrue(run("RemoveOldFiles", "directory", "files/old", "filter", ".*\\.dat", "days", "5")
            .startsWith("SUCCESS"));
      assertFalse(old.exists());
      assertTrue(new File("files/old/y.dat").exists());
      assertTrue(run("RemoveDirectory", "directory", "files/old").startsWith("SUCCESS"));
      assertFalse(new File("files/old").exists());

      // a.txt exists, so FileExists ends in the state named by exists, BYPASS.
      assertTrue(run("FileExists", "dir", "files/moved", "filter", "a\\.txt", "exists", "BYPASS", "not_exists",
            "ERROR").startsWith("BYPASS"));
      // The list is folder,regex pairs separated by ';'; no file in either folder matches zz.*, so
      // the no_files_exist state, SUCCESS, is returned.
      assertTrue(run("IfNoFilesExist", "dir_and_file_list", "files/moved,zz.*;files/src,zz.*", "any_files_exist",
            "ERROR", "no_files_exist", "SUCCESS").startsWith("SUCCESS"));
      // The marker name resolves below the marker folder.
      assertTrue(run("CreateMarkerFile", "marker_file", "made.marker").startsWith("SUCCESS"));
      assertTrue(new File("marker/made.marker").exists());
      assertTrue(run("RemoveMarker", "marker_file", "made.marker").startsWith("SUCCESS"));
      assertFalse(new File("marker/made.marker").exists());
      assertTrue(run("FailIfPropertyDoesNotExistOrIsEmpty", "property", "environment.orgid").startsWith("SUCCESS"));
      assertTrue(run("FailIfPropertyDoesNotExistOrIsEmpty", "property", "no.such.key").startsWith("ERROR"));
      // MakeDirs gets none of its required settings, so its answer is a configuration error.
      assertTrue(run("MakeDirs").startsWith("ERROR Configuration error"), "a missing required setting");
   }

   @Test
   void rotationKeepsTheBackupCount() throws Exception {
      // Each pass writes app.log anew and rotates it with backup_count 2: after pass 1 .001 holds
      // run1; pass 2 shifts it to .002 and puts run2 in .001; pass 3 shifts run2 to .002, puts
      // run3 in .001 and drops run1, so .003 never exists.
      FileUtils.deleteDirectory(new File("rot"));
      for (int i = 1; i <= 3; i++) {
         write("rot/app.log", "run" + i);
         assertTrue(run("RotateFiles", "path", "rot", "filter", "app\\.log", "backup_count", "2").startsWith("SUCCESS"));
      }
      assertEquals("run3", read("rot/app.log.001"));
      assertEquals("run2", read("rot/app.log.002"));
      assertFalse(new File("rot/app.log.003").exists());
   }

   @Test
   void archivesRoundTrip() throws Exception {
      FileUtils.deleteDirectory(new File("arc"));
      write("arc/in/one.txt", "one");
      write("arc/in/sub/two.bin", "two two");
      // Each row names the archiving atom, the extracting atom and the archive; the contents are
      // extracted into arc/Unzip or arc/Untar, and sub/two.bin proves that subfolders were
      // archived.
      for (String[] kind : new String[][] {{"Zip", "Unzip", "arc/out.zip"}, {"Tar", "Untar", "arc/out.tar"}}) {
         assertTrue(run(kind[0], "path", "arc/in", "archive", kind[2], "regex", ".*", "traverse_subdirectories", "true")
               .startsWith("SUCCESS"), kind[0]);
         File dest = new File("arc/" + kind[1]);
         dest.mkdirs();
         assertTrue(run(kind[1], "archive", kind[2], "path", dest.getPath()).startsWith("SUCCESS"), kind[1]);
         assertEquals("one", read(dest + "/one.txt"));
         assertEquals("two two", read(dest + "/sub/two.bin"));
      }
      // The file is gzip-compressed and decompressed, and the bytes must come back unchanged.
      byte[] original = Files.readAllBytes(new File("arc/in/sub/two.bin").toPath());
      assertTrue(run("Compress", "file", "arc/in/sub/two.bin", "archive", "arc/two.gz").startsWith("SUCCESS"));
      assertTrue(run("Decompress", "archive", "arc/two.gz", "file", "arc/two.back").startsWith("SUCCESS"));
      assertArrayEquals(original, Files.readAllBytes(new File("arc/two.back").toPath()));

      // Without traverse_subdirectories only the files of arc/in itself are archived, so the
      // extracted copy has one.txt but no sub folder.
      assertTrue(run("Zip", "path", "arc/in/", "archive", "flat.zip", "regex", ".*").startsWith("SUCCESS"));
      File flat = new File("arc/flat");
      flat.mkdirs();
      assertTrue(run("Unzip", "archive", "flat.zip", "path", flat.getPath()).startsWith("SUCCESS"));
      assertTrue(new File(flat, "one.txt").exists() && !new File(flat, "sub").exists(), "the folder itself only");

      // Nine regular files plus a symbolic link to a file that does not exist make ten entries;
      // the dangling link makes the archive fail, and all ten must remain despite
      // delete_files_after_archived.
      for (int i = 0; i < 9; i++) {
         write("arc/del/f" + i + ".txt", "kept");
      }
      Files.createSymbolicLink(new File("arc/del/gone.txt").toPath(), new File("arc/nowhere").toPath());
      assertTrue(run("Zip", "path", "arc/del", "archive", "arc/del.zip", "regex", ".*", "delete_files_after_archived",
            "true").startsWith("ERROR"));
      assertEquals(10, new File("arc/del").list().length, "the files stay when the archive fails");
      // A text file named bad.zip cannot be extracted, so the run ends in ERROR and
      // delete_unzipped_archives must keep it.
      write("arc/bad.zip", "not a zip");
      assertTrue(run("Unzip", "archive", "arc/bad.zip", "path", flat.getPath(), "delete_unzipped_archives", "true")
            .startsWith("ERROR"));
      assertTrue(new File("arc/bad.zip").exists(), "an archive that failed to extract is kept");
   }

   @Test
   void configurationAtoms() throws Exception {
      // The setting is written to local.properties and also takes effect in the running settings,
      // as the next check shows.
      assertTrue(run("ConfigUpdateNoForward", "new.setting", "hello").startsWith("SUCCESS"));
      assertTrue(read("cust_config/version1/local.properties").contains("new.setting=hello"));
      assertTrue(run("FailIfPropertyDoesNotExistOrIsEmpty", "property", "new.setting").startsWith("SUCCESS"),
            "the running settings changed");

      assertTrue(run("CreateVersionProperties").startsWith("SUCCESS"));
      assertTrue(read("version.properties").contains("environment.version=16.0.0.0.699"));
      // firstprop sets the first index used, so the parameter lines start at
      // wrapper.app.parameter.5 and, for the env file, at wrapper.java.additional.3.
      assertTrue(run("CreateWrapperParamConfig", "file", "conf/wrapper.conf", "firstprop", "5").startsWith("SUCCESS"));
      assertTrue(read("conf/wrapper.conf").contains("wrapper.app.parameter.5=xenv_engine"));
      assertTrue(run("CreateXstoreEnvWrapperConf", "xstore_env_wrapper_conf", "conf/env.conf", "firstprop", "3")
            .startsWith("SUCCESS"));
      assertTrue(read("conf/env.conf").contains("wrapper.java.additional.3=-Ddtv.env.access.customercode=xenv_engine"));

      // Changing drtest.value to dr and restoring it brings back the value "original" and leaves
      // no dr.drtest.value entry behind.
      assertTrue(run("DrChangeSystemPropertyAndStoreOld", "key", "drtest.value", "value", "dr").startsWith("SUCCESS"));
      assertTrue(read("cust_config/version1/local.properties").contains("drtest.value=dr"));
      assertTrue(run("DrRestoreOriginalSystemProperty", "key", "drtest.value").startsWith("SUCCESS"));
      String local = read("cust_config/version1/local.properties");
      assertTrue(local.contains("drtest.value=original") && !local.contains("dr.drtest.value"), local);
      // drunset.value was not set before; after two changes and one restore it must be gone again,
      // so the second change must not replace the remembered unset state with dr1.
      run("DrChangeSystemPropertyAndStoreOld", "key", "drunset.value", "value", "dr1");
      run("DrChangeSystemPropertyAndStoreOld", "key", "drunset.value", "value", "dr2");
      run("DrRestoreOriginalSystemProperty", "key", "drunset.value");
      assertFalse(read("cust_config/version1/local.properties").contains("drunset"), "an unset key is unset again");

      // The UI is initialized first; entering DR mode must then send it the disaster recovery mode
      // message.
      call("/envgui", "Initialize", Map.of());
      assertTrue(run("DrUISetDrMode", "enter", "true").startsWith("SUCCESS"));
      awaitTrue(() -> sent("/gui/xenvdisasterrecoverymode"), "the UI was not told");
   }

   @Test
   void configUpdateIsForwardedToTheRegisters() throws Exception {
      // A second engine is started as register 2, and ConfigUpdate must reach its
      // local.properties, where the register applies it through ConfigUpdateNoForward and does not
      // send it on.
      RunningXenvironment.startRegister();
      awaitTrue(() -> read("res/data/registrationdata.xml").contains("<regNum>2</regNum>"), "the register did not register");
      run("ConfigUpdate", "forwarded.setting", "yes");
      assertTrue(read("reg2/cust_config/version1/local.properties").contains("forwarded.setting=yes"));
      assertTrue(read("reg2/log/xenvironment.log").contains("atoms.ConfigUpdateNoForward"), "the register forwarded again");
   }

   @Test
   void systemStateAndRollingClose() throws Exception {
      // STORE_CLOSING followed by a rolling close end of cycle opens the register, which sysinfo
      // reports as OPEN; closing again reports CLOSED, a plain end of cycle then closes the store,
      // and a further end of cycle fails because the store is no longer closing.
      assertEquals("SUCCESS Updated system state to: STORE_CLOSING", run("SetCurrentSystemState", "system_state",
            "STORE_CLOSING"));
      assertEquals("SUCCESS Changed the system state to REGISTER_OPEN", run("EndOfCycle", "isRollingClose", "true"));
      assertTrue(call("/sysinfo", "x", Map.of()).get("htmlResult").contains("OPEN</storeOpenCloseStatus>"));
      run("SetCurrentSystemState", "system_state", "STORE_CLOSING");
      assertTrue(call("/sysinfo", "x", Map.of()).get("htmlResult").contains("CLOSED</storeOpenCloseStatus>"));
      assertEquals("SUCCESS Changed the system state to STORE_CLOSED", run("EndOfCycle"));
      assertTrue(run("EndOfCycle").startsWith("ERROR"), "not closing");

      // IfNotRolling makes out/c only when the run is not a rolling close, so the folder appears
      // only after the second run.
      FileUtils.deleteDirectory(new File("out/c"));
      run("IfNotRolling", "isRollingClose", "true");
      assertFalse(new File("out/c").exists());
      run("IfNotRolling");
      assertTrue(new File("out/c").exists());
   }
}
