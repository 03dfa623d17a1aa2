/*
 * Sleeps for "time_delay" seconds, multiplied by 1000 for Thread.sleep, so a value of 5 waits 5000
 * ms; an interruption is returned as an error result.
 */
package oracle.retail.xenvironment.atoms;

import oracle.retail.xenvironment.action.ActionResult;

/**
 * Atom that sleeps for specified amount of time and returns
 */
public class NoopDelay extends Atom {

    protected long getTimeDelay() {
        return config().longNumber("time_delay");
    }

    @Override
    protected ActionResult runAtomImpl() {
        Long delay = getTimeDelay();
        _logger.info("Waiting " + delay + "s");
        try {
            Thread.sleep(delay * 1000);
            return ActionResult.success("Waited " + delay + "s");
        } catch (InterruptedException ex) {
            return ActionResult.error(ex);
        }
    }

    @Override
    protected void validateConfigs() {
        // Calls the getter only so that any failure reading time_delay shows up during validation.
        getTimeDelay();
    }
}
