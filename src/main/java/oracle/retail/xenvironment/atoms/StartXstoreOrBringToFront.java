/*
 * Brings Xstore to the foreground. If a process named xstore.exe on Windows, or xstore elsewhere,
 * is found, it sends a request to Xstore's bringToFront IPC endpoint on localhost. Otherwise it
 * starts Xstore through the inherited launch with the configured working directory, arguments and
 * launch options.
 */
package oracle.retail.xenvironment.atoms;

import com.sun.jna.Platform;

import dtv.ipc.IPCException;

import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.util.IpcMessageHelper;
import oracle.retail.xstore.jna.NativeApiHelper;

/**
 * Instructs Xstore to bring its window to the front,
 * or starts Xstore if it is not executing currently
 * (using {@code #LaunchMaster}).
 *
 */
public class StartXstoreOrBringToFront extends LaunchMaster {
    private static final String ENDPOINT = "/bringToFront";
    private static final String LOCALHOST = "localhost";
    private static final String XSTORE_WINDOWS_PROCESS_NAME = "xstore.exe";
    private static final String XSTORE_LINUX_PROCESS_NAME = "xstore";

    @Inject
    private IpcMessageHelper _ipcMessageHelper;
    @Inject
    private XenvConfig _xenvConfig;

    @Override
    protected ActionResult runAtomImpl() {
        String processName = Platform.isWindows() ? XSTORE_WINDOWS_PROCESS_NAME : XSTORE_LINUX_PROCESS_NAME;
        //check if already running
        int pid = NativeApiHelper.getInstance().findProcess(processName);
        // A pid of 0 is taken to mean no matching process, which leads to the launch branch.
        if (pid != 0) {
            try {
                _ipcMessageHelper.sendMessageToIPCEndpoint(LOCALHOST, _xenvConfig.getXstoreIpcPort(), ENDPOINT, "",
                        new HashMap<>(), false);
            } catch (IPCException e) {
                _logger.info("Unable to connect to Xstore [" + e + "]");
                // The IPC failure is logged at info and propagates out of the atom instead of
                // falling back to a launch.
                throw e;
            }
            return ActionResult.success("Sent request to Xstore to bring itself to the foreground.");
        } else {
            try {
                return launch(getCurrentWorkingDirectory(), getArgs(), buildLaunchOptions());
            } catch (IOException ex) {
                // An IOException from spawning is returned as an error result with the exception
                // attached.
                return ActionResult.error("Exception when trying to spawn the subprocess!", ex);
            }
        }
    }
}
