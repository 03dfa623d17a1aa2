package oracle.retail.xenvironment.atoms;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfigKey;
import oracle.retail.xenvironment.config.XenvironmentProperties;

/**
 * Creates update directories if they do not exist for each category of updates in the rss config files
 */
public class CreateUpdateDirectories
	extends Atom
{
	@Inject
	private XenvironmentProperties _properties;

	@Override
	protected ActionResult runAtomImpl() throws Exception {
		//create any directories unless they already exist
		_logger.debug("Parsing RSS configs for update directories...");
		for (XenvConfigKey<?> key : _properties.getPropertyNames()) {
			// Only keys shaped like "rss.category.<name>...directory" are treated as update
			// directories.
			if (key.getName().startsWith("rss.category.") && key.getName().endsWith("directory")) {
				String directoryName = _properties.get(key.getName());
				if (!Files.exists(Paths.get(directoryName))) {
					_logger.info("Creating update directory: " + directoryName);
					// Missing parent directories are created too; an existing directory is only
					// logged.
					Files.createDirectories(Paths.get(directoryName));
				} else {
					_logger.debug("Directory already exists: " + directoryName);
				}
			}
		}
		return ActionResult.success("Created update directories.");
	}

	/**
	 * No atom config is needed because the directories come from the Xenvironment properties.
	 */
	@Override
	protected void validateConfigs() {
	}
}
