/*
 * Stand-in for the Xstore framework's dtv.util.zip.Zip (its maker's code, not served), on java.util.zip.
 */
package dtv.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Zip {
   /** Extracts every entry of the zip file under the folder. */
   public static void unzip(File argZip, File argDir) throws IOException {
      try (ZipFile zip = new ZipFile(argZip)) {
         Enumeration<? extends ZipEntry> entries = zip.entries();
         while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            File out = new File(argDir, entry.getName());
            if (entry.isDirectory()) {
               out.mkdirs();
            }
            else {
               out.getParentFile().mkdirs();
               try (InputStream in = zip.getInputStream(entry)) {
                  Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
               }
            }
         }
      }
   }
}
