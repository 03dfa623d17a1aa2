/*
 * Answers an IPC request with register registration data marshalled to XML under htmlResult.
 * buildRegistrationData takes the local register's number, a version string and its open or closed
 * status from RegistrationDataManager, then adds copies of the registration entries. toXml
 * marshals the result with JAXB. Any exception is logged and reported through the fail and
 * responseCode entries instead of htmlResult.
 */
package oracle.retail.xenvironment;

import dtv.ipc.server.IIpcService;
import dtv.ipc.server.IpcRequest;
import dtv.jmx.html.ResponseCode;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.retail.xenvironment.registration.Registers;
import oracle.retail.xenvironment.registration.RegistrationData;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides information to the web UI about the current Environment system.
 *
 */
public class SysInfoService implements IIpcService
{
    private static final Logger _logger = LogManager.getLogger(SysInfoService.class);

    @Inject
    private RegistrationDataManager _registrationMgr;

    @Override
    public Map<String,String> invoke(IpcRequest argRequest)
    {
        Map<String,String> result = new HashMap<>();
        try
        {
            String registrationData = buildRegistrationData();
            result.put("htmlResult", registrationData);
        }
        catch (Exception ex)
        {
            _logger.catching(ex);
            // On failure the map holds only these two keys, so a caller can tell success by
            // whether htmlResult is present.
            result.put("fail", Boolean.TRUE.toString());
            result.put("responseCode", String.valueOf(ResponseCode.REFLECTION.getCode()));
        }
        return result;
    }

    private String buildRegistrationData() throws JAXBException
    {
        SystemInformation localRegisterData =
                SystemInformation.newInstance(_registrationMgr.getLocalRegisterData());
        long regNum = localRegisterData.getRegNum();
        // Example: environment version 3 and ts version 7 give env3 - ts7.
        String localVersionString = "env" + localRegisterData.getEnvironmentVersion() + " - ts" + localRegisterData.getTsVersion();
        String storeOpenCloseStatus = localRegisterData.isRegisterOpen() ? "OPEN" : "CLOSED";
        Registers registers = getRegistersExcludingLocal();
        RegistrationData registrationData = new RegistrationData(regNum, localVersionString, storeOpenCloseStatus, registers);

        return toXml(registrationData);
    }

    private Registers getRegistersExcludingLocal()
    {
        List<SystemInformation> registersExceptLocal = new ArrayList<>();
        // Every value from getAllData is copied into a new SystemInformation, with no filtering.
        for (SystemInformation info : _registrationMgr.getAllData().values())
        {
            registersExceptLocal.add(SystemInformation.newInstance(info));
        }
        return new Registers(registersExceptLocal);
    }

    private String toXml(RegistrationData registrationData) throws JAXBException
    {
        // A new JAXBContext is built on each call, and the marshaller writes the bound form of
        // RegistrationData into the in-memory writer.
        JAXBContext jaxbContext = JAXBContext.newInstance(RegistrationData.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        StringWriter stringWriter = new StringWriter();
        jaxbMarshaller.marshal(registrationData, stringWriter);
        return stringWriter.toString();
    }

}
