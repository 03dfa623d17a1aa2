/*
 * Sets the downloader's credentials once, at construction: the cipher manager's client code as
 * user name and the secret holder's current password.
 */
package oracle.retail.xenvironment.atoms.update;

import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.crypto.SecretKeyCipherManager;
import dtv.util.net.download.HttpFileDownloader;

public class IpcHttpFileDownloader extends HttpFileDownloader {

    public IpcHttpFileDownloader(IIpcSecretHolder argSecretHolder) {
        String userName = SecretKeyCipherManager.getInstance().getClientCode();
        setUserName(userName);

        setPassword(argSecretHolder.currentPassword());
    }
}
