package oracle.retail.xenvironment.action;

import dtv.util.jaxb.JaxbHelper;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB root "BusinessDateData" holding a single date.
 */
@XmlType
@XmlRootElement(name = "BusinessDateData")
public class LastKnownBusinessDate
{

   /**
    * The adapter converts between LocalDate and XML text. required = true does not stop
    * unmarshalling a document without the element; the field is then null.
    */
   @XmlJavaTypeAdapter(value = JaxbHelper.LocalDateXMLAdapter.class, type = LocalDate.class)
   @XmlElement(name = "LastKnownBusinessDateTime", required = true)
   private LocalDate _lastKnownBusinessDate;

   /**
    * NO ARGUMENT constructor for JaxB.
    */
   public LastKnownBusinessDate()
   {
      // EMPTY NO ARGUMENT constructor for JaxB.
   }

   /**
    * ARGUMENT constructor for {@link LastKnownBusinessDate}.
    *
    * @param argLastKnownBusinessDate the last known business date
    */
   public LastKnownBusinessDate(LocalDate argLastKnownBusinessDate)
   {
      // No null check; a null date is kept as is.
      _lastKnownBusinessDate = argLastKnownBusinessDate;

   }

   /**
    * This method reads the {@code _lastKnownBusinessDate} property to be returned.
    *
    * @return The {@code _lastKnownBusinessDate} property, of type {@link LocalDate}, to be returned
    */
   public LocalDate getLastKnownBusinessDate()
   {
      return _lastKnownBusinessDate;
   }

}
