package oracle.retail.xenvironment.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings of one atom run.
 */
public class ConfigSet extends AbstractConfigSet {

	private final Map<String, String> _settings;

	public ConfigSet(Map<String, String> argSettings) {
		// A null map counts as no settings at all, so lookups never see null.
		_settings = argSettings == null ? Collections.emptyMap() : argSettings;
	}

	/** @return all the settings */
	public Map<String, String> asMap() {
		// A copy, so changes by the caller never reach the settings of this run.
		return new LinkedHashMap<>(_settings);
	}

	/**
	 * @param argSetting a setting whose value is {@code key,value} pairs separated by ';'
	 * @return the pairs, in order; empty when it is not set
	 */
	public Map<String, String> getMap(String argSetting) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : StringUtils.split(get(argSetting, ""), ';')) {
			int comma = pair.indexOf(',');
			// Pairs with no comma or an empty key are dropped, and a repeated key keeps its last
			// value. For example, "a,1;b;,2;a,3" gives {a=3}.
			if (comma > 0) {
				map.put(pair.substring(0, comma).trim(), pair.substring(comma + 1).trim());
			}
		}
		return map;
	}

	@Override
	protected String getImpl(String argSetting) {
		// An empty value counts as not set.
		return StringUtils.defaultIfEmpty(_settings.get(argSetting), null);
	}
}
