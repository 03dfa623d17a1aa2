package oracle.retail.xenvironment.registration;

import dtv.ipc.server.IIpcService;
import dtv.ipc.server.IpcRequest;
import dtv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.ui.UIMessenger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Service class is used to handle requests that come in from Registers and to send data back to registers.
 *
 * If this environment is configured to run as a lead then we will either:
 * <br>
 * <ul>
 * <li>Add an active Register to the RegistrationDataManager</li>
 * </ul>
 * OR
 * <ul>
 * <li>Remove an active Register from the RegistrationDataManager</li>
 * </ul>
 * And then we will broadcast that data.
 *
 * When a registration broadcast is received the Register data is updated.
 */
public class RegistrationService implements IIpcService
{
    private static final Logger _logger = LogManager.getLogger(RegistrationService.class);

    @Inject
    private RegistrationDataManager _registrationDataManager;

    @Inject
    private RegistrationSender _registrationSender;

    @Inject
    private UIMessenger _uiMessenger;

    @Inject
    private XenvConfig _xenvConfig;

    /**
     * Deserialize systemInformation object sent in request.
     *
     * @param argSerialized serialized systemInformation
     * @return deserialized systemInformation
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static SystemInformation deserializeSystemInformation(String argSerialized) throws IOException, ClassNotFoundException
    {
        byte[] serialized = Base64.base64ToByteArray(argSerialized);
        InputStream is = new ByteArrayInputStream(serialized);
        try (ObjectInputStream objInStream = new ObjectInputStream(is))
        {
            // The filter has to be set before the first readObject, because ObjectInputStream
            // refuses a filter once reading has started. Any class outside
            // REGISTRATION_DATA_CLASSES is then rejected as the stream is read.
            objInStream.setObjectInputFilter(REGISTRATION_DATA_CLASSES);
            // If the root object is a different allowed class, this cast throws
            // ClassCastException, which is not among the declared exceptions.
            return (SystemInformation)objInStream.readObject();
        }
    }

    /**
     * Deserialize systemInformationMap object sent in request.
     *
     * @param argSerialized serialized systemInformationMap
     * @return deserialized systemInformationMap
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private static SystemInformationMap deserializeSystemInformationMap(String argSerialized) throws ClassNotFoundException, IOException
    {
        byte[] serialized = Base64.base64ToByteArray(argSerialized);
        InputStream is = new ByteArrayInputStream(serialized);
        try (ObjectInputStream objInStream = new ObjectInputStream(is))
        {
            objInStream.setObjectInputFilter(REGISTRATION_DATA_CLASSES);
            return (SystemInformationMap)objInStream.readObject();
        }
    }

    /**
     * Handles the request sent from register clients to this service.
     *
     * @param argRequest The request sent from the client to this service.
     */
    @Override
    public Map<String, String> invoke(IpcRequest argRequest)
    {
        // Stays empty when this environment is not the lead, when the method is unknown, or when
        // deserialization fails.
        Map<String, String> retMap = new HashMap<>();
        if("register".equals(argRequest.getMethod()))
        {
            try
            {
                // Deserialize the systemInformation sent from the Register
                SystemInformation sysInfo = deserializeSystemInformation(argRequest.getParams().get(DATA));
                // This is a case-sensitive match, so only the exact string "lead" records
                // registrations. Any other role logs and returns an empty map.
                if(_xenvConfig.getRole().equals("lead"))
                {
                    _logger.info("Received registration from register #" + sysInfo.getRegNum());
                    // The register is stored before the response is built and the broadcast is
                    // started, so both of them include it.
                    _registrationDataManager.setDataForRegister(sysInfo.getRegNum(), sysInfo);
                    retMap = getRegisterDataResponseMap();
                    doRegistrationBroadcast();
                }
                else
                {
                    _logger.error("Register #" + sysInfo.getRegNum() +
                                  " may have the wrong lead configured - it tried to register with me!");
                }
            }
            catch(IOException | ClassNotFoundException e)
            {
                _logger.catching(e);
            }
        }
        else if("unregister".equals(argRequest.getMethod()))
        {
            if(_xenvConfig.getRole().equals("lead"))
            {
                _logger.info("Received un-registration from register #" + argRequest.getParams().get(REG_NUM));
                // The regNum parameter is decimal text. If it is missing or not a number,
                // Long.valueOf throws NumberFormatException, and nothing here catches it.
                _registrationDataManager.makeRegisterInactive(Long.valueOf(argRequest.getParams().get(REG_NUM)));
                retMap = getRegisterDataResponseMap();
                doRegistrationBroadcast();
            }
            else
            {
                _logger.error("Register #" + argRequest.getParams().get(REG_NUM) +
                              " may have the wrong lead configured - it tried to unregister with me!");
            }
        }
        else if("registrationDataUpdate".equals(argRequest.getMethod()))
        {
            _logger.info("Received registration broadcast.");
            try
            {
                // Every role accepts a broadcast, and it replaces all held register data with the
                // map that was sent.
                _registrationDataManager.setAllData(deserializeSystemInformationMap(argRequest.getParams().get(DATA)).getMap());
            }
            catch(ClassNotFoundException | IOException e)
            {
                _logger.catching(e);
            }
        }
        
        /* Code to send SystemInformation Data to UI and update the UI accordingly */
        Thread uiThread = new Thread(() -> _uiMessenger.sendRegistrationData());
        // This runs after every request, including unknown methods and failed ones. It uses its
        // own thread, so the reply does not wait for the UI.
        uiThread.start();

        return retMap;
    }

    /**
     * Start the registrationBroadcast to other registers.
     */
    private void doRegistrationBroadcast()
    {
        // The send happens on a separate thread, so invoke returns its response without waiting
        // for the broadcast to finish.
        Thread registrationBroadcastThread = new Thread(() -> _registrationSender.sendRegistrationBroadcast());
        registrationBroadcastThread.start();
    }

    /**
     * This method returns a map where the registerData map is serialized.
     *
     * @return Map<String, String>
     */
    private Map<String, String> getRegisterDataResponseMap()
    {
        Map<String, String> retMap = new HashMap<>();
        try
        {
            // If serialization fails, the returned map has no "registerData" key.
            retMap.put("registerData", _registrationDataManager.serializeRegisterData());
        }
        catch(IOException ex)
        {
            _logger.catching(ex);
        }
        return retMap;
    }

    /**
     * Request parameter key that holds the Base64 text of a serialized SystemInformation or
     * SystemInformationMap.
     */
    private static final String DATA = "data";

    /**
     * Request parameter key that holds the register number as decimal text.
     */
    private static final String REG_NUM = "regNum";

    /**
     * The classes that serialized registration data holds; a stream naming any other class is refused before that
     * class is made.
     */
    static final ObjectInputFilter REGISTRATION_DATA_CLASSES = ObjectInputFilter.Config.createFilter(
            "oracle.retail.xenvironment.registration.SystemInformation;"
            + "oracle.retail.xenvironment.registration.SystemInformationMap;java.util.HashMap;java.util.Map$Entry;"
            + "java.util.ArrayList;java.util.Date;java.lang.Long;java.lang.Number;java.lang.Object;!*");
}
