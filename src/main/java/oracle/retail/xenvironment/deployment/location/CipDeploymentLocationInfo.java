/*
 * Maps the CIP deployment type to a single download directory and marker file, both read from the
 * injected XenvConfig. The priority does not change either path.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about a CIP deployment type.
 */
public final class CipDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public CipDeploymentLocationInfo() {
    super("CIP");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    // Every priority yields this same directory.
    return _xenvConfig.getXadminDeploymentDownloadCipherDirectory();
  }

  @Override
  protected String getMarkerPath(DeploymentPriority argDeploymentPriority) {
    // Overrides the base default of null, so CIP always reports a marker.
    return _xenvConfig.getXadminDeploymentDownloadCipherMarker();
  }
}
