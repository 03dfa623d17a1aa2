/*
 * Wraps a map from register number to SystemInformation so that the whole set can be serialized as
 * one object; RegistrationService decodes it from a registration broadcast and hands getMap() to
 * the data manager.
 */
package oracle.retail.xenvironment.registration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SystemInformationMap")
@XmlType
public class SystemInformationMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Map<Long, SystemInformation> _systemInformationMap;

    /**
     * Default constructor
     */
    public SystemInformationMap()
    {
        // Starts empty, so getMap is not null until setMap replaces it.
        _systemInformationMap = new HashMap<>();
    }

    public Map<Long, SystemInformation> getMap()
    {
        return _systemInformationMap;
    }

    public void setMap(Map<Long, SystemInformation> argMap)
    {
        _systemInformationMap = argMap;
    }
}
