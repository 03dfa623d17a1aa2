/*
 * Stand-in for the Xstore framework's dtv.util.config.SystemPropertiesLoader (its maker's code, not served): loads
 * system.properties (the working folder's, else the class path's) into the system properties, without replacing
 * those already set on the command line.
 */
package dtv.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemPropertiesLoader {
   private static final String FILE_NAME = "system.properties";

   public void loadSystemProperties() throws IOException {
      File file = new File(FILE_NAME);
      String location = file.isFile() ? file.getAbsolutePath()
            : String.valueOf(getClass().getClassLoader().getResource(FILE_NAME));
      try (InputStream in = file.isFile() ? new FileInputStream(file)
            : getClass().getClassLoader().getResourceAsStream(FILE_NAME)) {
         if (in == null) {
            throw new IOException(FILE_NAME + " not found");
         }
         Properties props = new Properties();
         props.load(in);
         for (String name : props.stringPropertyNames()) {
            if (System.getProperty(name) == null) {
               System.setProperty(name, props.getProperty(name));
            }
         }
      }
      System.setProperty("dtv.system.properties.location", location);
   }
}
