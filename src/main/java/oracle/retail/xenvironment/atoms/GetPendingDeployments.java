/*
 * Downloads pending deployments of one configured priority. The deployment retriever first fetches
 * the deployment list from XCenter, then downloads the deployments for that priority. "priority"
 * is parsed through DeploymentPriority.fromValue each time it is used.
 */
package oracle.retail.xenvironment.atoms;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.deployment.DeploymentRetriever;
import oracle.retail.xenvironment.deployment.generated.manifest.DeploymentPriority;

public class GetPendingDeployments
    extends Atom
{
    private static final String PRIORITY = "priority";

    @Inject
    private DeploymentRetriever _deploymentRetriever;

    @Override
    protected ActionResult runAtomImpl()
        throws Exception
    {
        _logger.info("Downloading pending deployments with priority " + this.getDeploymentPriority().value());
        /*
         * Get the deployment list from XCenter.
         */
        _deploymentRetriever.getDeploymentFilesFromXcenter();
        _deploymentRetriever.downloadDeployments(this.getDeploymentPriority());
        return ActionResult.success("Got pending deployments for priority " + this.getDeploymentPriority().value());
    }

    @Override
    protected void validateConfigs()
    {
        // Validation consists only of parsing "priority"; no assertSet is made for it.
        this.getDeploymentPriority();
    }

    private DeploymentPriority getDeploymentPriority()
    {
        return DeploymentPriority.fromValue(this.config().get(PRIORITY));
    }
}
