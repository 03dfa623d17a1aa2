/*
 * Stand-in for the Xstore framework's dtv.util.LoggingThreadGroup (its maker's code, not served): a thread group
 * that logs what its threads do not catch.
 */
package dtv.util;

import org.apache.logging.log4j.Logger;

public class LoggingThreadGroup extends ThreadGroup {
   private final Logger _logger;

   public LoggingThreadGroup(String argName, Logger argLogger) {
      super(argName);
      _logger = argLogger;
   }

   @Override
   public void uncaughtException(Thread argThread, Throwable argEx) {
      _logger.error("Uncaught exception in thread " + argThread.getName(), argEx);
   }
}
