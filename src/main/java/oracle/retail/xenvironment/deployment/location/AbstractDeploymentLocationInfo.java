package oracle.retail.xenvironment.deployment.location;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Provide convenience methods to reduce dependency on specific getters in the {@link XenvConfig}
 * class. The deployment type related locations are gathered in the subclasses of this class.
 */
public abstract class AbstractDeploymentLocationInfo implements IDeploymentLocationInfo {

  private final String _deploymentType;
  /**
   * Field-injected, so it is still null while the constructor runs; subclasses may read it only
   * inside the path methods, which run after injection.
   */
  @Inject
  protected XenvConfig _xenvConfig;

  /**
   * Constructor.
   * 
   * @param argDeploymentType The deployment type string that this class handles.
   */
  AbstractDeploymentLocationInfo(String argDeploymentType) {
    super();

    _deploymentType = argDeploymentType;
  }

  @Override
  public final String getDeploymentType() {
    return _deploymentType;
  }

  @Override
  public IDeploymentLocationInfo.ILocationInfo getLocationInfo(DeploymentPriority argDeploymentPriority) {
    // The returned object calls back on every access, so an unsupported priority throws only when
    // destinationDir or markerFilename is called, not here.
    return new IDeploymentLocationInfo.ILocationInfo() {
      @Override
      public String destinationDir() {
        return getFileDownloadPath(argDeploymentPriority);
      }

      @Override
      public String markerFilename() {
        return getMarkerPath(argDeploymentPriority);
      }
    };
  }

  /**
   * Return the path to the directory a specific deployment type's files should be downloaded to.
   * 
   * @return File download path.
   */
  protected abstract String getFileDownloadPath(DeploymentPriority argDeploymentPriority);


  /**
   * Return the path of the marker file for this deployment type.
   * 
   * @return The marker path, or {@code null} if this deployment type has none.
   */
  protected String getMarkerPath(DeploymentPriority argDeploymentPriority) {
    // Default for types with no marker file, so callers of markerFilename must handle null.
    return null;
  }

}
