package oracle.retail.xenvironment.atoms;

import oracle.retail.xenvironment.action.ActionResult;

/**
 * Atom that does nothing.
 */
public class Noop extends Atom {

    @Override
    protected ActionResult runAtomImpl() {
        // Always returns success without reading any config, which is why validateConfigs checks
        // nothing.
        return ActionResult.success("Successfully did nothing.");
    }

    @Override
    protected void validateConfigs() {

    }
}
