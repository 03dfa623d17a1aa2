package oracle.retail.xenvironment.atoms;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;

import java.io.File;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.XenvFileUtils;

/**
 * An ActionAtom which tests for the existence of a file in a given directory.
 * 
 */
public class FileExists
	extends Atom
{
	private static final String CONFIG_DIR = "dir";
	private static final String CONFIG_EXISTS = "exists";
	private static final String CONFIG_FILTER = "filter";
	private static final String CONFIG_NOT_EXISTS = "not_exists";
	private static final String FILTERFLAGS = "filterflags";

	/**
	 * Returns the directory to check.
	 * 
	 * @return the dir
	 */
	protected String getDirectoryToCheck() {
		return config().get(CONFIG_DIR);
	}

	/**
	 * Returns the return status when a matching file is found.
	 * 
	 * @return the exists
	 */
	protected ActionState getFileExistReturnStatus() {
		// ActionState.valueOf throws IllegalArgumentException when the config is not a state name.
		return ActionState.valueOf(config().get(CONFIG_EXISTS));
	}

	/**
	 * Returns the return status when a matching file is not found.
	 * 
	 * @return the not_exists
	 */
	protected ActionState getFileNotExistReturnStatus() {
		return ActionState.valueOf(config().get(CONFIG_NOT_EXISTS));
	}

	/**
	 * Returns the filter.
	 * 
	 * @return the filter
	 */
	protected String getRegexFilterToCheck() {
		return config().get(CONFIG_FILTER);
	}

	/**
	 * Searches a directory using a regex filter to find a file. Returns
	 * the appropriate next state based on whether a file is found.
	 */
	@Override
	protected ActionResult runAtomImpl() {
		File directoryToCheck = new File(getDirectoryToCheck());

		// Each of these is a user-correctable configuration error, hence
		// we don't throw, we just use the ERROR result
		if (!directoryToCheck.exists()) {
			return ActionResult.error(directoryToCheck + " does not exist");

		}
		if (!directoryToCheck.isDirectory()) {
			return ActionResult.error(directoryToCheck + " is not a directory");
		}

		String regex = getRegexFilterToCheck();
		// Pattern.CASE_INSENSITIVE is passed along with the filterflags config.
		File[] found = FileUtils.getFileList(directoryToCheck, regex, getRegexFlags());
		int foundCount = found.length;
		// Any match yields the configured "exists" state, which need not be success.
		if (foundCount > 0) {
			return new ActionResult(getFileExistReturnStatus(), "Found " + foundCount + " file(s) matching " + regex);
		}
		return new ActionResult(getFileNotExistReturnStatus(), "No files found matching " + regex);
	}

	@Override
	protected void validateConfigs()
		throws Exception
	{
		assertSet(CONFIG_DIR);
		assertSet(CONFIG_FILTER);
		assertSet(CONFIG_EXISTS);
		assertSet(CONFIG_NOT_EXISTS);
		// Parsed here so a bad state name fails at validation rather than after the directory
		// scan.
		getFileExistReturnStatus();
		getFileNotExistReturnStatus();
	}

	private int getRegexFlags() {
		return XenvFileUtils.parseRegexFilterFlags(config().get(FILTERFLAGS), Pattern.CASE_INSENSITIVE);
	}
}
