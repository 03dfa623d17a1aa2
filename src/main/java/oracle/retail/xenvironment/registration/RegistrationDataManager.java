package oracle.retail.xenvironment.registration;

import dtv.util.Base64;
import dtv.util.DateUtils;
import dtv.util.config.ConfigException;
import dtv.util.jaxb.JaxbHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.retail.xenvironment.SystemState;
import oracle.retail.xenvironment.Version;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.config.XenvironmentProperties;
import oracle.retail.xstore.jna.NativeApiHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class managing register system information.
 */
public class RegistrationDataManager
{
    /**
     * Location of registration data file
     */
    public static final String REGISTRATION_DATA_FILE = "res/data/registrationdata.xml";
    private static final Logger _logger = LogManager.getLogger(RegistrationDataManager.class);

    /**
     * Data structure containing information about the local register
     */
    private SystemInformation _localRegisterData;

    /**
     * Map containing the system information for all the registers
     */
    private SystemInformationMap _systemInformationMap = new SystemInformationMap();

    @Inject
    private SystemState _systemState;
    @Inject
    private XenvConfig _xenvConfig;
    @Inject
    private XenvironmentProperties _xenvironmentProperties;

    /**
     * Check each for inactive and expired registers
     */
    public synchronized void checkForInactiveAndExpiredRegisters()
    {
        // This is only checked on the lead
        if(_xenvConfig.isLead())
        {
            // Both cutoffs are fixed once per pass. For example, an inactive time of 300 s at
            // 12:00:00 gives 11:55:00.
            final Date inactiveBefore = org.apache.commons.lang3.time.DateUtils.addSeconds(DateUtils.getNewDate(), -_xenvConfig.getRegistrationInactiveTime());
            // Expiry is tested before inactivity, so an entry older than both cutoffs is removed
            // rather than just marked inactive.
            final Date expireBefore = org.apache.commons.lang3.time.DateUtils.addSeconds(DateUtils.getNewDate(), -_xenvConfig.getRegistrationExpirationTime());

            // An explicit iterator is used so that entries can be removed in the loop; removal
            // must go through iterator.remove().
            for (Iterator<Map.Entry<Long, SystemInformation>> iterator = _systemInformationMap.getMap().entrySet().iterator(); iterator.hasNext();)
            {
                // Every entry whose number differs from this register's own number is forced to
                // "nonlead", even if it claimed lead. This only runs on the lead.
                Map.Entry<Long, SystemInformation> entry = iterator.next();
                /*
                 * Fix role for all non-lead registers in registration data.
                 */
                if (entry.getValue().getRegNum() != _xenvConfig.getRegisterNumber())
                    entry.getValue().setRole("nonlead");

                if (entry.getValue().getLastUpdated().before(expireBefore))
                {
                    // Haven't heard from in a very long time, delete them
                    _logger.info("Have not heard from register #" + entry.getValue().getRegNum() + " since " +
                            entry.getValue().getLastUpdated() + " - removing from list.");
                    iterator.remove();
                    // Skip the inactive check for an entry that is already removed.
                    continue;
                }
                if (entry.getValue().getLastUpdated().before(inactiveBefore))
                {
                    // Haven't heard from in a while, mark them inactive
                    _logger.info("Have not heard from register #" + entry.getValue().getRegNum() + " since " +
                            entry.getValue().getLastUpdated() + " - setting to inactive.");
                    // The entry is kept. setDataForRegister sets it active again on its next
                    // update.
                    entry.getValue().setActive(false);
                }
            }
        }
    }

    /**
     * Retrieve all the registration data
     *
     * @return Map containing copies of the System Information data for all registers
     */
    public synchronized Map<Long, SystemInformation> getAllData()
    {
        // The returned HashMap is new, so adding or removing keys never touches the store. Each
        // value goes through SystemInformation.newInstance.
        Map<Long, SystemInformation> ret = new HashMap<>();
        for(Map.Entry<Long, SystemInformation> entry : _systemInformationMap.getMap().entrySet())
            ret.put(entry.getKey(), SystemInformation.newInstance(entry.getValue()));
        return ret;
    }

    /**
     * Retrieve all the registration data except for the local register data
     *
     * @return Map containing all the other register data
     */
    public synchronized Map<Long, SystemInformation> getAllRegisterDataExceptLocal()
    {
        Map<Long, SystemInformation> ret = getAllData();
        // init() must have run first; until then the local register data is null.
        ret.remove(getLocalRegisterData().getRegNum());
        return ret;
    }

    /**
     * Retrieve the system information for a given register
     *
     * @param regNum Register number
     * @return System information
     */
    public synchronized SystemInformation getDataForRegister(Long regNum)
    {
        // Unlike the other getters, this returns the stored object itself. It gives null for an
        // unknown number.
        return _systemInformationMap.getMap().get(regNum);
    }

    /**
     * Locate and retrieve the System Information for the lead register
     *
     * @return System Information for lead register
     * @throws IOException - Thrown if unable to get the lead register's System Information
     */
    public synchronized SystemInformation getLeadRegisterSystemInformation() throws IOException
    {
        // The first entry whose role matches "lead", ignoring case, is returned. Which one is
        // first depends on the map's iteration order.
        for (SystemInformation currentRegister : _systemInformationMap.getMap().values())
            if (currentRegister.getRole().equalsIgnoreCase("lead"))
                return SystemInformation.newInstance(currentRegister);
        throw new IOException("Could not find lead register in local system information database, registration may not have occurred.");
    }

    /**
     * Retrieve the local register object
     *
     * @return Local register object
     */
    public SystemInformation getLocalRegisterData()
    {
        // Null until init() runs. Not synchronized.
        return _localRegisterData;
    }

    /**
     * Retrieve the register information based on hostname
     *
     * @param argHostname Hostname of the register
     * @return Specified register's system information
     * @throws ConfigException Thrown if the specified hostname cannot be found
     */
    public synchronized SystemInformation getRegisterDataByHostname(String argHostname) throws ConfigException
    {
        // The map is searched first, then the local record, so this register is found even before
        // it appears in the map. Hostnames are matched ignoring case.
        for (SystemInformation currentRegister : _systemInformationMap.getMap().values())
            if (currentRegister.getHostName().equalsIgnoreCase(argHostname))
                return SystemInformation.newInstance(currentRegister);
        if (_localRegisterData.getHostName().equalsIgnoreCase(argHostname))
            return SystemInformation.newInstance(_localRegisterData);
        throw new ConfigException("Register " + argHostname + " not found!");
    }

    /**
     * Initialize the system information object
     */
    public synchronized void init()
    {
        _logger.debug("Initializing RegistrationDataManager");
        try
        {
            // A load failure is only logged. The local record below is still built, and the
            // existing map is kept.
            loadAllData();
        }
        catch (JAXBException e)
        {
            _logger.warn("Unable to load registration data!", e);
        }
        // Create local Register Data object
        _logger.info("Gathering local register data.");
        // Set local machine data
        _localRegisterData = new SystemInformation();
        // The local record is rebuilt from config on every start, never from the file.
        _localRegisterData.setRegNum(_xenvConfig.getRegisterNumber());
        _localRegisterData.setRole(_xenvConfig.getRole());
        _localRegisterData.setDatabaseDisabled(_xenvConfig.isDatabaseDisabled());
        _localRegisterData.setEnvPort(_xenvConfig.getEnvironmentIpcPort());
        _localRegisterData.setEnvironmentVersion(Version.getBaseVersion());
        _localRegisterData.setFileServerPort(_xenvConfig.getEnvironmentFileServerPort());
        // If hostname lookup fails, fqdn and hostname stay unset.
        setLocalRegisterDataHostname();
        _localRegisterData.setGuiDisabled(_xenvConfig.isGuiDisabled());
        _localRegisterData.setMiddlexDisabled(_xenvConfig.isMiddlexDisabled());
        // Open state is taken at init time. Later changes arrive through setLocalRegisterOpen.
        _localRegisterData.setRegisterOpen(_systemState.getCurrentSystemState() == SystemState.SystemStates.REGISTER_OPEN);
        _localRegisterData.setTsVersion(_xenvConfig.getTsVersion());
        _localRegisterData.setXstoreDisabled(_xenvConfig.isXstoreDisabled());
        _localRegisterData.setXstorePort(_xenvConfig.getXstoreIpcPort());
    }

    /**
     * Load all the register information data
     *
     * @throws JAXBException Thrown if unable to load data
     */
    public synchronized void loadAllData() throws JAXBException
    {
        // A relative path, resolved against the process working directory.
        File registrationDataFile = new File(REGISTRATION_DATA_FILE);
        if (registrationDataFile.exists())
        {
            // Load the registration data from the file
            _logger.info("Loading registration data from disk...");
            JAXBContext context = JAXBContext.newInstance(SystemInformationMap.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Replaces the whole in-memory map with the file contents.
            _systemInformationMap = (SystemInformationMap) unmarshaller.unmarshal(registrationDataFile);

            // Update internal data
            try
            {
                // If the file has no lead entry, this is only logged and the lead port is left
                // unchanged.
                _xenvironmentProperties.setLeadFileserverPort(getLeadRegisterSystemInformation().getFileServerPort());
            }
            catch (IOException e)
            {
                _logger.catching(e);
            }
        }
        else
            _logger.debug("Registration data file does not exist.");
    }

    /**
     * Make the specified register inactive
     *
     * @param argRegisterNumber Specified register number
     */
    public synchronized void makeRegisterInactive(Long argRegisterNumber)
    {
        _logger.info("Making register #" + argRegisterNumber + " inactive.");
        // The register number must already be in the map.
        _systemInformationMap.getMap().get(argRegisterNumber).setActive(false);
        try
        {
            saveAllData();
        }
        catch (JAXBException | IOException e)
        {
            _logger.catching(e);
        }
    }

    /**
     * Save the register information to file
     *
     * @throws JAXBException Thrown if unable to marshal class
     * @throws IOException Thrown if unable to write to file
     */
    public synchronized void saveAllData() throws JAXBException, IOException
    {
        _logger.info("Saving all registration data...");
        // Rewrites the whole map on every call. Every change in this class is followed by a save.
        JaxbHelper.marshal(_systemInformationMap, new File(REGISTRATION_DATA_FILE));
    }

    /**
     * Serialize the system information data
     *
     * @return Serialized system information
     * @throws IOException Thrown if unable to serialize data
     */
    public synchronized String serializeRegisterData() throws IOException
    {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
             ObjectOutput objOutStream = new ObjectOutputStream(os))
        {
            // Java-serializes the whole map and Base64-encodes it, so it travels as a string
            // parameter. RegistrationSender.handleIPCResponse reads it back as a
            // SystemInformationMap.
            objOutStream.writeObject(_systemInformationMap);
            objOutStream.flush();
            byte[] serialized = os.toByteArray();
            return Base64.byteArrayToBase64(serialized);
        }
    }

    /**
     * Set all the system information for all the registers
     *
     * @param argSystemInformationMap Map of system information
     */
    public synchronized void setAllData(Map<Long, SystemInformation> argSystemInformationMap)
    {
        _logger.info("Updating internal registration data store.");
        // The map is copied, so later key changes by the caller do not reach the store. The
        // SystemInformation values are still shared.
        _systemInformationMap.setMap(new HashMap<>(argSystemInformationMap));

        // Update internal data
        try
        {
            // A missing lead is only logged. The save below still runs.
            _xenvironmentProperties.setLeadFileserverPort(getLeadRegisterSystemInformation().getFileServerPort());
        }
        catch (IOException e)
        {
            _logger.catching(e);
        }

        try
        {
            saveAllData();
        }
        catch (JAXBException | IOException e)
        {
            _logger.catching(e);
        }
    }

    /**
     * Set system information for the specified register
     *
     * @param regNum Register number of the register to update
     * @param sysInfo System information to set on the given register
     */
    public synchronized void setDataForRegister(Long regNum, SystemInformation sysInfo)
    {
        //If we think we're getting data for a register that isn't us, but they think they are the lead
        if (sysInfo.getRegNum() != _xenvConfig.getRegisterNumber() && sysInfo.getRole().equalsIgnoreCase("lead")
                && _xenvConfig.getRole().equalsIgnoreCase("lead"))
        {
            // Both sides claim lead under different numbers, so the data is dropped and nothing is
            // stored.
            _logger.error("Register #" + regNum + " thinks it's the lead, but this register is the lead! Please check the configuration.");
            return;
        }
        else if (sysInfo.getRegNum() == _xenvConfig.getRegisterNumber() && !sysInfo.getHostName().equals(_localRegisterData.getHostName()))
        {
            // Same number but another hostname: rejected, so one number never maps to two
            // machines. Hostnames are compared case-sensitively here.
            _logger.error("Register at " + sysInfo.getHostName() + " thinks it is register #" + sysInfo.getRegNum() + ", but this is register #"
                    + _localRegisterData.getRegNum() + '!');
            return;
        }

        // Any time we get data for a register, the register must be active
        _logger.info("Updating registration data for register #" + regNum);
        // Stamped with the receiver's clock, so the cutoffs in checkForInactiveAndExpiredRegisters
        // compare times from one clock.
        sysInfo.setActive(true);
        sysInfo.setLastUpdated(DateUtils.getNewDate());

        // The entry is keyed by the regNum argument, not by sysInfo.getRegNum(); the two are not
        // checked to match.
        _systemInformationMap.getMap().put(regNum, sysInfo);

        try
        {
            saveAllData();
        }
        catch (JAXBException | IOException e)
        {
            _logger.catching(e);
        }
        // The lead port is updated only after the save attempt.
        if (sysInfo.getRole().equalsIgnoreCase("lead"))
            _xenvironmentProperties.setLeadFileserverPort(sysInfo.getFileServerPort());
    }

    /**
     * Set the local register status
     *
     * @param argIsOpen Open / Closed status
     */
    public void setLocalRegisterOpen(boolean argIsOpen)
    {
        // Not synchronized. Only the local record changes; the map is not saved.
        _localRegisterData.setRegisterOpen(argIsOpen);
    }

    /**
     * Set hostname for the local register
     */
    private void setLocalRegisterDataHostname()
    {
        try
        {
            String fqdn = _xenvConfig.getRegistrationHostname();
            if (StringUtils.isEmpty(fqdn))
            {
                // Fallback order: configured name, then the native hostname, then Java's local
                // host name.
                fqdn = NativeApiHelper.getInstance().getHostname();
                if (StringUtils.isEmpty(fqdn))
                    fqdn = InetAddress.getLocalHost().getHostName();
            }
            _localRegisterData.setFqdn(fqdn);
            // The short hostname is the part before the first dot, e.g. "pos1.shop.lan" gives
            // "pos1".
            if (fqdn.contains("."))
                _localRegisterData.setHostName(fqdn.split("\\.")[0]);
            else
                _localRegisterData.setHostName(fqdn);
        }
        catch (UnknownHostException e)
        {
            _logger.catching(e);
        }
    }
}
