package oracle.retail.xenvironment.config;

import dtv.util.crypto.DtvEncrypter;
import dtv.util.crypto.EncString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The name of a setting, with the type its value is read as. Keys of the same name are equal; the typed constants
 * below are what {@link #valueOf(String)} answers for their names. Secret settings are stored encrypted.
 *
 * @param <T> the type of the setting's value
 */
public final class XenvConfigKey<T> {

	private static final Map<String, XenvConfigKey<?>> KEYS = new ConcurrentHashMap<>();

	public static final XenvConfigKey<EncString> XENVIRONMENT_KEYSTORE_PASSWORD = secret("security.engine.keystore.password");
	public static final XenvConfigKey<EncString> XADMIN_DEPLOYMENT_DOWNLOAD_PASSWORD = secret("xadmin.deployment.download.password");
	public static final XenvConfigKey<EncString> XADMIN_DEPLOYMENT_DOWNLOAD_USERNAME = secret("xadmin.deployment.download.username");
	public static final XenvConfigKey<String> XADMIN_DEPLOYMENT_DOWNLOAD_URL = text("xadmin.deployment.download_url");
	public static final XenvConfigKey<Integer> XADMIN_DEPLOYMENT_RETRIES = number("xadmin.deployment.retries");
	public static final XenvConfigKey<Integer> XADMIN_DEPLOYMENT_RETRY_INTERVAL = number("xadmin.deployment.retry_interval");
	public static final XenvConfigKey<Integer> XADMIN_DEPLOYMENT_TIMEOUT = number("xadmin.deployment.timeout");
	public static final XenvConfigKey<EncString> XCENTER_SERVLET_PASSWORD = secret("xcenter.servlet.password");
	public static final XenvConfigKey<EncString> XCENTER_SERVLET_USERNAME = secret("xcenter.servlet.username");
	public static final XenvConfigKey<String> XSTORE_LOCAL_DATASOURCE_URL = text("dtv.datasource.local.ConnectionURL");
	public static final XenvConfigKey<String> XSTORE_LOCAL_DATASOURCE_USERNAME = text("dtv.datasource.local.UserName");
	public static final XenvConfigKey<EncString> XSTORE_LOCAL_DATASOURCE_PASSWORD = secret("dtv.datasource.local.Password");
	public static final XenvConfigKey<String> XSTORE_LOCAL_DATASOURCE_DRIVER = text("dtv.datasource.local.DriverName");

	/**
	 * @param argName the setting's name
	 * @return the typed constant of that name, else a text key
	 */
	public static XenvConfigKey<?> valueOf(String argName) {
		return KEYS.computeIfAbsent(argName, n -> new XenvConfigKey<>(n, Function.identity(), false));
	}

	private static XenvConfigKey<Integer> number(String argName) {
		return register(new XenvConfigKey<>(argName, Integer::valueOf, false));
	}

	private static <K extends XenvConfigKey<?>> K register(K argKey) {
		KEYS.put(argKey.getName(), argKey);
		return argKey;
	}

	private static XenvConfigKey<EncString> secret(String argName) {
		return register(new XenvConfigKey<>(argName, v -> DtvEncrypter.getInstance("config").decrypt(v), true));
	}

	private static XenvConfigKey<String> text(String argName) {
		return register(new XenvConfigKey<>(argName, Function.identity(), false));
	}

	private final String _name;
	private final Function<String, T> _parser;
	private final boolean _secret;

	private XenvConfigKey(String argName, Function<String, T> argParser, boolean argSecret) {
		_name = argName;
		_parser = argParser;
		_secret = argSecret;
	}

	/**
	 * @param argValue a value in clear
	 * @return the value as it is stored: encrypted for a secret setting
	 */
	public String encode(String argValue) {
		return _secret ? DtvEncrypter.getInstance("config").encrypt(argValue) : argValue;
	}

	@Override
	public boolean equals(Object argOther) {
		return argOther instanceof XenvConfigKey && _name.equals(((XenvConfigKey<?>) argOther)._name);
	}

	/** @return the setting's name */
	public String getName() {
		return _name;
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return _name;
	}

	/** @return the stored value read as this key's type, or null when it is not set */
	T parse(String argStoredValue) {
		return argStoredValue == null ? null : _parser.apply(argStoredValue.trim());
	}
}
