/*
 * Writes a PendingUpdateData XML file to the configured file_name path. It records a grace period
 * start time taken from the localDateTime parameter or, when that is absent, from the current
 * local time.
 */
package oracle.retail.xenvironment.atoms.update;

import dtv.util.jaxb.JaxbHelper;
import dtv.util.xenvironment.PendingUpdateData;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;

import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;

/**
 * Creates a MarkerFile used to indicate updates have been downloaded and are ready to
 * be installed.
 */
public class CreateUpdatePendingMarker extends Atom {

	private static final String FILE_NAME = "file_name";

	/**
	 * Package-visible so NotifyCreateUpdatePendingMarker can send its own current time under this
	 * key, giving every receiving register the same start time.
	 */
	static final String DATE_TIME_PARAM = "localDateTime";

	private final PendingUpdateData _pendingUpdateData = new PendingUpdateData();
	
	@Override
	protected ActionResult runAtomImpl() throws JAXBException, IOException {

		_pendingUpdateData.setGracePeriodStartTime(getDateTime()); 
		File file = getFile();
		
		JaxbHelper.marshal(_pendingUpdateData, file);
		
		return ActionResult.success("Wrote " + file.getAbsolutePath());
	}

	@Override
	protected void validateConfigs() {
		//Intentionally blank - nothing to validate here.
	}
	
	private String getDateTime() {
		// A missing key returns the null default and selects the fallback; the fallback text is
		// LocalDateTime's ISO form, with no zone.
		if (config().get(DATE_TIME_PARAM, null) != null) {
			return config().get(DATE_TIME_PARAM);
		}
		
		String currentTime = LocalDateTime.now().toString();
		
		_logger.info("Time not provided, will use current time: " + currentTime);
		
		return currentTime;
	}

	private File getFile() {
		return new File(config().get(FILE_NAME));
	}
}
