package oracle.retail.xenvironment.deployment.location;

/**
 * Interface for a map of {@link IDeploymentLocationInfo} implementors, keyed by deployment type.
 */
public interface DeploymentLocationMap {
  /**
   * @param argDeploymentType The deployment type.
   * @return The implementor of {@link IDeploymentLocationInfo} known for the deployment type.
   */
  IDeploymentLocationInfo get(String argDeploymentType);

}
