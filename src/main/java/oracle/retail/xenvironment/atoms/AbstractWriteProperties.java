package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import oracle.retail.xenvironment.action.ActionResult;

import dtv.util.FileUtils;

/** Base of the atoms that write a properties file. */
public abstract class AbstractWriteProperties extends Atom {

    /**
     * @return the properties to write
     */
    protected abstract Properties buildProperties();

    /**
     * @return the file to write
     */
    protected abstract File getFile();

    @Override
    protected ActionResult runAtomImpl() throws IOException {
        File file = getFile();
        try (OutputStream out = FileUtils.getOutputStream(file)) {
            buildProperties().store(out, null);
        }
        return ActionResult.success("Wrote " + file.getAbsolutePath());
    }
}
