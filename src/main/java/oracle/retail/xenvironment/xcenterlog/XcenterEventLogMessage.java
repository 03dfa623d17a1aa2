package oracle.retail.xenvironment.xcenterlog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds a log message to be sent to the Xcenter server.
 *
 */
@XmlRootElement(name = "message")
@XmlAccessorType(XmlAccessType.FIELD)
public class XcenterEventLogMessage {

   /**
    * Bound by field, like the deployment message, so renaming a field changes the persisted XML
    * that is read back before sending.
    */
   private String _logCategory;
   private String _logMessage;
   private long _logTimestamp;
   private long _orgId;
   private long _retailLocationId;
   /**
    * The factory fills this from the register number.
    */
   private long _workstationId;
   /**
    * Level and timestamp have no setters, so after construction only unmarshalling can change
    * them.
    */
   private String _logLevel;

   /**
    * For JAXB to instantiate.
    */
   public XcenterEventLogMessage() {
      super();
   }

   /**
    * The IDs go through their setters, while the text fields and timestamp are assigned directly.
    * No argument is checked, so null strings are stored as given.
    */
   public XcenterEventLogMessage(long argOrgId,
                                 long argRetailLocationId,
                                 long argWorkstationId,
                                 String argLogMessage,
                                 String argLogCategory,
                                 String argLogLevel,
                                 long argTimeStamp) {
      setOrgId(argOrgId);
      setRetailLocationId(argRetailLocationId);
      setWorkstationId(argWorkstationId);
      _logMessage = argLogMessage;
      _logCategory = argLogCategory;
      _logLevel = argLogLevel;
      _logTimestamp = argTimeStamp;
   }

   /**
    * Get the log category.
    *
    * @return the log category.
    */
   public String getLogCategory() {
      return _logCategory;
   }

   /**
    * Get the log level.
    *
    * @return the log level.
    */
   public String getLogLevel() {
      return _logLevel;
   }

   /**
    * Get the log message.
    *
    * @return the log message.
    */
   public String getLogMessage() {
      return _logMessage;
   }

   /**
    * Get the log timestamp (in milliseconds since 1970).
    *
    * @return the log timestamp.
    */
   public long getLogTimestamp() {
      return _logTimestamp;
   }

   /**
    * Get the organization ID.
    *
    * @return the organization ID.
    */
   public long getOrgId() {
      return _orgId;
   }

   /**
    * Get the retail location ID.
    *
    * @return the retail location ID.
    */
   public long getRetailLocationId() {
      return _retailLocationId;
   }

   /**
    * Get the workstation ID.
    *
    * @return the workstation ID.
    */
   public long getWorkstationId() {
      return _workstationId;
   }

   /**
    * Set the log category.
    *
    * @param argLogCategory the log category to set
    */
   public void setLogCategory(String argLogCategory) {
      _logCategory = argLogCategory;
   }

   /**
    * Set the log message.
    *
    * @param argLogMessage the log message to set
    */
   public void setLogMessage(String argLogMessage) {
      _logMessage = argLogMessage;
   }

   /**
    * Set the organization Id.
    *
    * @param argOrgId the organization Id to set
    */
   public void setOrgId(long argOrgId) {
      _orgId = argOrgId;
   }

   /**
    * Set the retail location ID.
    *
    * @param argRetailLocationId the retail location ID to set
    */
   public void setRetailLocationId(long argRetailLocationId) {
      _retailLocationId = argRetailLocationId;
   }

   /**
    * Set the workstation ID.
    *
    * @param argWorkstationId the workstation ID to set
    */
   public void setWorkstationId(long argWorkstationId) {
      _workstationId = argWorkstationId;
   }

}
