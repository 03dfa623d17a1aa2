/*
 * A serializable bean, also annotated for JAXB XML binding, that describes one register: its
 * number, role, host names, ports, versions, which components are disabled, whether it is open and
 * active, its broadcast markers and when it was last updated. newInstance builds a field-by-field
 * copy in which the marker list is a fresh ArrayList, while strings and the Date are shared with
 * the source. RegistrationService reads these objects from Base64 object streams through
 * REGISTRATION_DATA_CLASSES, so a field holding a class not named in that filter makes the whole
 * stream be rejected.
 */
package oracle.retail.xenvironment.registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SystemInformation")
@XmlType
public class SystemInformation implements Serializable
{
    /**
     * A stream written with a different serialVersionUID is refused with InvalidClassException, so
     * the sender and the receiver must agree on this value.
     */
    private static final long serialVersionUID = 1L;

    private boolean _active;

    /**
     * May be null; newInstance keeps a null list as null rather than turning it into an empty
     * list.
     */
    private List<String> _broadcastMarkers;

    private boolean _databaseDisabled;

    private int _envPort;

    private String _environmentVersion;

    private int _fileServerPort;

    private String _fqdn;

    private boolean _guiDisabled;

    private String _hostName;

    /**
     * Date is mutable, and newInstance copies only the reference, so changing the copy's Date
     * object through setTime also changes the source's.
     */
    private Date _lastUpdated;

    private boolean _middlexDisabled;

    /**
     * Written as the XML attribute "number"; RegistrationService uses it as the key when storing a
     * register's data.
     */
    @XmlAttribute(name = "number")
    private long _regNum;

    private boolean _registerOpen;

    private String _role;

    private String _tsVersion;

    private boolean _xstoreDisabled;

    private int _xstorePort;

    /**
     * The argument must not be null, since its getters are called directly. Each field is set from
     * the argument, and only the marker list is given a new container.
     */
    public static SystemInformation newInstance(SystemInformation argOtherSystemInfo)
    {
        SystemInformation registerInfo = new SystemInformation();

        registerInfo.setActive(argOtherSystemInfo.isActive());
        // A separate list means adding or removing markers on the copy leaves the source's list
        // unchanged; the String elements themselves are shared.
        registerInfo.setBroadcastMarkers(copyBroadcastersList(argOtherSystemInfo.getBroadcastMarkers()));
        registerInfo.setDatabaseDisabled(argOtherSystemInfo.isDatabaseDisabled());
        registerInfo.setEnvironmentVersion(argOtherSystemInfo.getEnvironmentVersion());
        registerInfo.setEnvPort(argOtherSystemInfo.getEnvPort());
        registerInfo.setFileServerPort(argOtherSystemInfo.getFileServerPort());
        registerInfo.setFqdn(argOtherSystemInfo.getFqdn());
        registerInfo.setGuiDisabled(argOtherSystemInfo.isGuiDisabled());
        registerInfo.setHostName(argOtherSystemInfo.getHostName());
        registerInfo.setLastUpdated(argOtherSystemInfo.getLastUpdated());
        registerInfo.setMiddlexDisabled(argOtherSystemInfo.isMiddlexDisabled());
        registerInfo.setRegisterOpen(argOtherSystemInfo.isRegisterOpen());
        registerInfo.setRegNum(argOtherSystemInfo.getRegNum());
        registerInfo.setRole(argOtherSystemInfo.getRole());
        registerInfo.setTsVersion(argOtherSystemInfo.getTsVersion());
        registerInfo.setXstoreDisabled(argOtherSystemInfo.isXstoreDisabled());
        registerInfo.setXstorePort(argOtherSystemInfo.getXstorePort());

        return registerInfo;
    }

    /**
     * Returns null for null input and otherwise a new ArrayList with the same elements in the same
     * order; for example ["a","b"] gives a new list ["a","b"], and an empty list gives a new empty
     * ArrayList.
     */
    private static List<String> copyBroadcastersList(List<String> argOther)
    {
        if(argOther == null)
        {
            return argOther;
        }

        List<String> copy = new ArrayList<>();

        if(!argOther.isEmpty())
        {
            for(String s : argOther)
            {
                copy.add(s);
            }
        }
        return copy;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object.
     */
    public List<String> getBroadcastMarkers()
    {
        return _broadcastMarkers;
    }

    public String getEnvironmentVersion()
    {
        return _environmentVersion;
    }

    public int getEnvPort()
    {
        return _envPort;
    }

    public int getFileServerPort()
    {
        return _fileServerPort;
    }

    public String getFqdn()
    {
        return _fqdn;
    }

    public String getHostName()
    {
        return _hostName;
    }

    public Date getLastUpdated()
    {
        return _lastUpdated;
    }

    public long getRegNum()
    {
        return _regNum;
    }

    public String getRole()
    {
        return _role;
    }

    public String getTsVersion()
    {
        return _tsVersion;
    }

    public int getXstorePort()
    {
        return _xstorePort;
    }

    public boolean isActive()
    {
        return _active;
    }

    public boolean isDatabaseDisabled()
    {
        return _databaseDisabled;
    }

    public boolean isGuiDisabled()
    {
        return _guiDisabled;
    }

    public boolean isMiddlexDisabled()
    {
        return _middlexDisabled;
    }

    public boolean isRegisterOpen()
    {
        return _registerOpen;
    }

    public boolean isXstoreDisabled()
    {
        return _xstoreDisabled;
    }

    public void setActive(boolean active)
    {
        _active = active;
    }

    /**
     * Stores the caller's list without copying it.
     */
    public void setBroadcastMarkers(List<String> broadcastMarkers)
    {
        _broadcastMarkers = broadcastMarkers;
    }

    public void setDatabaseDisabled(boolean databaseDisabled)
    {
        _databaseDisabled = databaseDisabled;
    }

    public void setEnvironmentVersion(String environmentVersion)
    {
        _environmentVersion = environmentVersion;
    }

    public void setEnvPort(int envPort)
    {
        _envPort = envPort;
    }

    public void setFileServerPort(int fileServerPort)
    {
        _fileServerPort = fileServerPort;
    }

    public void setFqdn(String fqdn)
    {
        _fqdn = fqdn;
    }

    public void setGuiDisabled(boolean guiDisabled)
    {
        _guiDisabled = guiDisabled;
    }

    public void setHostName(String hostName)
    {
        _hostName = hostName;
    }

    public void setLastUpdated(Date lastUpdated)
    {
        _lastUpdated = lastUpdated;
    }

    public void setMiddlexDisabled(boolean middlexDisabled)
    {
        _middlexDisabled = middlexDisabled;
    }

    public void setRegisterOpen(boolean registerOpen)
    {
        _registerOpen = registerOpen;
    }

    public void setRegNum(long argRegNum)
    {
        _regNum = argRegNum;
    }

    public void setRole(String argRole)
    {
        _role = argRole;
    }

    public void setTsVersion(String tsVersion)
    {
        _tsVersion = tsVersion;
    }

    public void setXstoreDisabled(boolean xstoreDisabled)
    {
        _xstoreDisabled = xstoreDisabled;
    }

    public void setXstorePort(int xstorePort)
    {
        _xstorePort = xstorePort;
    }
}
