/*
 * Maps the CONFIG type to one download directory from XenvConfig for every priority. It has no
 * marker, so markerFilename() gives the base default of null.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about a Config deployment type.
 */
public class ConfigDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public ConfigDeploymentLocationInfo() {
    super("CONFIG");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    return _xenvConfig.getXadminDeploymentDownloadConfigDirectory();
  }
}
