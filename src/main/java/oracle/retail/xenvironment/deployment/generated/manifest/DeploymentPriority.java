/*
 * Lists the two priorities an update can carry for download and apply, read from and written to
 * XML by constant name.
 */
package oracle.retail.xenvironment.deployment.generated.manifest;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DeploymentPriority")
@XmlEnum
public enum DeploymentPriority {

    STORE_CLOSE,
    IMMEDIATE;

    public String value() {
        return name();
    }

    public static DeploymentPriority fromValue(String v) {
        // Text matching no constant throws IllegalArgumentException, and null throws
        // NullPointerException.
        return valueOf(v);
    }

}
