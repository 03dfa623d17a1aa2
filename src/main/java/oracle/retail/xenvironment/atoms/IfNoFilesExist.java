/*
 * Chooses the action state to return by checking whether any file matches a pattern in any of
 * several directories. Each entry of "dir_and_file_list" maps a directory to a filename pattern.
 * The first directory with a match ends the scan and returns the "any_files_exist" state; if no
 * directory has a match, the "no_files_exist" state is returned. Both states are resolved by name
 * through ActionState.valueOf.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.util.XenvFileUtils;

public class IfNoFilesExist
    extends Atom
{
    private static final String ANY_FILES_EXIST = "any_files_exist";
    private static final String DIR_AND_FILE_LIST = "dir_and_file_list";
    private static final String NO_FILES_EXIST = "no_files_exist";
    private static final String FILTERFLAGS = "filterflags";

    @Override
    protected ActionResult runAtomImpl()
    {
        for(Entry<String, String> entry : this.getDirectoryAndFileMap().entrySet())
        {
            _logger.info("Looking for files matching " + entry.getValue() + " in " + entry.getKey());
            File[] fileList = FileUtils.getFileList(new File(entry.getKey()), entry.getValue(), this.getRegexFlags());
            // A null or empty list counts as no match for this directory, and the scan moves on to
            // the next entry.
            if(fileList != null && fileList.length > 0)
            {
                return new ActionResult(this.getStatusToReturnWhenAnyFilesExist(), "Found matching files.");
            }
        }
        return new ActionResult(this.getStatusToReturnWhenNoFilesExist(), "Did not find any matching files.");
    }

    @Override
    protected void validateConfigs()
    {
        this.assertSet(ANY_FILES_EXIST);
        this.assertSet(NO_FILES_EXIST);
        this.assertSet(DIR_AND_FILE_LIST);
    }

    private Map<String, String> getDirectoryAndFileMap()
    {
        return this.config().getMap(DIR_AND_FILE_LIST);
    }

    private int getRegexFlags()
    {
        // The flags come from "filterflags", with Pattern.CASE_INSENSITIVE passed as the fallback
        // argument.
        return XenvFileUtils.parseRegexFilterFlags(this.config().get(FILTERFLAGS), Pattern.CASE_INSENSITIVE);
    }

    private ActionState getStatusToReturnWhenAnyFilesExist()
    {
        return ActionState.valueOf(this.config().get(ANY_FILES_EXIST));
    }

    private ActionState getStatusToReturnWhenNoFilesExist()
    {
        return ActionState.valueOf(this.config().get(NO_FILES_EXIST));
    }
}
