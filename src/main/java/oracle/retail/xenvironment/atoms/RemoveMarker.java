/*
 * Deletes a named marker file from the marker directory held in XenvConfig, taking the file name
 * from the marker_file key. A missing file becomes a warning only when warn_if_file_not_found is
 * true; otherwise it yields an error, as any other IO failure does.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;

import org.apache.commons.io.FileUtils;

/**
 * Atom to remove a marker file.
 *
 */
public class RemoveMarker
        extends Atom {
    private static final String MARKER_FILE = "marker_file";
    private static final String WARN_IF_NOT_FOUND = "warn_if_file_not_found";

    @Inject
    private XenvConfig _xenvConfig;

    protected File getMarkerFile() {
        // The marker name is resolved inside the marker directory, so a value such as "a.mrk"
        // becomes that directory's a.mrk.
        return new File(_xenvConfig.getMarkerDirectory(), config().get(MARKER_FILE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActionResult runAtomImpl() {
        File markerFile = getMarkerFile();
        _logger.debug("Full file name: " + markerFile.getAbsolutePath());
        String markerLocation = markerFile.getAbsolutePath();
        try {
            FileUtils.forceDelete(markerFile);
            return ActionResult.success("Marker file " + markerLocation + " removed.");
        } catch (FileNotFoundException ignored) {
            String msg = "Marker file " + markerLocation + " not found.";
            return getWarnIfNotFound() ? ActionResult.warning(msg) : ActionResult.error(msg);
        } catch (IOException ex) {
            return ActionResult.error("An error occurred during the removal of file " + markerLocation, ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateConfigs() {
        assertSet(MARKER_FILE);
    }

    private boolean getWarnIfNotFound() {
        // Defaults to false, so an absent key makes a missing marker an error.
        return (config().bool(WARN_IF_NOT_FOUND, false));
    }
}
