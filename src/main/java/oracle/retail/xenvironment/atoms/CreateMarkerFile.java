package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;

/**
 * Creates a file containing the current date with a filename as determined by the "marker_file"
 * config. The file will be created in the xenv "marker" directory.
 * 
 */
public class CreateMarkerFile
	extends Atom
{
	/**
	 * Config for the location, relative to the Xenvironment markers directory,
	 * to create the marker file.
	 */
	private static final String MARKER_FILE = "marker_file";

	@Inject
	private XenvConfig _xenvConfig;

	/**
	 * Creates a marker file at the specified location.
	 *
	 * @param argMarkerFile the name of the file relative to the xenv markers directory
	 * @return a success result if the file was created successfully,
	 *         an error result if an IOException was thrown.
	 */
	public ActionResult createMarker(String argMarkerFile) {
		// Resolved against the xenv marker directory; the file holds the current time as
		// Date.toString() plus a newline.
		File markerFile = new File(_xenvConfig.getMarkerDirectory(), argMarkerFile);
		String markerFileLocation = markerFile.getAbsolutePath();
		try {
			FileUtils.writeFile(markerFile, new Date().toString() + '\n');
		} catch (IOException ex) {
			return ActionResult.error("Failed writing file " + markerFileLocation, ex);
		}
		return ActionResult.success(markerFileLocation + " written successfully.");
	}

	@Override
	protected ActionResult runAtomImpl() {
		return createMarker(getMarkerFile());
	}

	@Override
	protected void validateConfigs() {
		assertSet(MARKER_FILE);
	}

	private String getMarkerFile() {
		return config().get(MARKER_FILE);
	}
}
