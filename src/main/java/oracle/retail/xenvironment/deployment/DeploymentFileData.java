package oracle.retail.xenvironment.deployment;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.retail.xenvironment.deployment.generated.manifest.Update;

/**
 * Stores information about a deployment file obtained from XAdmin.
 */
@XmlRootElement(name = "DeploymentFileData")
@XmlType
public class DeploymentFileData {

    /**
     * The no-arg constructor leaves this null, which equals and hashCode cannot handle.
     */
    private Update _update;
    private Date _receivedDateTime;
    private String _lastError;

    /**
     * Empty constructor so this class can be XML serialized.
     */
    public DeploymentFileData() {
    }

    /**
     * Constructor.
     * @param update The {@code Update} information returned from XAdmin. Cannot be {@code null}.
     */
    public DeploymentFileData(Update update) {
        _update = update;
        // This timestamp starts the retry-expiration window, so recreating the object restarts
        // that window.
        setReceivedDateTime(new Date()); // Set this to right now
    }

    /**
     * Equality depends only on the update's relative URL; the received time and last error are
     * ignored. Both objects need a non-null update whose relative URL is non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof DeploymentFileData)) { return false; }

        DeploymentFileData otherObject = (DeploymentFileData)obj;

        return otherObject.getUpdate().getRelativeUrl().equals(getUpdate().getRelativeUrl());
    }

    /**
     * Gets the last error.
     * @return The last error. Can be {@code null}.
     */
    public String getLastError() {
        return _lastError;
    }

    /**
     * Gets the received date/time that the deployment file data was received from XAdmin.
     * @return The received date/time. Can be {@code null}.
     * @see Update
     */
    public Date getReceivedDateTime() {
        return _receivedDateTime;
    }

    /**
     * Gets the {@code Update} information returned from XAdmin.
     * @return The {@code Update} information. Should not be {@code null}.
     */
    public Update getUpdate() {
        return _update;
    }

    /**
     * Must stay consistent with equals, so it hashes only the relative URL and has the same
     * non-null precondition.
     */
    @Override
    public int hashCode() {
        return getUpdate().getRelativeUrl().hashCode();
    }

    /**
     * Sets the last error.
     * @param argLastError The last error to set.
     */
    public void setLastError(String argLastError) {
        _lastError = argLastError;
    }

    /**
     * Sets the received date and time.
     * @param argReceivedDateTime The received date and time to set.
     */
    public void setReceivedDateTime(Date argReceivedDateTime) {
        _receivedDateTime = argReceivedDateTime;
    }

    /**
     * Sets the {@code Update} information.
     * @param argUpdate The {@code Update} information to set.
     */
    public void setUpdate(Update argUpdate) {
        _update = argUpdate;
    }
}
