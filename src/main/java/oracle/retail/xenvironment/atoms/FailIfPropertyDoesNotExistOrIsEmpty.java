/*
 * Fails when the configured property name resolves to nothing or to an empty string in the
 * Xenvironment properties, and succeeds otherwise.
 */
package oracle.retail.xenvironment.atoms;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvironmentProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * This atom should fail if the specified property from XenvironmentProperties does not exist
 * or has an empty value.
 *
 */
public class FailIfPropertyDoesNotExistOrIsEmpty
	extends Atom
{
	private static final String PROPERTY = "property";

	@Inject
	private XenvironmentProperties _properties;

	protected String getPropertyName() {
		return config().get(PROPERTY);
	}

	@Override
	protected ActionResult runAtomImpl() {
		String propertyName = getPropertyName();
		String property = _properties.get(propertyName);
		// StringUtils.isEmpty treats a missing property (null) and "" the same, so both give the
		// error result.
		if (StringUtils.isEmpty(property)) {
			return ActionResult.error("Property " + propertyName + " does not exist or has an empty value.");
		}
		// The success message includes the property's value as it stands.
		return ActionResult.success("Property " + propertyName + " exists and has value " + property);
	}

	@Override
	protected void validateConfigs() {
		assertSet(PROPERTY);
	}
}
