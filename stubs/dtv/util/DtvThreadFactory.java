/*
 * Stand-in for the Xstore framework's dtv.util.DtvThreadFactory (its maker's code, not served).
 */
package dtv.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DtvThreadFactory {
   /**
    * @param argName the prefix of the thread names
    * @return a factory of numbered daemon threads
    */
   public static ThreadFactory makeForDaemons(String argName) {
      AtomicInteger count = new AtomicInteger();
      return r -> {
         Thread t = new Thread(r, argName + "-" + count.incrementAndGet());
         t.setDaemon(true);
         return t;
      };
   }
}
