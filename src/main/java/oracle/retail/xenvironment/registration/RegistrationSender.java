/*
 * Sends this register's data to the lead, pushes the stored registration map to the other
 * registers, and sends unregistration, all over IPC. Each payload is a Java-serialized object,
 * Base64-encoded and placed in a "data" parameter. Every call goes through doIPCCall, which
 * reconfigures the one injected IPC client under this object's lock, so the host, method and
 * parameters of concurrent calls cannot mix. The replies to register and unregister go to
 * handleIPCResponse. On a non-lead register it deserializes a filtered SystemInformationMap and
 * hands it to the manager, which replaces the whole map and saves it to disk.
 */
package oracle.retail.xenvironment.registration;

import dtv.ipc.IPCException;
import dtv.ipc.client.IIPCClient;
import dtv.ipc.client.IPCClientResponse;
import dtv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registration sender object
 */
public class RegistrationSender
{
    private static final Logger _logger = LogManager.getLogger(RegistrationSender.class);
    @Inject
    private IIPCClient _ipcClient;
    @Inject
    private RegistrationDataManager _registrationDataManager;
    @Inject
    private XenvConfig _xenvConfig;

    /**
     * Send registration to the lead
     */
    public void sendRegistration()
    {
        _logger.info("Sending registration data to lead at " + _xenvConfig.getXenvLeadName() + "...");
        Map<String, String> paramMap = new HashMap<>();
        // If serialization fails this stays empty, and the call to the lead is still made with an
        // empty data value.
        String base64Encoded = "";
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
             ObjectOutput objOutStream = new ObjectOutputStream(os))
        {
            SystemInformation localData = _registrationDataManager.getLocalRegisterData();
            objOutStream.writeObject(localData);
            objOutStream.flush();
            byte[] serialized = os.toByteArray();
            base64Encoded = Base64.byteArrayToBase64(serialized);
        }
        catch (IOException e)
        {
            _logger.catching(e);
        }
        paramMap.put("data", base64Encoded);
        handleIPCResponse(doIPCCall(_xenvConfig.getXenvLeadName(), _xenvConfig.getLeadIpcPort(), "register", paramMap));
    }

    /**
     * Push the registration database to all other non-lead registers
     */
    public void sendRegistrationBroadcast()
    {
        Map<String, String> paramMap = new HashMap<>();
        try
        {
            // The map is serialized once, and the same parameter map is reused for every target
            // register.
            paramMap.put("data", _registrationDataManager.serializeRegisterData());
        }
        catch (IOException e)
        {
            _logger.catching(e);
            return;
        }

        // Push the registration data to every non-lead register
        for (Map.Entry<Long, SystemInformation> entry : _registrationDataManager.getAllRegisterDataExceptLocal().entrySet())
        {
            if (!entry.getValue().getRole().equals("lead"))
            {
                String hostname = entry.getValue().getHostName();
                _logger.info("Pushing registration database to register #" + entry.getValue().getRegNum() + " at " + hostname);
                doIPCCall(hostname, entry.getValue().getEnvPort(), "registrationDataUpdate", paramMap);
            }
        }
    }

    /**
     * Send the unregistration to the lead
     */
    public void sendUnregistration()
    {
        // On the lead this method sends nothing.
        if (!_xenvConfig.isLead())
        {
            _logger.info("Sending un-registration...");
            Map<String, String> paramMap = new HashMap<>();
            // Only the register number is sent, as a decimal string; for example, 3 becomes "3".
            paramMap.put("regNum", String.valueOf(_registrationDataManager.getLocalRegisterData().getRegNum()));
            handleIPCResponse(doIPCCall(_xenvConfig.getXenvLeadName(), _xenvConfig.getLeadIpcPort(), "unregister", paramMap));
        }
    }

    /**
     * Set the IPC client
     *
     * @param argIPCClient IPC client
     */
    public void setIPCClient(IIPCClient argIPCClient)
    {
        this._ipcClient = argIPCClient;
    }

    /**
     * Call an IPC
     *
     * @param argHostName Hostname where IPC is located
     * @param argPort IPC port
     * @param argMethod IPC method
     * @param paramMap Parameter map
     * @return IPC client response
     */
    private synchronized IPCClientResponse doIPCCall(String argHostName, int argPort, String argMethod, Map<String, String> paramMap)
    {
        // These setters change the shared client, so the synchronized modifier keeps one call's
        // settings from being overwritten by another call before call() runs.
        _ipcClient.setHostString(getUrl(argHostName, argPort));
        _ipcClient.setMethod(argMethod);
        _ipcClient.setParameterMap(paramMap);
        _ipcClient.setLogFullExceptions(false);

        // The method returns null on any exception, and handleIPCResponse treats null as no reply.
        IPCClientResponse resp = null;
        try
        {
            resp = _ipcClient.call();
        }
        catch (IPCException e)
        {
            // An IPCException logs a one-line warning, with the stack trace only at DEBUG; any
            // other exception is logged in full.
            _logger.warn("Unable to send: " + e);
            _logger.catching(Level.DEBUG, e);
        }
        catch (Exception e)
        {
            _logger.catching(e);
        }

        return resp;
    }

    /**
     * Retrieve the XEnvironment URL of the IPC
     *
     * @param hostname Hostname part of the URL
     * @param port Port part of the URL
     * @return HTTPS url string
     */
    private String getUrl(String hostname, int port)
    {
        return "https://" + hostname + ':' + port +
                "/registration";
    }

    /**
     * Process the IPC response
     *
     * @param resp IPC client response
     */
    private void handleIPCResponse(IPCClientResponse resp)
    {
        if (resp != null)
        {
            // The value is decoded before the role check, so it is decoded on the lead too, where
            // the bytes go unused.
            byte[] serialized = Base64.base64ToByteArray(resp.getParamMap().get("registerData"));
            if (!_xenvConfig.getRole().equals("lead"))
            {
                try (InputStream is = new ByteArrayInputStream(serialized);
                     ObjectInputStream objInStream = new ObjectInputStream(is))
                {
                    // The filter from RegistrationService limits which classes readObject may
                    // build.
                    objInStream.setObjectInputFilter(RegistrationService.REGISTRATION_DATA_CLASSES);
                    Object obj = objInStream.readObject();
                    // Any other object type is logged and dropped, which leaves the local
                    // registration data unchanged.
                    if(obj instanceof SystemInformationMap)
                    {
                        Map<Long, SystemInformation> sysInfoMap = ((SystemInformationMap)obj).getMap();
                        _logger.info("Updating registration database with information returned from lead.");
                        // setAllData copies the map, updates the lead file-server port and writes
                        // the XML file.
                        _registrationDataManager.setAllData(sysInfoMap);
                    }
                    else
                        _logger.error("Registration request returned the wrong data type.");
                }
                catch (IOException | ClassNotFoundException e)
                {
                    _logger.catching(e);
                }
            }
        }
    }
}
