/*
 * Maps the TRANSARMOR_BIN type string, which getDeploymentType() reports, to one download
 * directory and one marker file from XenvConfig. Both are the same for every priority.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about a TransArmor deployment type.
 */
public class TransarmorDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public TransarmorDeploymentLocationInfo() {
    super("TRANSARMOR_BIN");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    return _xenvConfig.getXadminDeploymentDownloadTransarmorBinDirectory();
  }

  @Override
  protected String getMarkerPath(DeploymentPriority argDeploymentPriority) {
    // Overrides the base default of null, so this type always reports a marker file.
    return _xenvConfig.getXadminDeploymentDownloadTransarmorBinMarker();
  }
}
