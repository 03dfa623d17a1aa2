/*
 * Maps the JRE deployment type to one download directory and one marker file read from the
 * injected XenvConfig. The priority argument does not affect either path.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about a JRE deployment type.
 */
public final class JreDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public JreDeploymentLocationInfo() {
    super("JRE");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    return _xenvConfig.getXadminDeploymentDownloadJREDirectory();
  }

  @Override
  protected String getMarkerPath(DeploymentPriority argDeploymentPriority) {
    // Overrides the base default of null, so a JRE location always has a marker.
    return _xenvConfig.getXadminDeploymentDownloadJREMarker();
  }
}
