package oracle.retail.xenvironment.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.retail.xenvironment.AlertMarkerWatcher;
import oracle.retail.xenvironment.atoms.Atom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * When this is run, it schedules a task on a separate thread that waits the provided delay in
 * milliseconds and then tells Xstore to clear its error status.
 */
public class SendErrorStatusToXstoreAfterDelay {
    private static final Logger _logger = LogManager.getLogger(Atom.class);

    @Inject
    private AlertMarkerWatcher _alertMarkerWatcher;

    /**
     * Blocks the caller for at most argTimeout milliseconds. If argTimeout is shorter than
     * argDelay, this returns before the reset has run.
     */
    public void run(final long argDelay, final long argTimeout) {
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(() -> {
            _alertMarkerWatcher.resetXstoreErrorStatus();
        }, argDelay, TimeUnit.MILLISECONDS);
        // the scheduled reset still runs; the scheduler ends once it has
        scheduler.shutdown();

        try {
            scheduler.awaitTermination(argTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            _logger.catching(e);
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
