/*
 * Applies incoming key/value settings to the local xenvironment properties and copies the local
 * datasource settings into a system.properties file. It then schedules a delayed reset of Xstore's
 * error status and sends the same map to every other registered register over IPC as a
 * configUpdateNoForward request. The steps run in that order, so an IOException while updating
 * properties ends the run before anything is sent on. The result of forwarding becomes the atom's
 * result: a warning when any register fails, otherwise success.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.IPCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.retail.xenvironment.AlertMarkerWatcher;
import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfigKey;
import oracle.retail.xenvironment.config.XenvironmentProperties;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;
import oracle.retail.xenvironment.util.IpcMessageHelper;

public class ConfigUpdate extends Atom {

    private static final String DEFAULT_SYSTEM_PROPS_LOCATION = "system.properties";
    private static final String SYSTEM_PROPS_LOCATION = "system_properties_file";

    @Inject
    private AlertMarkerWatcher _alertMarkerWatcher;

    @Inject
    private IpcMessageHelper _msgHelper;

    @Inject
    private RegistrationDataManager _registrationDataManager;

    @Inject
    private XenvironmentProperties _xenvironmentProperties;

    /**
     * Delay in seconds before the Xstore error status is reset.
     */
    private final int _systemErrorStatusUpdateDelay = 30;

    @SuppressWarnings("boxing")
    protected ActionResult forwardToAll(Map<String, String> configMap) {
        _logger.info("Forwarding configs to all other registers...");
        Collection<String> failedRegisters = new ArrayList<>();

        // The local register is excluded, so the local update is not applied twice. With no other
        // registers the loop does nothing and the result is success.
        for (SystemInformation sysInfo : _registrationDataManager.getAllRegisterDataExceptLocal()
                .values()) {
            String hostName = sysInfo.getHostName();
            _logger.info("Sending request to " + hostName);

            try {
                _msgHelper.sendMessageToXenvironmentEngine(hostName,
                                                           sysInfo.getEnvPort(),
                                                           "configUpdateNoForward",
                                                           configMap);
            } catch (IPCException ex) {
                _logger.error("Error updating register " + hostName
                        + " - see IPC client log for details.", ex);
                failedRegisters.add(hostName);
            }
        }

        if (!failedRegisters.isEmpty()) {
            return ActionResult
                    .warning("Unable to update all registers." + "  Failed: " + failedRegisters);
        }

        return ActionResult.success("Config update was successful.");
    }

    @Override
    protected ActionResult runAtomImpl() throws IOException {
        // The full parameter map is both applied and forwarded, including the class and methodName
        // entries, which updateConfigs skips.
        Map<String, String> configMap = config().asMap();
        updateConfigs(configMap);
        updateSystemProperties();
        spawnErrorStatusThread();
        // Here we forward this message to all registers other than the local one
        return forwardToAll(configMap);
    }

    @Override
    protected void validateConfigs() {
        // Nothing to validate as all incoming configs get copied.
    }

    private String getSystemPropsLocation() {
        // Only a null value falls back to "system.properties", resolved against the working
        // directory.
        return config().get(SYSTEM_PROPS_LOCATION) != null ? config().get(SYSTEM_PROPS_LOCATION)
                : DEFAULT_SYSTEM_PROPS_LOCATION;
    }

    private void spawnErrorStatusThread() {
        _logger.info("Will update Xstore's system error display if needed in "
                + _systemErrorStatusUpdateDelay + " seconds.");
        // Uses a new single-thread scheduler on each run, so runAtomImpl returns without waiting
        // for the reset.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(() -> {
            _alertMarkerWatcher.resetXstoreErrorStatus();
        }, _systemErrorStatusUpdateDelay, TimeUnit.SECONDS);
        // the scheduled reset still runs; the scheduler's thread ends after it
        scheduler.shutdown();
    }

    private void updateConfigs(Map<String, String> argMap) throws IOException {
        Collection<String> changedValues = new ArrayList<>();
        Map<Object, Object> localConfigs = XenvironmentProperties.readLocalProperties();
        if (argMap != null && !argMap.isEmpty()) {
            for (Map.Entry<String, String> entry : argMap.entrySet()) {
                // These keys describe the atom call rather than settings, so they are never
                // written.
                if (entry.getKey().equals("class") || entry.getKey().equals("methodName")) {
                    continue;
                }
                boolean valueChanged = false;
                String value = entry.getValue();
                // A key counts as changed when it is absent locally or its stored value differs.
                // Equal values are skipped, so running the same map again writes nothing.
                if (!localConfigs.containsKey(entry.getKey())
                        || (localConfigs.containsKey(entry.getKey())
                                && !localConfigs.get(entry.getKey()).equals(entry.getValue()))) {
                    valueChanged = true;
                }
                if (valueChanged) {
                    changedValues.add(entry.getKey());
                    // XenvConfigKey.valueOf needs the key to match an enum constant name exactly.
                    // Any other key throws IllegalArgumentException, which runAtom turns into an
                    // error result, and keys written before it stay written.
                    _xenvironmentProperties.setLocalProperty(XenvConfigKey.valueOf(entry.getKey()),
                                                             value);
                }
            }
        }
        if (changedValues.isEmpty()) {
            _logger.info("No configuration values needed to be changed.");
        } else {
            _logger.info("Updated configuration values: " + changedValues);
        }
    }

    /**
     * Updates the system.properties file with values for local Xstore database connection.
     */
    private void updateSystemProperties() throws IOException {

        _logger.info("Updating values in system.properties...");

        Properties localProperties = XenvironmentProperties.readLocalProperties();

        Properties systemProps = new Properties();
        // The file must already exist. If it is missing, FileNotFoundException ends the run before
        // anything is copied or written.
        try (FileInputStream inputStream = new FileInputStream(
                new File(getSystemPropsLocation()))) {
            systemProps.load(inputStream);
        }

        // These are the local config values copied into system.properties
        List<String> propList = new ArrayList<>();
        propList.add(XenvConfigKey.XSTORE_LOCAL_DATASOURCE_URL.getName());
        propList.add(XenvConfigKey.XSTORE_LOCAL_DATASOURCE_USERNAME.getName());
        propList.add(XenvConfigKey.XSTORE_LOCAL_DATASOURCE_PASSWORD.getName());
        propList.add(XenvConfigKey.XSTORE_LOCAL_DATASOURCE_DRIVER.getName());

        // Copies only those of the four datasource keys that are present locally. Every other
        // entry loaded from system.properties is kept.
        localProperties.stringPropertyNames().stream()
                .filter(propList::contains)
                .forEach(prop -> {
                    _logger.info("Copying config value for " + prop);
                    systemProps.setProperty(prop, localProperties.getProperty(prop));
                });

        // Rewrites the whole file from the in-memory Properties, so the original comments and
        // entry order are not kept.
        try (FileOutputStream outputStream = new FileOutputStream(
                new File(getSystemPropsLocation()))) {
            systemProps.store(outputStream, null);
        }
    }
}
