/*
 * Writes the host name of every system held by the RegistrationDataManager to the configured file,
 * one per line, encoded as UTF-8. The try-with-resources closes the writer and stream before the
 * success result is built. An IOException during writing or closing propagates out of runAtomImpl
 * rather than becoming an error result.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;

public class RewriteUftpHostsFile
        extends Atom {

    private static final String FILE_NAME = "filename";

    @Inject
    private RegistrationDataManager _registrationDataManager;

    @Override
    protected ActionResult runAtomImpl()
            throws IOException {
        File uftpHostsFile = getUftpHostsFile();
        try (OutputStream outputStream = FileUtils.getOutputStream(uftpHostsFile);
                Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            for (SystemInformation systemInformation : _registrationDataManager.getAllData().values()) {
                // Lines end in a bare '\n' on any platform, and their order follows the iteration
                // order of the map returned by getAllData.
                writer.append(systemInformation.getHostName()).append('\n');

            }
        }

        return ActionResult.success("Wrote UFTP hosts file to " + uftpHostsFile.getAbsolutePath());
    }

    @Override
    protected void validateConfigs() {
        assertSet(FILE_NAME);
    }

    private File getUftpHostsFile() {
        // A relative filename is resolved against the process working directory.
        return new File(config().get(FILE_NAME));
    }
}
