/*
 * Asks the deployment retriever to fetch the deployment files. Any IOException or JAXBException it
 * throws goes to the caller rather than becoming an error result.
 */
package oracle.retail.xenvironment.atoms;

import java.io.IOException;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.deployment.DeploymentRetriever;

/**
 * Force a download of the deployment files from xcenter
 *
 */
public class ForceDownloadDeploymentFile
	extends Atom
{
	@Inject
	private DeploymentRetriever _deploymentRetriever;

	@Override
	protected ActionResult runAtomImpl()
		throws IOException, JAXBException
	{
		_deploymentRetriever.getDeploymentFilesFromXcenter();
		return ActionResult.success("Downloaded deployment files.");
	}

	@Override
	protected void validateConfigs() {
	}
}
