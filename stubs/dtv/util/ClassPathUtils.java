/*
 * Stand-in for the Xstore framework's dtv.util.ClassPathUtils (its maker's code, not served): finds configuration
 * files in a folder of the class path.
 */
package dtv.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarFile;

public class ClassPathUtils {

   /**
    * @param argDirectory a folder name; every folder of that name at the root of the class path is searched
    * @param argFilter which class path relative file names to keep
    * @return the class path relative names of the matching files, sorted
    */
   public static String[] getDirectoryBasedConfigFileListRelativePaths(String argDirectory,
         Predicate<String> argFilter) {
      TreeSet<String> names = new TreeSet<>();
      try {
         Enumeration<URL> roots = ClassPathUtils.class.getClassLoader().getResources(argDirectory);
         for (URL root : Collections.list(roots)) {
            if ("jar".equals(root.getProtocol())) {
               try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                  jar.stream().map(e -> e.getName())
                        .filter(n -> n.startsWith(argDirectory + "/") && !n.endsWith("/"))
                        .filter(argFilter).forEach(names::add);
               }
            }
            else {
               File[] files = new File(root.toURI()).listFiles(File::isFile);
               for (File file : files == null ? new File[0] : files) {
                  String name = argDirectory + "/" + file.getName();
                  if (argFilter.test(name)) {
                     names.add(name);
                  }
               }
            }
         }
      }
      catch (IOException ex) {
         throw new UncheckedIOException(ex);
      }
      catch (URISyntaxException ex) {
         throw new IllegalStateException(ex);
      }
      return names.toArray(new String[0]);
   }
}
