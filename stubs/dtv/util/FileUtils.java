/*
 * Stand-in for the Xstore framework's dtv.util.FileUtils (its maker's code, not served), on java.nio and
 * commons-io.
 */
package dtv.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FileUtils {

   public static String calculateMd5(File argFile) throws IOException {
      return digest(argFile, "MD5");
   }

   public static String calculateSHA1(File argFile) throws IOException {
      return digest(argFile, "SHA-1");
   }

   public static String calculateSha512(File argFile) throws IOException {
      return digest(argFile, "SHA-512");
   }

   public static void copyFile(File argSource, File argDestination) throws IOException {
      ensureParent(argDestination);
      Files.copy(argSource.toPath(), argDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }

   /** Deletes the file after the delay (milliseconds), in the background when the delay is not zero. */
   public static void deleteFileWithDelay(File argFile, long argDelayMillis) {
      if (argDelayMillis <= 0) {
         argFile.delete();
         return;
      }
      Thread t = new Thread(() -> {
         try {
            Thread.sleep(argDelayMillis);
         }
         catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
         }
         argFile.delete();
      });
      t.setDaemon(true);
      t.start();
   }

   /** Makes the folder (and its parents) when it is missing. */
   public static void ensureFileExists(File argDirectory) throws IOException {
      makeDir(argDirectory);
   }

   /**
    * @param argDirectory the folder to list
    * @param argRegex the pattern the whole file name must match
    * @param argFlags java.util.regex.Pattern flags
    * @return the matching files of the folder, sorted by name; empty when there are none
    */
   public static File[] getFileList(File argDirectory, String argRegex, int argFlags) {
      Pattern pattern = Pattern.compile(argRegex, argFlags);
      File[] files = argDirectory.listFiles(f -> pattern.matcher(f.getName()).matches());
      if (files == null) {
         return new File[0];
      }
      Arrays.sort(files);
      return files;
   }

   /** @return the names of {@link #getFileList(File, String, int)} */
   public static String[] getFileListAsStrings(File argDirectory, String argRegex, int argFlags) {
      return Arrays.stream(getFileList(argDirectory, argRegex, argFlags)).map(File::getName).toArray(String[]::new);
   }

   public static Writer getFileWriter(File argFile) throws IOException {
      return getFileWriter(argFile, false);
   }

   public static Writer getFileWriter(File argFile, boolean argAppend) throws IOException {
      ensureParent(argFile);
      return new FileWriter(argFile, StandardCharsets.UTF_8, argAppend);
   }

   public static OutputStream getOutputStream(File argFile) throws IOException {
      ensureParent(argFile);
      return new FileOutputStream(argFile);
   }

   public static void makeDir(File argDirectory) throws IOException {
      Files.createDirectories(argDirectory.toPath());
   }

   /** Moves the file, replacing the destination; failures are thrown as UncheckedIOException. */
   public static void moveFile(File argSource, File argDestination) {
      try {
         ensureParent(argDestination);
         Files.move(argSource.toPath(), argDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      catch (IOException ex) {
         throw new UncheckedIOException(ex);
      }
   }

   public static void writeFile(File argFile, String argContents) throws IOException {
      ensureParent(argFile);
      Files.write(argFile.toPath(), argContents.getBytes(StandardCharsets.UTF_8));
   }

   private static String digest(File argFile, String argAlgorithm) throws IOException {
      try (InputStream in = Files.newInputStream(argFile.toPath())) {
         MessageDigest md = MessageDigest.getInstance(argAlgorithm);
         byte[] buf = new byte[8192];
         for (int n; (n = in.read(buf)) > 0;) {
            md.update(buf, 0, n);
         }
         StringBuilder sb = new StringBuilder();
         for (byte b : md.digest()) {
            sb.append(String.format("%02x", b));
         }
         return sb.toString();
      }
      catch (NoSuchAlgorithmException ex) {
         throw new IllegalStateException(ex);
      }
   }

   private static void ensureParent(File argFile) throws IOException {
      File parent = argFile.getAbsoluteFile().getParentFile();
      if (parent != null) {
         Files.createDirectories(parent.toPath());
      }
   }
}
