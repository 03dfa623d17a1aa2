package oracle.retail.xenvironment.deployment.generated.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so JAXB reads and writes them without calling the accessors. The
 * propOrder entries are field names, not element names, and set the element order on output.
 * Renaming a field without updating its entry makes building the JAXB context fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "timeout",
    "retries",
    "retryInterval",
    "uploadUrl",
    "downloadUrl",
    "uploadUsername",
    "uploadPassword",
    "downloadUsername",
    "downloadPassword"
})
@XmlRootElement(name = "configuration")
public class Configuration {

    // Wrapper types are used so an absent element unmarshals to null rather than 0. Callers must
    // supply their own default for timeout, retries and retry-interval.
    protected Integer timeout;
    protected Integer retries;
    // Without the name override the element would default to the field name, retryInterval. Each
    // hyphenated name here must match the QName of the same element in ObjectFactory.
    @XmlElement(name = "retry-interval")
    protected Integer retryInterval;
    // anyURI only shapes the schema type. The value stays a plain String and is not parsed or
    // checked as a URL when read.
    @XmlElement(name = "upload-url")
    @XmlSchemaType(name = "anyURI")
    protected String uploadUrl;
    @XmlElement(name = "download-url")
    @XmlSchemaType(name = "anyURI")
    protected String downloadUrl;
    @XmlElement(name = "upload-username")
    protected String uploadUsername;
    @XmlElement(name = "upload-password")
    protected String uploadPassword;
    @XmlElement(name = "download-username")
    protected String downloadUsername;
    @XmlElement(name = "download-password")
    protected String downloadPassword;

    /**
     * Gets the value of the timeout property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTimeout() {
        // Returns null when the element was absent from the document.
        return timeout;
    }

    /**
     * Sets the value of the timeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTimeout(Integer value) {
        this.timeout = value;
    }

    /**
     * Gets the value of the retries property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRetries() {
        return retries;
    }

    /**
     * Sets the value of the retries property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRetries(Integer value) {
        this.retries = value;
    }

    /**
     * Gets the value of the retryInterval property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRetryInterval() {
        return retryInterval;
    }

    /**
     * Sets the value of the retryInterval property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRetryInterval(Integer value) {
        this.retryInterval = value;
    }

    /**
     * Gets the value of the uploadUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * Sets the value of the uploadUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUploadUrl(String value) {
        this.uploadUrl = value;
    }

    /**
     * Gets the value of the downloadUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Sets the value of the downloadUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDownloadUrl(String value) {
        this.downloadUrl = value;
    }

    /**
     * Gets the value of the uploadUsername property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUploadUsername() {
        return uploadUsername;
    }

    /**
     * Sets the value of the uploadUsername property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUploadUsername(String value) {
        this.uploadUsername = value;
    }

    /**
     * Gets the value of the uploadPassword property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUploadPassword() {
        return uploadPassword;
    }

    /**
     * Sets the value of the uploadPassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUploadPassword(String value) {
        this.uploadPassword = value;
    }

    /**
     * Gets the value of the downloadUsername property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDownloadUsername() {
        return downloadUsername;
    }

    /**
     * Sets the value of the downloadUsername property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDownloadUsername(String value) {
        this.downloadUsername = value;
    }

    /**
     * Gets the value of the downloadPassword property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDownloadPassword() {
        return downloadPassword;
    }

    /**
     * Sets the value of the downloadPassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDownloadPassword(String value) {
        this.downloadPassword = value;
    }

}
