package oracle.retail.xenvironment.registration;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper class for a list of SystemInformation objects.
 */
@XmlRootElement(name = "registers")
@XmlType
public class Registers
{
    /**
     * List of SystemInformation objects
     */
    private List<SystemInformation> _registersinfo;

    /**
     * Registers Constructor
     */
    public Registers()
    {
        // Do nothing
    }

    /**
     * Registers Constructor
     *
     * @param argRegisters List of SystemInformation objects
     */
    public Registers(List<SystemInformation> argRegisters)
    {
        // The list is stored as given, not copied, so later changes by the caller show through
        // here.
        _registersinfo = argRegisters;
    }

    /**
     * Retrieve List of SystemInformation objects
     *
     * @return List of SystemInformation objects
     */
    public List<SystemInformation> getRegisterInfoList()
    {
        // Returns the held list itself; null until a list is set by the constructor, the setter or
        // unmarshalling.
        return _registersinfo;
    }

    /**
     * Sets the List of SystemInformation objects
     *
     * @param argRegisterList List of SystemInformation objects
     */
    @XmlElement(name = "register")
    public void setRegisterInfoList(List<SystemInformation> argRegisterList)
    {
        // Each item of the list is written as a "register" element, as named in the annotation
        // above.
        this._registersinfo = argRegisterList;
    }
}
