package oracle.retail.xenvironment.deployment;

/**
 * Possible status messages that can be sent to XAdmin for a deployment file.
 */
public enum DeploymentFileStatus {
    /**
     * ERROR carries the failure text; SUCCESS follows a completed download.
     */
    ERROR, SUCCESS;
}
