package oracle.retail.xenvironment.atoms.update;

import java.time.LocalDateTime;
import java.util.Map;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.SendEnvironmentRequestToList;

/*
 * This will send a request to all registers to create the Update Pending Marker.
 */
public class NotifyCreateUpdatePendingMarker extends SendEnvironmentRequestToList {

	@Override

	protected ActionResult runAtomImpl() {

		Map<String, String> paramMap = config().asMap();
	
		// Sends the current time as "args" so every register's marker gets the same grace period
		// start. This replaces any configured args.
		paramMap.put("args", CreateUpdatePendingMarker.DATE_TIME_PARAM + "=" + LocalDateTime.now().toString());
	
		setParams(paramMap);
		
		return super.runAtomImpl();
	}
}
