package oracle.retail.xenvironment.deployment.generated.manifest;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB uses this registry when a context is built from this package. The declarations below cover
 * the leaf elements of DeploymentManifest and Update.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * One QName serves each element name, so deployment-id is declared once, as Long.
     * DeploymentManifest binds it to a primitive long and Update to a nullable Long.
     */
    private static final QName _DeploymentId_QNAME = new QName("", "deployment-id");
    private static final QName _DeploymentManifestVersion_QNAME = new QName("", "deployment-manifest-version");
    /**
     * All names are unqualified and must match the field bindings in Update. The type and sha512
     * fields have no name override there, so these names rely on the field names themselves.
     */
    private static final QName _RelativeUrl_QNAME = new QName("", "relative-url");
    private static final QName _Type_QNAME = new QName("", "type");
    private static final QName _DownloadPriority_QNAME = new QName("", "download-priority");
    private static final QName _ApplyPriority_QNAME = new QName("", "apply-priority");
    private static final QName _FileHash_QNAME = new QName("", "file-hash");
    private static final QName _Sha512_QNAME = new QName("", "sha512");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: oracle.retail.xenvironment.deployment.generated.manifest
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DeploymentManifest }
     * 
     */
    public DeploymentManifest createDeploymentManifest() {
        return new DeploymentManifest();
    }

    /**
     * Create an instance of {@link Updates }
     * 
     */
    public Updates createUpdates() {
        return new Updates();
    }

    /**
     * Create an instance of {@link Update }
     * 
     */
    public Update createUpdate() {
        return new Update();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Long }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "deployment-id")
    public JAXBElement<Long> createDeploymentId(Long value) {
        // A null scope makes this a global declaration, so the wrapper can be marshalled as a
        // stand-alone root element.
        return new JAXBElement<>(_DeploymentId_QNAME, Long.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "deployment-manifest-version")
    public JAXBElement<String> createDeploymentManifestVersion(String value) {
        return new JAXBElement<>(_DeploymentManifestVersion_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "relative-url")
    public JAXBElement<String> createRelativeUrl(String value) {
        return new JAXBElement<>(_RelativeUrl_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "type")
    public JAXBElement<String> createType(String value) {
        return new JAXBElement<>(_Type_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeploymentPriority }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "download-priority")
    public JAXBElement<DeploymentPriority> createDownloadPriority(DeploymentPriority value) {
        // The enum is written as its constant name, so only STORE_CLOSE or IMMEDIATE appear as
        // text.
        return new JAXBElement<>(_DownloadPriority_QNAME, DeploymentPriority.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeploymentPriority }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "apply-priority")
    public JAXBElement<DeploymentPriority> createApplyPriority(DeploymentPriority value) {
        return new JAXBElement<>(_ApplyPriority_QNAME, DeploymentPriority.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "file-hash")
    public JAXBElement<String> createFileHash(String value) {
        return new JAXBElement<>(_FileHash_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "sha512")
    public JAXBElement<String> createSha512(String value) {
        return new JAXBElement<>(_Sha512_QNAME, String.class, null, value);
    }

}
