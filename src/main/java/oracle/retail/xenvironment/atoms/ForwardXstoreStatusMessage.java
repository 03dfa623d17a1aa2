/*
 * Broadcasts an Xstore status message to registers through each host's xenvironment engine. When a
 * rolling close is in effect, runAtomImpl returns success without sending anything, unless
 * "ignore_rolling_close_flag" is true. Otherwise it gathers hosts from the registration data,
 * sends "SendXstoreStatusMessage" with the endpoint and args to each host, and collects the names
 * of hosts whose IPC call fails. A failure does not stop the remaining hosts from being tried, but
 * any failure turns the result into a warning that lists those hosts.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.IPCException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;
import oracle.retail.xenvironment.util.IpcMessageHelper;

public class ForwardXstoreStatusMessage
    extends Atom
{
    private static final String ARGS = "args";
    private static final String IGNORE_ROLLING_CLOSE_FLAG = "ignore_rolling_close_flag";
    private static final String INCLUDE_LOCAL = "include_local";
    private static final String XSTORE_ENDPOINT = "xstore_endpoint";

    @Inject
    private IpcMessageHelper _msgHelper;
    @Inject
    private RegistrationDataManager _registrationDataManager;

    @Override
    protected ActionResult runAtomImpl()
    {
        if(this.isRollingClose() && !this.ignoreRollingCloseFlag())
        {
            return ActionResult.success("This action is not applicable with rolling close.");
        }
        // Failures are collected by host name rather than ending the loop, so one unreachable
        // register does not stop the others.
        Collection<String> failedRegisters = new ArrayList<>();
        for(SystemInformation sysInfo : getRegisters())
        {
            _logger.info("Sending request to " + sysInfo.getHostName());
            try
            {
                // getSoapParams builds a new map for each host, holding "xstore_endpoint" and
                // "args".
                Map<String, String> response = _msgHelper.sendMessageToXenvironmentEngine(sysInfo.getHostName(),
                        sysInfo.getEnvPort(), "SendXstoreStatusMessage", getSoapParams());
                _logger.debug("Response: " + response);
            }
            catch(IPCException ex)
            {
                _logger.warn("Unable to connect to " + sysInfo.getHostName() + ": " + ex.getMessage());
                _logger.debug("EXCEPTION", ex);
                failedRegisters.add(sysInfo.getHostName());
            }
        }
        // For example, failed hosts "reg2" and "reg5" give a warning ending "Failed: [reg2,
        // reg5]", which is the list's toString form.
        return failedRegisters.isEmpty() ? ActionResult.success("Request(s) successful.")
                : ActionResult.warning("Unable to communicate with some registers.  Failed: " + failedRegisters);
    }

    @Override
    protected void validateConfigs()
    {
        this.assertSet(ARGS);
    }

    private String getArgs()
    {
        return this.config().get(ARGS);
    }

    private Iterable<SystemInformation> getRegisters()
    {
        // Hosts go into a HashSet, so the send order is not defined. An entry found in both maps
        // is kept once only if SystemInformation equality treats the two as equal.
        Collection<SystemInformation> systemInformationCollection = new HashSet<>();
        systemInformationCollection.addAll(_registrationDataManager.getAllRegisterDataExceptLocal().values());
        if(this.shouldIncludeLocal())
        {
            // With "include_local" set, every entry from getAllData is added on top of the
            // non-local registers.
            systemInformationCollection.addAll(_registrationDataManager.getAllData().values());
        }

        return systemInformationCollection;
    }

    private Map<String, String> getSoapParams()
    {
        Map<String, String> ret = new HashMap<>();
        ret.put(XSTORE_ENDPOINT, getXstoreEndpoint());
        ret.put(ARGS, getArgs());
        return ret;
    }

    private String getXstoreEndpoint()
    {
        // "/appstatus" is used when "xstore_endpoint" is not configured.
        return this.config().get(XSTORE_ENDPOINT, "/appstatus");
    }

    private boolean ignoreRollingCloseFlag()
    {
        return this.config().bool(IGNORE_ROLLING_CLOSE_FLAG);
    }

    private boolean shouldIncludeLocal()
    {
        return this.config().bool(INCLUDE_LOCAL);
    }
}
