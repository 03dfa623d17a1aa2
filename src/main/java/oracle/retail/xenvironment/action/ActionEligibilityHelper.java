/*
 * Records and checks the last business date on which an action finished without error, so a
 * once-per-business-date action runs only once. saveLastKnownBusinessDate writes the date as XML,
 * and hasAlreadyRunToday reads it back and compares.
 */
package oracle.retail.xenvironment.action;

import dtv.util.jaxb.JaxbHelper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

import javax.xml.bind.JAXBException;

class ActionEligibilityHelper {

   static void saveLastKnownBusinessDate(LocalDate argCurrentBusinessDate, File argLastKnownBusinessDateFile)
      throws JAXBException, IOException {
      Action._logger.info("Saving last known business date of " + argCurrentBusinessDate + " to "
         + argLastKnownBusinessDateFile.getAbsolutePath());

      JaxbHelper.marshal(new LastKnownBusinessDate(argCurrentBusinessDate), argLastKnownBusinessDateFile);
   }

   static boolean hasAlreadyRunToday(LocalDate argCurrentBusinessDate, File lastKnownBusinessDateFile) {
      if (lastKnownBusinessDateFile.exists()) {
         try {
            final LastKnownBusinessDate last = JaxbHelper.unmarshalXml(LastKnownBusinessDate.class, lastKnownBusinessDateFile);
            // A stored date equal to or later than the current one counts as already run; only an
            // earlier stored date allows another run.
            return !last.getLastKnownBusinessDate().isBefore(argCurrentBusinessDate);

         } catch (JAXBException | IOException ex) {
            // An unreadable file is treated as not having run yet.
         }
      }
      // A missing file means the action has not run yet.
      return false;
   }
}
