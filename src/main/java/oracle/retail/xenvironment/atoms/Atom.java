/*
 * Base class for configurable actions. setParams wraps the parameter map in a ConfigSet, and
 * runAtom then runs validateConfigs before runAtomImpl, turning any Throwable from either step
 * into an error ActionResult and logging the outcome. Subclasses implement the two abstract hooks
 * and use config() and the assert helpers while validating. setParams must be called before
 * runAtom or any assert helper, because _configs stays null until then.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.config.ConfigException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.ConfigSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Atom {

    protected static final Logger _logger = LogManager.getLogger(Atom.class);

    /**
     * Holds the parameters given to setParams and is null until that call, so every method that
     * reads it needs setParams to have run first.
     */
    private ConfigSet _configs;

    protected static final String getPluralString(int argCount, String argCaseSingular,
            String argCasePlural) {
        // Only a count of exactly one picks the singular form, so getPluralString(0, "file",
        // "files") and getPluralString(2, "file", "files") both return "files".
        if (argCount == 1) {
            return argCaseSingular;
        }
        return argCasePlural;
    }

    /**
     * Passes as soon as one setting has a non-empty value. Called with no arguments it always
     * throws, and the message lists "[]".
     */
    public final void assertOneSet(String... argSetting) {
        for (String setting : argSetting) {
            if (!StringUtils.isEmpty(_configs.get(setting))) {
                return;
            }
        }
        throw new ConfigException("none of " + Arrays.toString(argSetting) + " are set");
    }

    /**
     * Collects every non-empty setting and throws only when two or more are set, so having none
     * set passes. Pair it with assertOneSet to require exactly one.
     */
    final void assertNotMoreThanOneSet(String... argSetting) {
        List<String> conflictingSettings = new ArrayList<>();
        for (String setting : argSetting) {
            if (!StringUtils.isEmpty(_configs.get(setting))) {
                conflictingSettings.add(setting);
            }
        }
        if (conflictingSettings.size() > 1) {
            throw new ConfigException(
                "The following settings conflict with each other and only one may be set: "
                        + conflictingSettings);
        }
    }

    public final void assertSet(String argSetting) throws ConfigException {
        // StringUtils.isEmpty treats both a missing key (null) and "" as unset.
        if (StringUtils.isEmpty(_configs.get(argSetting))) {
            throw new ConfigException(argSetting + " not set");
        }
    }

    public final ActionResult runAtom() {
        try {
            // Validation runs first, and any Throwable here, including a ConfigException from the
            // assert helpers, ends the run before runAtomImpl is called.
            validateConfigs();
        } catch (Throwable ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("Configuration error detected for atom [");
            msg.append(_configs.get("class"));
            msg.append(" :: ");
            msg.append(this.getClass().getName());
            msg.append("] ");
            msg.append(ex.getMessage());
            _logger.error(msg, ex);
            return ActionResult.error(msg, ex);
        }

        ActionResult result;
        try {
            result = runAtomImpl();
        } catch (Throwable ex) {
            // Exceptions from the subclass work become an error result instead of propagating to
            // the caller.
            result = ActionResult.error(ex);
        }

        // The logging lambda needs an effectively final copy of result.
        final ActionResult finalResult = result;
        _logger.info(() -> "Action [" + _configs.get("class") + " :: " + this.getClass().getName()
                        + "] complete. State: " + finalResult.getActionState() + ", Result: "
                        + finalResult.getMessage());
        if (result.getException() != null) {
            // The warnonly setting changes only the log level of the result's exception, from
            // ERROR to WARN. The returned result is unchanged.
            Level level = isWarnOnly() ? Level.WARN : Level.ERROR;
            _logger.log(level, "RESULT EXCEPTION", result.getException());
        }

        return result;
    }

    public void setParams(Map<String, String> argParams) {
        // Replaces any earlier configuration as a whole.
        _configs = new ConfigSet(argParams);
    }

    protected final void assertBooleanSet(String argSetting) {
        assertSet(argSetting);
        String value = _configs.get(argSetting);
        // The check ignores case, so "TRUE" and "False" both pass. assertSet has already run, so
        // value is non-null here.
        if (!value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("true")) {
            throw new ConfigException(argSetting + " is not one of \"true\" or \"false\"");
        }
    }

    protected final ConfigSet config() {
        return _configs;
    }

    protected boolean isRollingClose() {
        // Returns false when the setting is absent.
        return _configs.bool("isRollingClose", false);
    }

    protected final boolean isWarnOnly() {
        return _configs.bool("warnonly");
    }

    /**
     * Does the subclass's work. Any exception it throws is caught by runAtom and returned as an
     * error result.
     */
    protected abstract ActionResult runAtomImpl() throws Exception;

    /**
     * Called by runAtom before runAtomImpl. Throw here to reject the configuration.
     */
    protected abstract void validateConfigs() throws Exception;
}
