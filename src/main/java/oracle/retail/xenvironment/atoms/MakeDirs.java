/*
 * Creates each directory named in the "dirs" config array, in order. It stops at the first one
 * that throws and returns an error naming it. On success the message echoes the raw "dirs" value,
 * not the built list.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import oracle.retail.xenvironment.action.ActionResult;

public class MakeDirs extends Atom {

    private static final String DIRS = "dirs";

    @Override
    protected ActionResult runAtomImpl() {
        List<File> directories = getDirectories();
        for (File dir : directories) {
            try {
                FileUtils.makeDir(dir);
            }
            catch (Exception ex) {
                // Directories created before the failing one are not removed, so a later run may
                // find some of them already there.
                return ActionResult.error("Failed to create " + dir.getAbsolutePath(), ex);
            }
        }
        return ActionResult.success("Created " + config().get(DIRS));
    }

    @Override
    protected void validateConfigs() {
        assertSet(DIRS);
    }

    private List<File> getDirectories() {
        List<File> results = new LinkedList<File>();

        for (String name : config().array(DIRS)) {
            results.add(new File(name));
        }

        return results;
    }

}
