/*
 * Copies each source-directory file matched by the configured pattern into the destination
 * directory, adding the configured variable as an extra dot-separated segment before the file's
 * extension. The superclass supplies source, destination and pattern through the getters here, and
 * passes each match to processFile. After the copy, the original is deleted, either straight away
 * when delete-after-processing is on, or only once it is older than a set age. Validation allows
 * at most one of those two settings.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;

/**
 * Copies files from one directory to another, inserting a configured variable
 * before the file extension of each copied file.
 *
 */
public class CopyFilesInsertVariableBeforeExtension
	extends AbstractFileProcessor
{
	public static final String DESTINATION_DIRECTORY = "destination_directory";
	public static final String FILESPEC = "filespec";
	public static final String SOURCE_DIRECTORY = "source_directory";
	public static final String VARIABLE = "variable";
	/**
	 * Age limit in seconds; a missing value reads as 0, which turns age-based deletion off.
	 */
	public static final String MOVE_IF_OLDER_THAN = "move_if_older_than";

	@Override
	protected String getDestination() {
		return config().get(DESTINATION_DIRECTORY);
	}

	@Override
	protected String getProcessName() {
		return "copy";
	}

	@Override
	protected String getRegex() {
		return config().get(FILESPEC);
	}

	@Override
	protected String getSource() {
		return config().get(SOURCE_DIRECTORY);
	}

	@Override
	protected void processFile(File destination, File file)
		throws IOException
	{
		// The variable goes in front of the last extension only: with variable "001", "report.csv"
		// becomes "report.001.csv", "archive.tar.gz" becomes "archive.tar.001.gz", and "README"
		// becomes "README.001".
		String fileName = file.getName();
		String fileExtension = FilenameUtils.getExtension(fileName);
		String enhancedFileName;
		if (fileExtension.isEmpty()) {
			enhancedFileName = fileName + FilenameUtils.EXTENSION_SEPARATOR_STR + getVariable();
		} else {
			enhancedFileName = FilenameUtils.removeExtension(fileName) +
					FilenameUtils.EXTENSION_SEPARATOR_STR +
					getVariable() +
					FilenameUtils.EXTENSION_SEPARATOR_STR +
					fileExtension;

		}
		_logger.info("Copying {} to {}", file.getAbsolutePath(), destination.getAbsolutePath());
		// Files.copy without copy options throws FileAlreadyExistsException if the renamed target
		// already exists. In that case the source is not deleted.
		Files.copy(file.toPath(), destination.toPath().resolve(enhancedFileName));
		if (getDeleteAfterProcessing()) {
			_logger.info("Copy successful, deleting file {}", file.getAbsolutePath());
			FileUtils.forceDelete(file.getAbsoluteFile());
		}
		// Because validation forbids setting both options, a file deleted above is never also
		// checked here.
		removeFileIfTooOld(file);
	}

	@Override
	protected void validateConfigs() {
		assertSet(SOURCE_DIRECTORY);
		assertSet(DESTINATION_DIRECTORY);
		assertSet(FILESPEC);
		assertSet(VARIABLE);
		assertNotMoreThanOneSet("delete_after_processing", MOVE_IF_OLDER_THAN);
	}

	void removeFileIfTooOld(File file) {
		// A result of 0 or less turns this check off entirely.
		if (getMoveIfOlderThanMillis() > 0) {
			long ageInMillis = file.lastModified();
			// Cut-off time: with a limit of 3600 seconds, any file last modified more than
			// 3,600,000 ms before now is deleted.
			long maximumAgeForRetention = System.currentTimeMillis() - getMoveIfOlderThanMillis();
			if (ageInMillis < maximumAgeForRetention) {
				String lastModifiedStr = LocalDateTime.ofInstant(Instant.ofEpochMilli(ageInMillis),
						ZoneId.systemDefault()).toString();
				String maximumAgeStr = LocalDateTime.ofInstant(Instant.ofEpochMilli(maximumAgeForRetention),
						ZoneId.systemDefault()).toString();
				_logger.info("File [{}] was last modified on [{}] and is older than [{}], deleting.",
						file.getAbsolutePath(), lastModifiedStr, maximumAgeStr);
				try {
					// A failed delete is logged as a warning and swallowed, so the copy still
					// counts as done.
					FileUtils.forceDelete(file.getAbsoluteFile());
				} catch (Throwable ex) {
					_logger.catching(Level.WARN, ex);
				}
			}
		}
	}

	private long getMoveIfOlderThanMillis() {
		return TimeUnit.SECONDS.toMillis(config().integer(MOVE_IF_OLDER_THAN, 0));
	}

	private String getVariable() {
		return config().get(VARIABLE);
	}
}
