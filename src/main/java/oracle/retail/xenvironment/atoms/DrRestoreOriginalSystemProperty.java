package oracle.retail.xenvironment.atoms;

import java.io.IOException;
import java.util.Properties;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfigKey;
import oracle.retail.xenvironment.config.XenvironmentProperties;

import org.springframework.util.StringUtils;

/**
 * Replace the value of the system property back with the old value and then remove the
 * old property entry.
 *
 */
public class DrRestoreOriginalSystemProperty
	extends Atom
{
	/**
	 * Key to use to access system property.
	 */
	private static final String KEY = "key";

	@Inject
	private XenvironmentProperties _xenvironmentProperties;

	@Override
	protected ActionResult runAtomImpl()
		throws IOException
	{
		_logger.debug("Key: " + getKey());

		//Every time this is called, there will be a read of the properties file.
		Properties p = XenvironmentProperties.readLocalProperties();

		// Without a dr.<key> entry the property is left untouched, but the dr entry is still
		// deleted below. An empty or missing saved value means there was no original, so the key
		// is removed.
		if (p.containsKey("dr." + getKey())) {
			//Restore the stored value, or remove the property if none was stored
			if (StringUtils.isEmpty(p.getProperty("dr." + getKey()))) {
				//This needs to be deleted
				_xenvironmentProperties.deleteLocalProperty(XenvConfigKey.valueOf(getKey()));
			} else {
				// The saved original is written back before its dr.<key> entry is removed.
				_xenvironmentProperties.setLocalProperty(XenvConfigKey.valueOf(getKey()),
						p.getProperty("dr." + getKey()));
			}

		}

		//Delete "old" property value
		_xenvironmentProperties.deleteLocalProperty(XenvConfigKey.valueOf("dr." + getKey()));

		return ActionResult.success("Value successfully updated.");
	}

	@Override
	protected void validateConfigs() {
	}

	/**
	 * Returns the name of the system property to use
	 * 
	 * @return the system property name
	 */
	private String getKey() {
		return config().get(KEY);
	}

}
