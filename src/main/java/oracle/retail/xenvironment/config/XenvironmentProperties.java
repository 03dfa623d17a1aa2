/*
 * Holds the environment's configuration as a map of keys to raw values and expands %{type:name}
 * placeholders whenever a value is read. init merges the listed property files and keeps OS, role
 * or type prefixed entries only when they match the running machine, letting them replace the
 * plain key; setPropertiesFiles must be called before it. Reads through getImpl and
 * createParameterMap pass each raw value through performPropertySubstitution, which looks in this
 * map, in computed environment values such as hostname or datetime, and in system properties.
 * setLocalProperty and deleteLocalProperty rewrite the local properties file first and only then
 * change the in-memory map.
 */
package oracle.retail.xenvironment.config;

import dtv.util.ResourceUtils;
import dtv.util.crypto.SecretKeyCipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionType;
import oracle.retail.xstore.jna.NativeApiHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XenvironmentProperties extends AbstractConfigSet {

  /**
   * Relative path, so it resolves against the process working directory; readLocalProperties and
   * both local property writers use it.
   */
  private static final String LOCAL_PROPERTIES = "cust_config/version1/local.properties";
  private static final Logger _logger = LogManager.getLogger(XenvironmentProperties.class);

  /**
   * Loads the file fresh on each call; a missing or unreadable file throws IOException to the
   * caller instead of giving empty properties.
   */
  public static Properties readLocalProperties() throws IOException {
    Properties localProps = new Properties();

    try (FileInputStream inputStream = new FileInputStream(new File(LOCAL_PROPERTIES))) {
      localProps.load(inputStream);
    }

    return localProps;
  }

  /**
   * Resolved key to raw value with placeholders left unexpanded, so each read substitutes again
   * and sees current values of the keys it refers to.
   */
  private final Map<XenvConfigKey<?>, String> _properties = new HashMap<>();
  /**
   * Reported through the environment.lead.fileserver.port environment value; stays 0 until
   * setLeadFileserverPort is called.
   */
  private int _leadFileserverPort;
  private List<String> _propertiesFiles;

  /**
   * Defaults come from keys under "<type>.<name>." with that prefix stripped, message fields are
   * laid over them, then every value is substituted. Example: ATOM named backup with key
   * atom.backup.target = %{e:hostname} and no message fields gives target mapped to the host name.
   */
  public Map<String, String> createParameterMap(ActionType argActionType, String argActionName,
      Map<String, String> argMessageFieldValueMap) {
    String actionTypeName = "";

    // Any other action type leaves the type name empty, so the prefix becomes "." + name + ".".
    switch (argActionType) {
      case ATOM:
        actionTypeName = "atom";
        break;
      case CHAIN:
        actionTypeName = "chain";
        break;
      case ALIAS:
        actionTypeName = "alias";
        break;
      default:
        break;
    }

    // Works on a copy so that removing non-matching keys leaves _properties untouched.
    Map<XenvConfigKey<?>, String> actionsMap = new HashMap<>(_properties);
    Set<XenvConfigKey<?>> allActionsKeys = actionsMap.keySet();
    for (Iterator<XenvConfigKey<?>> itr = allActionsKeys.iterator(); itr.hasNext();) {
      XenvConfigKey<?> element = itr.next();
      if (!element.getName().startsWith(actionTypeName + "." + argActionName + ".")) {
        itr.remove();
      }
    }
    actionsMap.keySet().retainAll(allActionsKeys);

    Map<String, String> defaultFieldValueMap = new HashMap<>();
    for (Entry<XenvConfigKey<?>, String> element : actionsMap.entrySet()) {
      String newKey = element.getKey().getName()
          .substring((actionTypeName + "." + argActionName + ".").length());
      defaultFieldValueMap.put(newKey, element.getValue());
    }

    Map<String, String> combinedParameterMap = new HashMap<>();
    combinedParameterMap.putAll(defaultFieldValueMap);
    // Added second so that a message field replaces a configured default of the same name.
    combinedParameterMap.putAll(argMessageFieldValueMap);

    // A null value from the message map stays null, since substitution returns null for null.
    for (Entry<String, String> element : combinedParameterMap.entrySet()) {
      String newValue = performPropertySubstitution(element.getValue());
      element.setValue(newValue);
    }

    return combinedParameterMap;
  }

  /**
   * If reading or writing the file throws, the exception propagates and the key stays in the
   * in-memory map.
   */
  public void deleteLocalProperty(XenvConfigKey<?> argPropertyKey) throws IOException {
    _logger.debug("Deleting local property key: " + argPropertyKey);
    Properties localProps = readLocalProperties();
    localProps.remove(argPropertyKey.getName());

    try (FileOutputStream outputStream = new FileOutputStream(new File(LOCAL_PROPERTIES))) {
      // Rewrites the whole file from what was read, so the other entries are kept, but comments in
      // the original file are not carried over.
      localProps.store(outputStream, "");
    }

    _properties.remove(argPropertyKey);
  }

  /**
   * Known names are computed here; any other name falls back to a system property and can return
   * null, which performPropertySubstitution turns into empty text.
   */
  public String getEnvironmentProperty(String argVariableToExpand) {
    String ret = "";

    // Fourteen digits from year to second; a new formatter is made on each call because
    // SimpleDateFormat keeps mutable state.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    Date curDate = new Date();

    if (argVariableToExpand.equals("datetime")) {
      ret = format.format(curDate);
    } else if (argVariableToExpand.equals("utcdatetime")) {
      // utcdatetime differs from datetime only in its time zone.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      ret = format.format(curDate);
    } else if (argVariableToExpand.equals("hostname")) {
      try {
        // The native host name is preferred; an empty result falls back to the JVM's local host
        // name, and a failed lookup is logged and leaves empty text.
        String fqdn = NativeApiHelper.getInstance().getHostname();

        if (StringUtils.isEmpty(fqdn)) {
          fqdn = InetAddress.getLocalHost().getHostName();
        }
        ret = fqdn;
      } catch (UnknownHostException e) {
        _logger.catching(e);
      }
    } else if (argVariableToExpand.equals("environment.dir.root")) {
      // Working directory with backslashes turned into forward slashes.
      ret = FilenameUtils.separatorsToUnix(System.getProperty("user.dir"));
    } else if (argVariableToExpand.equals("environment.lead.fileserver.port")) {
      ret = String.valueOf(getLeadFileserverPort());
    } else if (argVariableToExpand.equals("ipcuser")) {
      ret = SecretKeyCipherManager.getInstance().getClientCode();
    } else {
      return System.getProperty(argVariableToExpand);
    }

    return ret;
  }

  public int getLeadFileserverPort() {
    return this._leadFileserverPort;
  }

  public Set<XenvConfigKey<?>> getPropertyNames() {
    return _properties.keySet();
  }

  /**
   * Type e takes an environment value; every other type looks in this map, then in system
   * properties, and substitutes recursively inside what it finds. Example: with root = /opt/x/bin,
   * "%{p:root}/../logs" becomes /opt/x/bin/../logs and, because a p placeholder was seen, is
   * normalized to /opt/x/logs.
   */
  public String performPropertySubstitution(String argPropertyValue) {
    if (argPropertyValue == null) {
      return null;
    }

    boolean normalizePath = false;
    // placeholders look like %{type:name}; "e" = environment value, "p" = path to normalize
    Pattern pattern = Pattern.compile("%\\{.*?\\}");
    StringBuffer output = new StringBuffer();

    Matcher matcher = pattern.matcher(argPropertyValue);
    while (matcher.find()) {
      String filteredString = matcher.group().replaceAll("%\\{(.*?)\\}", "$1");
      // Each placeholder needs a colon: with none the array has a single element and reading index
      // 1 throws, and with several only the second piece is used as the name.
      String[] propertyTuple = filteredString.split(":");
      String type = propertyTuple[0];
      String property = propertyTuple[1];
      String rep;
      if ("e".equals(type)) {
        rep = StringUtils.defaultString(getEnvironmentProperty(property));

      } else {
        // One p placeholder anywhere makes the whole result get normalized, not just its own part.
        if ("p".equals(type)) {
          normalizePath = true;
        }

        String repFromRegularProps = _properties.get(XenvConfigKey.valueOf(property));
        rep = repFromRegularProps != null ? repFromRegularProps : System.getProperty(property);
        // An undefined name is logged and becomes empty text instead of failing the whole value.
        if (rep == null) {
          _logger.error("Property '" + property + "' is not defined.");
          rep = "";
        } else {
          // Nested placeholders in a found value are resolved before it is inserted.
          if (rep.matches(".*%\\{.*?\\}.*")) {
            rep = performPropertySubstitution(rep);
          }
        }
      }

      // Quoting keeps $ and backslashes in values literal instead of reading them as group
      // references.
      matcher.appendReplacement(output, Matcher.quoteReplacement(rep));
    }

    matcher.appendTail(output);

    if (normalizePath) {
      // FilenameUtils.normalize returns null when ".." climbs above the root, so a caller can get
      // null here.
      return FilenameUtils.normalize(output.toString());
    } else {
      return output.toString();
    }

  }

  public void setLeadFileserverPort(int argLeadFileserverPort) {
    _leadFileserverPort = argLeadFileserverPort;
  }

  /**
   * A null value is stored as empty text; the encoded form goes to both the file and the map, so
   * later reads substitute into the encoded text.
   */
  public void setLocalProperty(XenvConfigKey<?> argPropertyKey, String argPropertyValue)
      throws IOException {
    String propertyValueToSet = (argPropertyValue == null) ? "" : argPropertyValue;

    _logger.debug("Updating local property key: " + argPropertyKey);
    Properties localProps = readLocalProperties();
    localProps.setProperty(argPropertyKey.getName(), argPropertyKey.encode(propertyValueToSet));

    try (FileOutputStream outputStream = new FileOutputStream(new File(LOCAL_PROPERTIES))) {
      localProps.store(outputStream, "");
    }

    _properties.put(argPropertyKey, argPropertyKey.encode(propertyValueToSet));
  }

  public void setPropertiesFiles(List<String> argPropertiesFiles) {
    _propertiesFiles = argPropertiesFiles;
  }

  /**
   * A setting that is absent gives null, since substitution passes null through.
   */
  @Override
  protected String getImpl(String argSetting) {
    String raw = _properties.get(XenvConfigKey.valueOf(argSetting));
    return performPropertySubstitution(raw);
  }

  /**
   * For the same key, a later file in the list overrides an earlier one; a file for which
   * ResourceUtils returns null is skipped.
   */
  void init() {
    _logger.info("Initializing configs...");
    Map<String, String> prop = new HashMap<>();

    for (String fileName : _propertiesFiles) {
      Properties moreProps = ResourceUtils.getProperties(fileName);

      if (moreProps != null) {
        for (Entry<Object, Object> entry : moreProps.entrySet()) {

          try {
            prop.put(entry.getKey().toString(), entry.getValue().toString());
          } catch (Exception ex) {
            _logger.error("CAUGHT EXCEPTION with " + entry, ex);
          }
        }
      }
    }

    Set<String> overriddenKeys = new HashSet<>();
    String osName = System.getProperty("os.name");
    String role = prop.get("environment.role");
    String type = prop.get("environment.type");

    // prefixed keys apply only to the matching OS, role or type and override the plain key
    for (Entry<String, String> e : prop.entrySet()) {
      // Once a prefixed entry has claimed a name, the plain entry is skipped if met later; if the
      // plain entry was met first, the prefixed put overwrites it, so a matching prefix wins in
      // either order.
      if (!overriddenKeys.contains(e.getKey())) {
        XenvConfigKey<?> key = null;
        if (StringUtils.startsWith(e.getKey(), "windows.")) {
          if (StringUtils.startsWith(osName, "Windows")) {
            key = XenvConfigKey.valueOf(e.getKey().substring("windows.".length()));
          }
        } else if (StringUtils.startsWith(e.getKey(), "linux.")) {
          // Mac OS hosts also take linux. entries.
          if ((StringUtils.startsWith(osName, "Linux"))
              || (StringUtils.startsWith(osName, "Mac"))) {
            key = XenvConfigKey.valueOf(e.getKey().substring("linux.".length()));
          }
        } else if (StringUtils.startsWith(e.getKey(), "lead.")) {
          if ("lead".equals(role)) {
            key = XenvConfigKey.valueOf(e.getKey().substring("lead.".length()));
          }
        } else if (StringUtils.startsWith(e.getKey(), "nonlead.")) {
          if ("nonlead".equals(role)) {
            key = XenvConfigKey.valueOf(e.getKey().substring("nonlead.".length()));
          }
        } else if (StringUtils.startsWith(e.getKey(), "xfr.")) {
          if ("xfr".equals(type)) {
            key = XenvConfigKey.valueOf(e.getKey().substring("xfr.".length()));
          }
        } else if (StringUtils.startsWith(e.getKey(), "xfg.")) {
          if ("xfg".equals(type)) {
            key = XenvConfigKey.valueOf(e.getKey().substring("xfg.".length()));
          }
        } else if (StringUtils.startsWith(e.getKey(), "wintablet.")) {
          if ("wintablet".equals(type)) {
            key = XenvConfigKey.valueOf(e.getKey().substring("wintablet.".length()));
          }
        } else {
          key = XenvConfigKey.valueOf(e.getKey());
        }

        // Prefixed entries that do not match this machine leave key null and are dropped.
        if (key != null) {
          if (!key.getName().equals(e.getKey())) {
            overriddenKeys.add(key.getName());
          }
          _properties.put(key, e.getValue());
        }
      }
    }
  }
}
