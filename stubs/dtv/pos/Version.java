/*
 * Stand-in for the Xstore framework's dtv.pos.Version (its maker's code, not served): the build date of the
 * framework, here that of this Xenvironment build.
 */
package dtv.pos;

import java.util.Date;

public class Version {
   public static Date getBuildDate() {
      return oracle.retail.xenvironment.Version.getBuildDate();
   }
}
