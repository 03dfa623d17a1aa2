package oracle.retail.xenvironment.deployment.generated.config;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB finds this registry when a context is created for the package, so it must stay in the same
 * package as the bound classes. The element declarations below let each leaf element be marshalled
 * on its own, wrapped in a JAXBElement.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace makes every element unqualified, which matches the field bindings, since
     * they declare no namespace. Each local name must equal the name on the matching field in
     * Configuration, for example retry-interval.
     */
    private static final QName _Timeout_QNAME = new QName("", "timeout");
    private static final QName _Retries_QNAME = new QName("", "retries");
    private static final QName _RetryInterval_QNAME = new QName("", "retry-interval");
    private static final QName _UploadUrl_QNAME = new QName("", "upload-url");
    private static final QName _DownloadUrl_QNAME = new QName("", "download-url");
    private static final QName _UploadUsername_QNAME = new QName("", "upload-username");
    private static final QName _UploadPassword_QNAME = new QName("", "upload-password");
    private static final QName _DownloadUsername_QNAME = new QName("", "download-username");
    private static final QName _DownloadPassword_QNAME = new QName("", "download-password");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: oracle.retail.xenvironment.deployment.generated.config
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DeploymentConfig }
     * 
     */
    public DeploymentConfig createDeploymentConfig() {
        // Returns an empty object whose configuration stays null until it is set.
        return new DeploymentConfig();
    }

    /**
     * Create an instance of {@link Configuration }
     * 
     */
    public Configuration createConfiguration() {
        return new Configuration();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "timeout")
    public JAXBElement<Integer> createTimeout(Integer value) {
        // A null scope makes this a global declaration, so the wrapper marshals as a root timeout
        // element. The other factory methods follow the same pattern with their own QName and
        // value type.
        return new JAXBElement<>(_Timeout_QNAME, Integer.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "retries")
    public JAXBElement<Integer> createRetries(Integer value) {
        return new JAXBElement<>(_Retries_QNAME, Integer.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "retry-interval")
    public JAXBElement<Integer> createRetryInterval(Integer value) {
        return new JAXBElement<>(_RetryInterval_QNAME, Integer.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "upload-url")
    public JAXBElement<String> createUploadUrl(String value) {
        return new JAXBElement<>(_UploadUrl_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "download-url")
    public JAXBElement<String> createDownloadUrl(String value) {
        return new JAXBElement<>(_DownloadUrl_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "upload-username")
    public JAXBElement<String> createUploadUsername(String value) {
        return new JAXBElement<>(_UploadUsername_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "upload-password")
    public JAXBElement<String> createUploadPassword(String value) {
        return new JAXBElement<>(_UploadPassword_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "download-username")
    public JAXBElement<String> createDownloadUsername(String value) {
        return new JAXBElement<>(_DownloadUsername_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "download-password")
    public JAXBElement<String> createDownloadPassword(String value) {
        return new JAXBElement<>(_DownloadPassword_QNAME, String.class, null, value);
    }

}
