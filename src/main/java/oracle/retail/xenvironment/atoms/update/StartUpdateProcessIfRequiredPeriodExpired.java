package oracle.retail.xenvironment.atoms.update;

import dtv.util.jaxb.JaxbHelper;
import dtv.util.xenvironment.PendingUpdateData;

import java.io.File;
import java.time.LocalDateTime;
import java.util.HashMap;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.config.XenvConfig;

/**
 * On the lead, invokes the configured action to update the environment once the grace period and
 * the required period have expired since the grace period start recorded in the marker file.
 *
 */
public class StartUpdateProcessIfRequiredPeriodExpired
{
    @Inject
    private ActionRouter _actionRouter;
    @Inject
    private XenvConfig _xenvConfig;

    public void run()
        throws Exception
    {
        if (!_xenvConfig.getRole().equalsIgnoreCase("lead"))
        {
            return;
        }

        File pendingUpdateMarkerFile = new File(_xenvConfig.getPendingUpdateMarkerName());

        if (!pendingUpdateMarkerFile.exists())
        {
            return;
        }

        PendingUpdateData pendingUpdateData =
            JaxbHelper.unmarshalXml(PendingUpdateData.class, pendingUpdateMarkerFile);

        // The deadline adds both periods to the recorded start. For example, a start of 10:00 with
        // a 3600-second grace period and a 7200-second required period runs the action only after
        // 13:00. The stored start must be an ISO-8601 local date-time, or parse throws.
        LocalDateTime requiredPeriodEndTime = LocalDateTime.parse(
            pendingUpdateData.getGracePeriodStartTime()).plusSeconds(_xenvConfig.getUpdateGracePeriod())
                .plusSeconds(_xenvConfig.getUpdateRequiredPeriod());

        if (LocalDateTime.now().isAfter(requiredPeriodEndTime))
        {
            _actionRouter.routeActionSync(_xenvConfig.getUpdateAction(), new HashMap<>());
        }
    }
}
