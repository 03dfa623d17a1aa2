/*
 * Creates the marker named by the marker setting, which validateConfigs makes mandatory. On the
 * lead it calls CreateMarkerFile directly. On any other system it forwards a writeMarkerOnLead
 * request carrying the same marker to the lead and returns the result of that request.
 */
package oracle.retail.xenvironment.atoms;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;

/** Writes a marker file {@code marker} on the Lead. Will forward to the lead if we're not it. */
public class WriteMarkerOnLead extends Atom {

    private static final String MARKER = "marker";

    @Inject
    private CreateMarkerFile _createMarkerFile;
    @Inject
    private ForwardRequestToLead _forwardRequestToLead;
    @Inject
    private XenvConfig _xenvConfig;

    protected String getMarkerFile() {
        return config().get(MARKER);
    }

    @Override
    protected ActionResult runAtomImpl() {
        if (_xenvConfig.isLead()) {
            return _createMarkerFile.createMarker(getMarkerFile());
        } else {
            Map<String, String> map = new HashMap<>();
            map.put(MARKER, getMarkerFile());
            // The same map is both stored as the forwarder's parameters and passed to sendRequest.
            _forwardRequestToLead.setParams(map);
            return _forwardRequestToLead.sendRequest("writeMarkerOnLead", map);
        }
    }

    @Override
    protected void validateConfigs() {
        assertSet(MARKER);
    }

}
