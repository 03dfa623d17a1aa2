package oracle.retail.xenvironment.atoms;

import java.io.IOException;
import java.util.Properties;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfigKey;
import oracle.retail.xenvironment.config.XenvironmentProperties;

/**
 * Store the value of the system property in a new dr specific property and then replace 
 * the system property with the new value.
 *
 */
public class DrChangeSystemPropertyAndStoreOld
	extends Atom
{
	/**
	 * Config for the new value of the system property.
	 */
	private static final String VALUE = "value";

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
		String key = getKey();
		String value = getValue();

		_logger.debug("Key: " + key + " New Value: " + value);

		//Every time this is called, there will be a read of the properties file though it might only have changed the first time.
		Properties localProperties = XenvironmentProperties.readLocalProperties();

		// Refusing when dr.<key> exists keeps a second run from overwriting the saved original
		// with the already-changed value. The old value is saved before the new one is written; a
		// key absent locally is saved as null, which the restore atom treats as "delete the key".
		if (localProperties.containsKey("dr." + key)) {
			//We have already overwritten this so there's nothing to do
			return ActionResult.error("The DR key already exists for " + key);
		} else {
			//We need to store the current value and update it to the new value

			//Store old Value
			_xenvironmentProperties.setLocalProperty(XenvConfigKey.valueOf("dr." + key),
					localProperties.getProperty(key));

			//Set new Value
			_xenvironmentProperties.setLocalProperty(XenvConfigKey.valueOf(key), value);
		}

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

	/**
	 * Gets the new value for the system property
	 * 
	 * @return the new value
	 */
	private String getValue() {
		return config().get(VALUE);
	}
}
