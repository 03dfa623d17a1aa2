/*
 * Tracks how many configured alert marker files exist in the marker folder, tells the UI about
 * each one created or deleted, and sends Xstore an error flag over IPC. run seeds the count from
 * the folder, then blocks on a WatchService. After each batch of events, setXstoreErrorStatus
 * sends true for a non-zero count or false for zero, but only when the count differs from the last
 * value sent. resetXstoreErrorStatus zeroes that last value to force a resend.
 */
package oracle.retail.xenvironment;

import dtv.ipc.IPCException;
import dtv.util.FileUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.ui.UIMessenger;
import oracle.retail.xenvironment.util.IpcMessageHelper;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches the marker folder for changes to alert marker files. When an alert
 * marker is created or deleted and it matches one of the alert marker files
 * specified in the Xenv configuration file, this class informs the UI and sets
 * Xstore's environment error status to up or down respectively.
 *
 */
public class AlertMarkerWatcher implements Runnable
{
    private static final Logger _logger = LogManager.getLogger(AlertMarkerWatcher.class);

    /**
     * This is a relative path, so it resolves against the process working directory; the startup
     * scan and the watch registration both use it.
     */
    private final Path _markerDir = Paths.get("marker"); // NON-NLS
    /**
     * Holds the last alert count sent to Xstore and starts at 0, so a non-zero startup count
     * differs and is sent on the first check.
     */
    private final AtomicInteger _numberOfAlertsKnownToXstore = new AtomicInteger(0);

    @Inject
    private IpcMessageHelper _ipcMessageHelper;
    private int _numberOfAlertsKnownToMe;
    @Inject
    private UIMessenger _uiMessenger;
    @Inject
    private XenvConfig _xenvConfig;

    public void resetXstoreErrorStatus()
    {
        // Example: with 2 alerts present and 2 already sent, zeroing makes the values differ, so
        // true is sent again; with 0 alerts present, nothing is sent.
        _numberOfAlertsKnownToXstore.set(0);
        setXstoreErrorStatus();
    }

    @Override
    public void run()
    {
        List<String> markerFileNamesToWatchFor = Arrays.asList(_xenvConfig.getAlertMarkerFileNames());

        List<String> markerDirList =
                Arrays.asList(FileUtils.getFileListAsStrings(_markerDir.toFile(), ".*", 0));
        // Counts only the names present at startup that match the configured list exactly, using a
        // case-sensitive List.contains; the UI is not told about these here.
        markerDirList.stream().filter(markerFileNamesToWatchFor::contains)
                .forEach(markerName -> _numberOfAlertsKnownToMe++);

        try (WatchService watchService = _markerDir.getFileSystem().newWatchService())
        {
            // Only creation and deletion of marker files are watched.
            WatchKey watchKey = _markerDir.register(watchService,
                                                    StandardWatchEventKinds.ENTRY_CREATE,
                                                    StandardWatchEventKinds.ENTRY_DELETE);

            while (true)
            {
                try
                {
                    // Blocks until events arrive; with a single registered directory, this is the
                    // same key as watchKey.
                    WatchKey innerWatchKey = watchService.take();

                    for (WatchEvent<?> watchEvent : innerWatchKey.pollEvents())
                    {
                        @SuppressWarnings("unchecked")
                        Path changedFile = ((WatchEvent<Path>) watchEvent).context();

                        if (changedFile.getFileName() == null) continue;
                        String fileName = changedFile.getFileName().toString();
                        if (markerFileNamesToWatchFor.contains(fileName))
                        {
                            _logger.info("Alert marker " + fileName + " - " + watchEvent.kind()); // NON-NLS
                            if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE)
                            {
                                _uiMessenger.addAlert(fileName);
                                _numberOfAlertsKnownToMe++;
                            }
                            else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE)
                            {
                                _uiMessenger.deleteAlert(fileName);
                                // Floors the count at zero, so a delete with no matching counted
                                // create cannot make it negative.
                                if (_numberOfAlertsKnownToMe > 0) _numberOfAlertsKnownToMe--;
                            }
                        }
                    }

                    // reset returns false once the key is no longer valid, for example when the
                    // folder has been removed; the loop then ends and run returns.
                    if (!watchKey.reset())
                    {
                        break;
                    }
                    else
                    {
                        // Runs once per event batch, not once per event, so a create and a delete
                        // of the same marker in one batch leave the count unchanged and send
                        // nothing.
                        setXstoreErrorStatus();
                    }
                }
                catch (IPCException e)
                {
                    // The loop continues, and if the send threw, the last-sent count was not
                    // updated, so the next batch tries again.
                    _logger.info("IPC Exception, Xstore may not be running: " + e.getMessage()); // NON-NLS
                    _logger.catching(Level.DEBUG, e);
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // An interrupt during take or a failure of the watch service ends the watcher;
            // try-with-resources closes the service.
            _logger.catching(e);
        }
    }

    /**
     * Sends the current alertErrorStatus to Xstore's Environment Error Status
     * cell (if Xstore is running).
     *
     * @param argIsError true if there is an error that requires an alert to be
     *            set. Any other time, set this to false.
     */
    private void sendErrorStatus(boolean argIsError)
    {
        // When Xstore is disabled, nothing is sent, yet the caller still records the count as
        // sent.
        if (!_xenvConfig.isXstoreDisabled())
        {
            _logger.info("Setting Xstore status cell error status..."); // NON-NLS
            Map<String,String> paramMap = new HashMap<>();
            paramMap.put("error", String.valueOf(argIsError)); // NON-NLS
            try
            {
                _ipcMessageHelper.sendMessageToLocalXstore("/environmentErrorStatus", paramMap); // NON-NLS
            }
            catch (MalformedURLException e)
            {
                _logger.catching(e);
            }
        }
    }

    private void setXstoreErrorStatus()
    {
        if (_numberOfAlertsKnownToMe != _numberOfAlertsKnownToXstore.get())
        {
            if (_numberOfAlertsKnownToMe > 0)
            {
                sendErrorStatus(true);
            }
            else
            {
                sendErrorStatus(false);
            }
            _numberOfAlertsKnownToXstore.set(_numberOfAlertsKnownToMe);
        }
    }
}
