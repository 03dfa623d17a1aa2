/*
 * Stand-in for the Xstore framework's dtv.util.xenvironment.PendingUpdateData (its maker's code, not served): the
 * XML of the pending update marker.
 */
package dtv.util.xenvironment;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PendingUpdateData")
public class PendingUpdateData {
   private String _gracePeriodStartTime;

   /** @return when the grace period began, as an ISO local date-time */
   public String getGracePeriodStartTime() {
      return _gracePeriodStartTime;
   }

   public void setGracePeriodStartTime(String argStart) {
      _gracePeriodStartTime = argStart;
   }
}
