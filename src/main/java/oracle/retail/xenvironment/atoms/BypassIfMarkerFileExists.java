/*
 * Returns a bypass result when the file named by the marker_file setting exists, and a success
 * result otherwise.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;

import oracle.retail.xenvironment.action.ActionResult;

public class BypassIfMarkerFileExists extends Atom {

    private static final String MARKER_FILE_NAME = "marker_file";

    @Override
    protected ActionResult runAtomImpl() {
        return getMarkerFile().exists() ? ActionResult.bypass(
                "Marker file was found, bypassing.") : ActionResult.success(
                        "Marker file not found, continuing.");
    }

    @Override
    protected void validateConfigs() {
        // The path only has to be non-empty. Whether the file exists is checked only at run time.
        assertSet(MARKER_FILE_NAME);
    }

    private File getMarkerFile() {
        return new File(config().get(MARKER_FILE_NAME));
    }
}
