/*
 * Maps the ENVUPD deployment type to one environment download directory and one marker file from
 * XenvConfig. Both are the same whatever the priority.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * EnvUpd deployment type location information.
 */
public final class EnvUpdDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public EnvUpdDeploymentLocationInfo() {
    super("ENVUPD");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    return _xenvConfig.getXadminDeploymentDownloadEnvironmentDirectory();
  }

  @Override
  protected String getMarkerPath(DeploymentPriority argDeploymentPriority) {
    // Overrides the null default, so ENVUPD locations always carry a marker.
    return _xenvConfig.getXadminDeploymentDownloadEnvironmentMarker();
  }
}
