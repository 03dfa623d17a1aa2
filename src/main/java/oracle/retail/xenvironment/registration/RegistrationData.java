package oracle.retail.xenvironment.registration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB transport object containing: local register number, local version
 * string, open / closed state, and a list of SystemInformation objects.
 */
@XmlRootElement(name = "RegistrationData")
@XmlType(propOrder = { "localRegisterNumber", "localVersionString", "storeOpenCloseStatus", "registerList" })
public class RegistrationData implements Serializable
{
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -2423536195509437008L;
    /**
     * Local register number
     */
    private long _localRegisterNumber;

    /**
     * Local version string
     */
    private String _localVersionString;

    /**
     * Local Open / Close status string
     */
    private String _storeOpenCloseStatus;

    /**
     * List of SystemInformation objects
     */
    private Registers _registers;

    /**
     * RegistrationData Constructor
     */
    public RegistrationData()
    {
        // Do nothing
    }

    /**
     * RegistrationData Constructor
     *
     * @param argLocalRegisterNumber Local register number
     * @param argLocalVersionString Local version string
     * @param argStoreOpenCloseStatus Local Open / Close status string
     * @param argRegisterList List of SystemInformation object
     */
    public RegistrationData(long argLocalRegisterNumber, String argLocalVersionString, String argStoreOpenCloseStatus,
            Registers argRegisterList)
    {
        // References are stored as given. The Registers object is shared with the caller, not
        // copied.
        _localRegisterNumber = argLocalRegisterNumber;
        _localVersionString = argLocalVersionString;
        _storeOpenCloseStatus = argStoreOpenCloseStatus;
        _registers = argRegisterList;
    }

    /**
     * Retrieve local register number
     *
     * @return Local register number
     */
    public long getLocalRegisterNumber()
    {
        // This is a primitive, so it reads 0 when never set.
        return _localRegisterNumber;
    }

    /**
     * Retrieve local version string
     *
     * @return Local version string
     */
    public String getLocalVersionString()
    {
        return _localVersionString;
    }

    /**
     * Retrieve Registers object
     *
     * @return Registers object
     */
    public Registers getRegisterList()
    {
        // This returns the Registers wrapper, not a List. The JAXB property is "registerList",
        // which is the name that propOrder must use.
        return _registers;
    }

    /**
     * Retrieve the local Open / Close status string
     *
     * @return Open / Close status string
     */
    public String getStoreOpenCloseStatus()
    {
        return _storeOpenCloseStatus;
    }

    /**
     * Set local register number
     *
     * @param argLocalRegisterNumber Local register number
     */
    @XmlElement
    public void setLocalRegisterNumber(long argLocalRegisterNumber)
    {
        this._localRegisterNumber = argLocalRegisterNumber;
    }

    /**
     * Set local version string
     *
     * @param argLocalVersionString Local version string
     */
    @XmlElement
    public void setLocalVersionString(String argLocalVersionString)
    {
        this._localVersionString = argLocalVersionString;
    }

    /**
     * Set the Registers object
     *
     * @param argRegisterList Registers object
     */
    @XmlElement(name = "registers")
    public void setRegisterList(Registers argRegisterList)
    {
        // The element is named "registers" but the property is still "registerList". Renaming this
        // getter/setter pair requires the same change in propOrder, or building the JAXB context
        // fails.
        this._registers = argRegisterList;
    }

    /**
     * Set the local Open / Close status string
     *
     * @param argStoreOpenCloseStatus Open / Close status string
     */
    @XmlElement
    public void setStoreOpenCloseStatus(String argStoreOpenCloseStatus)
    {
        this._storeOpenCloseStatus = argStoreOpenCloseStatus;
    }
}
