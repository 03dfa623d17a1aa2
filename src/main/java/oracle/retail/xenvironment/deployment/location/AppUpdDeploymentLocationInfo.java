/*
 * Maps the APPUPD deployment type to an update directory and a marker file, both chosen by
 * priority. The paths come from the injected XenvConfig each time the base class's location info
 * is queried. IMMEDIATE and STORE_CLOSE each have their own pair.
 */
package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Returns information about an AppUpd deployment type.
 */
public final class AppUpdDeploymentLocationInfo extends AbstractDeploymentLocationInfo {

  /**
   * Constructor.
   */
  public AppUpdDeploymentLocationInfo() {
    super("APPUPD");
  }

  @Override
  protected String getFileDownloadPath(DeploymentPriority argDeploymentPriority){
    // A null priority makes this enum switch throw NullPointerException before any case is tried.
    switch (argDeploymentPriority){
    case IMMEDIATE:
      return _xenvConfig.getXadminDeploymentDownloadApplicationUpdateImmediateDirectory();
    case STORE_CLOSE:
      return _xenvConfig.getXadminDeploymentDownloadApplicationUpdateDirectory();
    }
    // Reached only for a priority value with no case above.
    throw new IllegalArgumentException(String.valueOf(argDeploymentPriority));
  }

  @Override
  protected String getMarkerPath(DeploymentPriority argDeploymentPriority) {
    // Uses the same priority split as the directory, so each marker pairs with its own directory.
    switch (argDeploymentPriority){
    case IMMEDIATE:
      return _xenvConfig.getXadminDeploymentDownloadApplicationUpdateImmediateMarker();
    case STORE_CLOSE:
      return _xenvConfig.getXadminDeploymentDownloadApplicationUpdateMarker();
    }
    throw new IllegalArgumentException(String.valueOf(argDeploymentPriority));
  }
}
