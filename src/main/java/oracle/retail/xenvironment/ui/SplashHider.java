/*
 * Closes the AWT splash screen from a background thread after a delay in milliseconds; it does
 * nothing when headless, and any failure is logged at debug level rather than thrown to the
 * caller.
 */
package oracle.retail.xenvironment.ui;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplashHider implements Runnable {
    private static final Logger _logger = LogManager.getLogger(SplashHider.class);

    private final int _delay;

    public static void hideSplashScreen(int argDelay) {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                Thread t = new Thread(new SplashHider(argDelay), "splash-closer");
                // Daemon, so a pending close never keeps the JVM running on its own.
                t.setDaemon(true);
                t.start();
            }
        } catch (Throwable ex) {
            _logger.catching(Level.DEBUG, ex);
        }
    }

    private SplashHider(int argDelay) {
        _delay = argDelay;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        try {
            // An interrupt only cuts the wait short; the close below still runs.
            Thread.sleep(_delay);
        } catch (InterruptedException ex) {
            //NOOP
        }

        try {
            SplashScreen splash = SplashScreen.getSplashScreen();
            // getSplashScreen returns null when no splash was configured.
            if (splash != null && splash.isVisible()) {
                splash.close();
            }
        } catch (Throwable ex) {
            _logger.catching(Level.DEBUG, ex);
        }
    }
}
