package oracle.retail.xenvironment.deployment.generated.manifest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output sequence: relative-url, type, the two priorities, then the optional
 * id and hashes. The entries name fields, so a renamed field must be renamed here too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "relativeUrl",
    "type",
    "downloadPriority",
    "applyPriority",
    "deploymentId",
    "fileHash",
    "sha512"
})
@XmlRootElement(name = "update")
public class Update {

    // The four required elements are enforced only by the schema. Unmarshalling without validation
    // leaves any missing one null.
    @XmlElement(name = "relative-url", required = true)
    protected String relativeUrl;
    // With no name given, the element name is the field name, type.
    @XmlElement(required = true)
    protected String type;
    // The string schema type makes the schema describe the priority as plain text, while the Java
    // field still holds the enum.
    @XmlElement(name = "download-priority", required = true)
    @XmlSchemaType(name = "string")
    protected DeploymentPriority downloadPriority;
    @XmlElement(name = "apply-priority", required = true)
    @XmlSchemaType(name = "string")
    protected DeploymentPriority applyPriority;
    // The optional elements use wrapper or String types, so an absent element shows up as null.
    // This id is independent of the manifest-level deploymentId.
    @XmlElement(name = "deployment-id")
    protected Long deploymentId;
    @XmlElement(name = "file-hash")
    protected String fileHash;
    // Without XmlElement the element name defaults to the field name, sha512, so renaming the
    // field renames the element.
    protected String sha512;

    /**
     * Gets the value of the relativeUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelativeUrl() {
        return relativeUrl;
    }

    /**
     * Sets the value of the relativeUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelativeUrl(String value) {
        this.relativeUrl = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the downloadPriority property.
     * 
     * @return
     *     possible object is
     *     {@link DeploymentPriority }
     *     
     */
    public DeploymentPriority getDownloadPriority() {
        return downloadPriority;
    }

    /**
     * Sets the value of the downloadPriority property.
     * 
     * @param value
     *     allowed object is
     *     {@link DeploymentPriority }
     *     
     */
    public void setDownloadPriority(DeploymentPriority value) {
        this.downloadPriority = value;
    }

    /**
     * Gets the value of the applyPriority property.
     * 
     * @return
     *     possible object is
     *     {@link DeploymentPriority }
     *     
     */
    public DeploymentPriority getApplyPriority() {
        return applyPriority;
    }

    /**
     * Sets the value of the applyPriority property.
     * 
     * @param value
     *     allowed object is
     *     {@link DeploymentPriority }
     *     
     */
    public void setApplyPriority(DeploymentPriority value) {
        this.applyPriority = value;
    }

    /**
     * Gets the value of the deploymentId property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getDeploymentId() {
        return deploymentId;
    }

    /**
     * Sets the value of the deploymentId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setDeploymentId(Long value) {
        this.deploymentId = value;
    }

    /**
     * Gets the value of the fileHash property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileHash() {
        return fileHash;
    }

    /**
     * Sets the value of the fileHash property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileHash(String value) {
        this.fileHash = value;
    }

    /**
     * Gets the value of the sha512 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSha512() {
        return sha512;
    }

    /**
     * Sets the value of the sha512 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSha512(String value) {
        this.sha512 = value;
    }

}
