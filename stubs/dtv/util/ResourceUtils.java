/*
 * Stand-in for the Xstore framework's dtv.util.ResourceUtils (its maker's code, not served).
 */
package dtv.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceUtils {
   /**
    * @param argName a file path, else a class path resource
    * @return its properties, or null when there is none
    */
   public static Properties getProperties(String argName) {
      try (InputStream in = new File(argName).isFile() ? new FileInputStream(argName)
            : ResourceUtils.class.getClassLoader().getResourceAsStream(argName)) {
         if (in == null) {
            return null;
         }
         Properties props = new Properties();
         props.load(in);
         return props;
      }
      catch (IOException ex) {
         return null;
      }
   }
}
