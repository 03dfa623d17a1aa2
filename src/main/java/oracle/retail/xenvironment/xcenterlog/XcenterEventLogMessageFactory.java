/*
 * Builds event and deployment log messages. Each one is stamped with the org and retail location
 * IDs from the injected config and the current time in milliseconds. Event messages also take the
 * register number as their workstation ID, a fixed category, and a log level taken from an
 * ActionState, which defaults to ERROR. Deployment messages have shortcuts for the file-downloaded
 * and manifest-downloaded phases. The injected config must be set before any method is called, or
 * dereferencing it throws NullPointerException.
 */
package oracle.retail.xenvironment.xcenterlog;

import dtv.ipc.ActionState;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.deployment.DeploymentFileStatus;
import oracle.retail.xenvironment.deployment.DeploymentPhase;

public final class XcenterEventLogMessageFactory {

   /**
    * This is the only category used for event messages, because no public method accepts another.
    */
   private static final String DEFAULT_CATEGORY = "dtv.xenvironment.task";

   @Inject
   private XenvConfig _xenvConfig;

   public XcenterDeploymentLogMessage getNewXcenterDeploymentLogMessage(long argDeploymentId,
                                                                        DeploymentPhase argDeploymentPhase,
                                                                        String argRelativeFilePath,
                                                                        DeploymentFileStatus argFileStatus,
                                                                        CharSequence argDetails) {
      // argDetails must be non-null because toString is called on it. Path and status pass through
      // unchanged, and null is allowed.
      return new XcenterDeploymentLogMessage(_xenvConfig.getOrgId(),
            argDeploymentId,
            _xenvConfig.getRetailLocationId(),
            System.currentTimeMillis(),
            argDeploymentPhase,
            argRelativeFilePath,
            argFileStatus,
            argDetails.toString());
   }

   public XcenterEventLogMessage getNewXcenterEventLogMessage(CharSequence argMessage) {
      // Defaults to ActionState.ERROR, so the level is whatever ERROR.getLogLevel returns.
      return getNewXcenterEventLogMessage(argMessage, ActionState.ERROR);
   }

   public XcenterEventLogMessage getNewXcenterEventLogMessage(CharSequence argMessage,
                                                              ActionState argActionState) {
      return getNewXcenterEventLogMessageImpl(argMessage, DEFAULT_CATEGORY, argActionState.getLogLevel());
   }

   public XcenterDeploymentLogMessage newDeploymentFileDownloadLogMessage(Long argDeploymentId,
                                                                          String argRelativeFilePath,
                                                                          DeploymentFileStatus argFileStatus,
                                                                          String argDetails) {
      // argDeploymentId is a Long that gets unboxed to long here, so a null ID throws
      // NullPointerException.
      return getNewXcenterDeploymentLogMessage(argDeploymentId,
            DeploymentPhase.FILE_DOWNLOADED,
            argRelativeFilePath,
            argFileStatus,
            argDetails);
   }

   public XcenterDeploymentLogMessage newDeploymentManifestDownloadLogMessage(long argDeploymentId) {
      // Manifest messages carry no file, so the sender skips path and status but still posts empty
      // details.
      return getNewXcenterDeploymentLogMessage(argDeploymentId, DeploymentPhase.MANIFEST_DOWNLOADED, null, null, "");
   }

   private XcenterEventLogMessage getNewXcenterEventLogMessageImpl(CharSequence argMessage,
                                                                   String argCategory,
                                                                   String argLevel) {
      long orgId = _xenvConfig.getOrgId();
      long retailLocationId = _xenvConfig.getRetailLocationId();
      // The register number fills the workstation ID slot of the event message.
      long registerNumber = _xenvConfig.getRegisterNumber();

      return new XcenterEventLogMessage(
            orgId,
            retailLocationId,
            registerNumber,
            argMessage.toString(),
            argCategory,
            argLevel,
            System.currentTimeMillis());
   }

}
