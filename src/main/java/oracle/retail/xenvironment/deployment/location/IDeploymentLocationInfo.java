package oracle.retail.xenvironment.deployment.location;

import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

/**
 * Interface that the DeploymentLocationInfo implementors must implement.
 */
public interface IDeploymentLocationInfo {
  /**
   * Simple interface to describe the locations that files should be downloaded to and the marker
   * file that should be generated for that deployment type. This is read-only - no setters.
   */
  interface ILocationInfo {
    /**
     * Directory path taken from configuration; nothing here checks that it exists.
     */
    String destinationDir();

    /**
     * May be null when the deployment type has no marker file, which is the
     * AbstractDeploymentLocationInfo default.
     */
    String markerFilename();
  }

  /**
   * Get deployment type according to this mapping.
   * 
   * @return The deployment type string.
   */
  String getDeploymentType();

  /**
   * Get the locations for a deployment type at a deployment priority.
   * 
   * @param argDeploymentPriority The desired deployment priority.
   * @return An instance of {@link ILocationInfo}.
   */
  ILocationInfo getLocationInfo(DeploymentPriority argDeploymentPriority);
}
