package oracle.retail.xenvironment.atoms;

import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import oracle.retail.xenvironment.action.ActionResult;

/**
 * Runs a program. Settings: {@code args} (the command line, run by the system shell), {@code cwd} (its working
 * folder), {@code hide} (no window), {@code wait} (wait for it to end) and {@code useretcode} (a non-zero exit
 * code is an error; only with wait).
 */
public class LaunchMaster extends Atom {

    private static final String ARGS = "args";
    private static final String CWD = "cwd";
    private static final String HIDE = "hide";
    private static final String USERETCODE = "useretcode";
    private static final String WAIT = "wait";

    /** How a program is launched. */
    public enum LaunchOptions {
        HIDE, WAIT, USERETCODE
    }

    /**
     * Runs a command line in a folder.
     *
     * @param argCwd the working folder, or null for the current one
     * @param argArgs the command line
     * @param argOptions how to launch it
     * @return success, or error when the program could not wait or (with USERETCODE) exited non-zero
     * @throws IOException when the program cannot be started
     */
    public ActionResult launch(File argCwd, String argArgs, Set<LaunchOptions> argOptions) throws IOException {
        ProcessBuilder builder = Platform.isWindows() ? new ProcessBuilder("cmd", "/c", argArgs)
                : new ProcessBuilder("sh", "-c", argArgs);
        builder.directory(argCwd).inheritIO();
        _logger.info("Launching [" + argArgs + "] in " + (argCwd == null ? "." : argCwd) + " with " + argOptions);
        Process process = builder.start();
        if (!argOptions.contains(LaunchOptions.WAIT)) {
            return ActionResult.success("Launched [" + argArgs + "].");
        }
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return ActionResult.error("Interrupted while waiting for [" + argArgs + "].", ex);
        }
        if (argOptions.contains(LaunchOptions.USERETCODE) && exitCode != 0) {
            return ActionResult.error("[" + argArgs + "] exited with code " + exitCode + '.');
        }
        return ActionResult.success("[" + argArgs + "] exited with code " + exitCode + '.');
    }

    /**
     * @return the options the settings ask for
     */
    protected Set<LaunchOptions> buildLaunchOptions() {
        Set<LaunchOptions> options = EnumSet.noneOf(LaunchOptions.class);
        if (config().bool(HIDE)) {
            options.add(LaunchOptions.HIDE);
        }
        if (config().bool(WAIT)) {
            options.add(LaunchOptions.WAIT);
        }
        if (config().bool(USERETCODE)) {
            options.add(LaunchOptions.USERETCODE);
        }
        return options;
    }

    /**
     * @return the command line
     */
    protected String getArgs() {
        return config().get(ARGS);
    }

    /**
     * @return the working folder, or null for the current one
     */
    protected File getCurrentWorkingDirectory() {
        String cwd = config().get(CWD);
        return cwd == null ? null : new File(cwd);
    }

    @Override
    protected ActionResult runAtomImpl() throws IOException {
        return launch(getCurrentWorkingDirectory(), getArgs(), buildLaunchOptions());
    }

    @Override
    protected void validateConfigs() {
        assertSet(ARGS);
    }
}
