/*
 * Holds one deployment progress record: org, retail location, deployment ID, phase, an optional
 * file path and status, details and a timestamp. JAXB binds it to the XML root element
 * "deploymentLogMessage". Values are set only by the full constructor, or by JAXB when it
 * unmarshals a file. Callers can read them through getters but cannot change them.
 */
package oracle.retail.xenvironment.xcenterlog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.retail.xenvironment.deployment.DeploymentFileStatus;
import oracle.retail.xenvironment.deployment.DeploymentPhase;

/**
 * With field access, JAXB reads and writes the private fields directly, so no setters are needed
 * for binding.
 */
@XmlRootElement(name = "deploymentLogMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class XcenterDeploymentLogMessage {

   private long _deploymentId;
   private DeploymentPhase _deploymentPhase;
   private String _details;
   private DeploymentFileStatus _fileStatus;
   private long _logTimestamp;
   private long _orgId;
   private String _relativeFilePath;
   private long _retailLocationId;

   /**
    * For JAXB to instantiate.
    */
   public XcenterDeploymentLogMessage() {
      // Every field stays at its default (0 or null) until JAXB fills it from XML.
      super();
   }

   /**
    * Path, status and details may be null. For example, the factory's manifest message passes null
    * path and status and "" details.
    */
   public XcenterDeploymentLogMessage(long argOrgId,
                                      long argDeploymentId,
                                      long argRetailLocationId,
                                      long argTimestamp,
                                      DeploymentPhase argDeploymentPhase,
                                      String argRelativeFilePath,
                                      DeploymentFileStatus argFileStatus,
                                      String argDetails) {
      _orgId = argOrgId;
      _deploymentId = argDeploymentId;
      _retailLocationId = argRetailLocationId;
      _logTimestamp = argTimestamp;
      _deploymentPhase = argDeploymentPhase;
      _relativeFilePath = argRelativeFilePath;
      _fileStatus = argFileStatus;
      _details = argDetails;
   }

   public long getDeploymentId() {
      return _deploymentId;
   }

   public DeploymentPhase getDeploymentPhase() {
      return _deploymentPhase;
   }

   public String getDetails() {
      return _details;
   }

   public DeploymentFileStatus getFileStatus() {
      return _fileStatus;
   }

   public long getLogTimestamp() {
      return _logTimestamp;
   }

   public long getOrgId() {
      return _orgId;
   }

   public String getRelativeFilePath() {
      return _relativeFilePath;
   }

   public long getRetailLocationId() {
      return _retailLocationId;
   }

}
