package oracle.retail.xenvironment.deployment;

/**
 * Possible status messages that can be sent to XAdmin for a deployment.
 */
public enum DeploymentPhase {
    /**
     * Declaration order fixes the ordinal and compareTo results.
     */
    MANIFEST_DOWNLOADED,
    FILE_DOWNLOADED,
    FILE_APPLIED;
}
