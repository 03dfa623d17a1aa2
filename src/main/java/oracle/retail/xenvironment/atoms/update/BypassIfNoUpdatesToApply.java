/*
 * Lets the action continue when any category not configured as downloaded-means-applied has files
 * waiting in its destination, and bypasses otherwise.
 */
package oracle.retail.xenvironment.atoms.update;

import java.io.File;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;

public class BypassIfNoUpdatesToApply extends Atom {

	@Inject
	private UpdateHelper _updateHelper;

	@Override
	protected ActionResult runAtomImpl() {
		for (String category : _updateHelper.getCategories()) {
			if (_updateHelper.isDownloadedMeansApplied(category) == false) {
				File[] fileList = _updateHelper.getDestinationFileList(category);
				// A null listing is treated like an empty one, and the first category with files
				// ends the scan with success.
				if ((fileList != null) && (fileList.length > 0)) {
					return ActionResult.success("Found one or more updates that need to be applied (" + category + ')');
				}
			}
		}
		return ActionResult.bypass("No categories contain updates to apply.");
	}

	@Override
	protected void validateConfigs() {
		//Intentionally blank - nothing to validate here.
	}
}
