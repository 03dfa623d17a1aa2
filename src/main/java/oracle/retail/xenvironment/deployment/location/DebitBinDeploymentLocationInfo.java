/*
 * Maps the DEBITBIN deployment type to one download directory and one marker file from the
 * injected XenvConfig. The same pair is used for every priority.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about a DebitBin deployment type.
 */
public final class DebitBinDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public DebitBinDeploymentLocationInfo() {
    super("DEBITBIN");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    return _xenvConfig.getXadminDeploymentDownloadDebitBinDirectory();
  }

  @Override
  protected String getMarkerPath(DeploymentPriority argDeploymentPriority) {
    // Overrides the base default of null, so this type always reports a marker path.
    return _xenvConfig.getXadminDeploymentDownloadDebitBinMarker();
  }
}
