package oracle.retail.xenvironment.deployment.location;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The {@link IDeploymentLocationInfo} implementors of the application context, keyed by their deployment type.
 */
public class DefaultDeploymentLocationMap implements DeploymentLocationMap {

  private final Map<String, IDeploymentLocationInfo> _locationInfos = new HashMap<>();

  @Override
  public IDeploymentLocationInfo get(String argDeploymentType) {
    return _locationInfos.get(argDeploymentType);
  }

  /**
   * @param argLocationInfos every deployment location known
   */
  @Inject
  public void setLocationInfos(List<IDeploymentLocationInfo> argLocationInfos) {
    for (IDeploymentLocationInfo info : argLocationInfos) {
      _locationInfos.put(info.getDeploymentType(), info);
    }
  }
}
