/*
 * Stand-in for the Xstore framework's dtv.util.DateUtils (its maker's code, not served).
 */
package dtv.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtils {
   private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]");

   /** @return the current date and time */
   public static Date getNewDate() {
      return new Date();
   }

   /**
    * @param argIso a date-time such as 2016-11-30T00:34:11-0500
    * @return the date, or null when it cannot be parsed
    */
   public static Date parseIso(String argIso) {
      try {
         return Date.from(OffsetDateTime.parse(argIso, ISO).toInstant());
      }
      catch (RuntimeException ex) {
         return null;
      }
   }
}
