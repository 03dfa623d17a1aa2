/*
 * Maps the DATA type to a store-close or an immediate data directory from XenvConfig, passing each
 * through the platform path parser. It has no marker override, so the marker is null.
 */
package oracle.retail.xenvironment.deployment.location;

import java.nio.file.Paths;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about a data type deployment.
 */
public final class DataDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public DataDeploymentLocationInfo() {
    super("DATA");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    switch (argDeploymentPriority) {
      case STORE_CLOSE:
        // Paths.get(...).toString() parses the configured string as a platform path. A string the
        // platform cannot parse throws InvalidPathException.
        return Paths.get(_xenvConfig.getXadminDeploymentDownloadDataCloseDirectory()).toString();
      case IMMEDIATE:
        return Paths.get(_xenvConfig.getXadminDeploymentDownloadDataImmediateDirectory()).toString();
    }
    // Reached only for a priority with no case above.
    throw new IllegalArgumentException(String.valueOf(argDeploymentPriority));
  }

}
