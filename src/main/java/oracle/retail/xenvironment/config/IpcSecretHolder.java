package oracle.retail.xenvironment.config;

import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.crypto.EncString;

import javax.inject.Inject;

/**
 * Holds the IPC secret shared by the Xenvironments of a store: the setting {@code environment.ipc.secret}
 * (stored encrypted or in clear).
 */
public class IpcSecretHolder implements IIpcSecretHolder {

	private static final String SECRET = "environment.ipc.secret";

	@Inject
	private XenvironmentProperties _xenvironmentProperties;

	@Override
	public EncString currentPassword() {
		return _xenvironmentProperties.decrypt(SECRET);
	}

	@Override
	public boolean validatePassword(EncString argPassword) {
		EncString secret = currentPassword();
		return secret != null && secret.equals(argPassword);
	}
}
