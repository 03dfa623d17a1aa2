package oracle.retail.xenvironment.config;

import dtv.util.config.ConfigException;
import dtv.util.crypto.DtvEncrypter;
import dtv.util.crypto.EncString;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed reads over a source of settings. A setting that is missing or empty counts as not set.
 */
public abstract class AbstractConfigSet {

	/** Separates the items of an array setting. */
	private static final String ARRAY_SEPARATOR = "[\\s,]+";

	/**
	 * @param argSetting a setting name
	 * @return its values, split at white space and commas; empty when it is not set
	 */
	public String[] array(String argSetting) {
		String value = get(argSetting);
		return StringUtils.isBlank(value) ? new String[0] : value.trim().split(ARRAY_SEPARATOR);
	}

	/** @return whether the setting is "true" (any case); false when it is not set */
	public boolean bool(String argSetting) {
		return bool(argSetting, false);
	}

	/** @return whether the setting is "true" (any case), or the default when it is not set */
	public boolean bool(String argSetting, boolean argDefault) {
		String value = get(argSetting);
		return StringUtils.isEmpty(value) ? argDefault : Boolean.parseBoolean(value.trim());
	}

	/** @return the setting decrypted, or null when it is not set */
	public EncString decrypt(String argSetting) {
		return DtvEncrypter.getInstance("config").decrypt(get(argSetting));
	}

	/** @return the setting's value, or null when it is not set */
	public String get(String argSetting) {
		return getImpl(argSetting);
	}

	/** @return the setting's value, or the default when it is not set */
	public String get(String argSetting, String argDefault) {
		String value = get(argSetting);
		return StringUtils.isEmpty(value) ? argDefault : value;
	}

	/** @return the setting read as the key's type, or null when it is not set */
	public <T> T get(XenvConfigKey<T> argKey) {
		return argKey.parse(StringUtils.defaultIfEmpty(get(argKey.getName()), null));
	}

	/** @throws ConfigException when the setting is not set */
	public int integer(String argSetting) {
		return Integer.parseInt(required(argSetting));
	}

	/** @return the setting as a number, or the default when it is not set */
	public int integer(String argSetting, int argDefault) {
		String value = get(argSetting);
		return StringUtils.isEmpty(value) ? argDefault : Integer.parseInt(value.trim());
	}

	/** @throws ConfigException when the setting is not set */
	public long longNumber(String argSetting) {
		return Long.parseLong(required(argSetting));
	}

	/**
	 * @param argSetting a setting name
	 * @return the raw value of the setting, or null when there is none
	 */
	protected abstract String getImpl(String argSetting);

	private String required(String argSetting) {
		String value = get(argSetting);
		if (StringUtils.isEmpty(value)) {
			throw new ConfigException(argSetting + " not set");
		}
		return value.trim();
	}
}
