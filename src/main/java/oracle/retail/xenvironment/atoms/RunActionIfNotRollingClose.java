/*
 * Runs a configured action synchronously through the ActionRouter unless isRollingClose, inherited
 * from Atom, reports rolling close; in that case it succeeds without running anything.
 */
package oracle.retail.xenvironment.atoms;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.action.ActionRouter;

/**
 * Runs the action specified if rolling close is not set.
 *
 */
public class RunActionIfNotRollingClose
        extends Atom {
    private static final String ACTION = "action";

    @Inject
    private ActionRouter _actionRouter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActionResult runAtomImpl()
            throws Exception {
        // The routed action's own result becomes this atom's result, so its failure propagates
        // unchanged.
        return !isRollingClose() ? _actionRouter.routeActionSyncSilent(getActionName(), null)
                                 : ActionResult.success("Rolling close is enabled, action will not run.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateConfigs() {
        assertSet(ACTION);
    }

    private String getActionName() {
        return config().get(ACTION);
    }
}
