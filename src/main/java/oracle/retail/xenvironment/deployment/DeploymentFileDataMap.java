/*
 * Wraps the pending deployment-file map, keyed by relative URL, so JAXB can save and load it.
 */
package oracle.retail.xenvironment.deployment;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "DeploymentFileDataMap")
@XmlType
public class DeploymentFileDataMap {
    private Map<String, DeploymentFileData> _map = new HashMap<>();

    /**
     * Returns the live map, so callers' puts and iterator removals change this object.
     */
    public Map<String, DeploymentFileData> getMap() {
        return _map;
    }

    public void setMap(Map<String, DeploymentFileData> argMap) {
        // Copies the argument, so later changes to the caller's map are not seen here.
        _map = new HashMap<>(argMap);
    }
}
