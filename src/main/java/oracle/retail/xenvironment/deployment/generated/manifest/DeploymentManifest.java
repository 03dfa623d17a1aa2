package oracle.retail.xenvironment.deployment.generated.manifest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deploymentId",
    "deploymentManifestVersion",
    "updates"
})
@XmlRootElement(name = "deploymentManifest")
public class DeploymentManifest {

    // deploymentId is a primitive long, so a document without deployment-id unmarshals to 0. That
    // cannot be told apart from an explicit 0. Update binds the same element name to a nullable
    // Long.
    @XmlElement(name = "deployment-id")
    protected long deploymentId;
    // required here only affects the generated schema. Without schema validation, a missing
    // version or updates element leaves its field null.
    @XmlElement(name = "deployment-manifest-version", required = true)
    protected String deploymentManifestVersion;
    @XmlElement(required = true)
    protected Updates updates;

    /**
     * Gets the value of the deploymentId property.
     * 
     */
    public long getDeploymentId() {
        return deploymentId;
    }

    /**
     * Sets the value of the deploymentId property.
     * 
     */
    public void setDeploymentId(long value) {
        this.deploymentId = value;
    }

    /**
     * Gets the value of the deploymentManifestVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeploymentManifestVersion() {
        return deploymentManifestVersion;
    }

    /**
     * Sets the value of the deploymentManifestVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeploymentManifestVersion(String value) {
        this.deploymentManifestVersion = value;
    }

    /**
     * Gets the value of the updates property.
     * 
     * @return
     *     possible object is
     *     {@link Updates }
     *     
     */
    public Updates getUpdates() {
        return updates;
    }

    /**
     * Sets the value of the updates property.
     * 
     * @param value
     *     allowed object is
     *     {@link Updates }
     *     
     */
    public void setUpdates(Updates value) {
        this.updates = value;
    }

}
