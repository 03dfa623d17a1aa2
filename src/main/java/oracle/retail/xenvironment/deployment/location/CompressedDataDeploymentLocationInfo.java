/*
 * Maps COMPRESSED_DATA to a store-close or an immediate data directory read from XenvConfig. It
 * has no marker override, so markerFilename() returns the base default of null.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about a compressed data type deployment.
 */
public final class CompressedDataDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public CompressedDataDeploymentLocationInfo() {
    super("COMPRESSED_DATA");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority) {
    // Reads the same two config getters that DataDeploymentLocationInfo uses.
    switch (argDeploymentPriority) {
      case STORE_CLOSE:
        return _xenvConfig.getXadminDeploymentDownloadDataCloseDirectory();
      case IMMEDIATE:
        return _xenvConfig.getXadminDeploymentDownloadDataImmediateDirectory();
    }
    // Any priority value not handled above ends here.
    throw new IllegalArgumentException(String.valueOf(argDeploymentPriority));
  }
}
