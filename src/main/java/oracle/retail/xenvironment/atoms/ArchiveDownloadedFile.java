package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;

import org.apache.commons.io.FileUtils;

/**
 * Moves a downloaded file to the archive directory.
 */
public class ArchiveDownloadedFile extends Atom
{
    private static final String FILE_TO_ARCHIVE = "file_to_archive";
    @Inject private XenvConfig _xenvConfig;

    /**
     * Moves the file from the config parameter relative to the web root directory into an archive directory.
     *
     * @return result status of the execution.
     * @throws IOException occurs during the move operation
     */
    @Override
    protected ActionResult runAtomImpl() throws IOException
    {
        // The configured path is resolved under the web root.
        File fullFilePath = new File(getWWWRoot(), getFileToArchive());
        // The archive directory sits beside the file, so each download directory gets its own; the
        // move creates it if missing.
        File archiveDirectory = new File(fullFilePath.getParent(), "archive");

        _logger.info("Moving " + fullFilePath.getAbsolutePath() + " to " + archiveDirectory.getAbsolutePath());

        if (!fullFilePath.exists() || !fullFilePath.isFile())
        {
            return ActionResult.error("File not found or is not a file: " + fullFilePath.getAbsolutePath());
        }

        // commons-io throws if a file of the same name is already archived; the IOException
        // propagates out of the atom.
        FileUtils.moveFileToDirectory(fullFilePath, archiveDirectory, true);
        return ActionResult.success("Successfully archived " + getFileToArchive());
    }

    /**
     * There needs to be a valid file name in the config.
     */
    @Override
    protected void validateConfigs()
    {
        assertSet(FILE_TO_ARCHIVE);
    }

    /**
     * Relative address of the download file to archive.
     *
     * @return get the config variable
     */
    private String getFileToArchive()
    {
        return config().get(FILE_TO_ARCHIVE);
    }

    /**
     * Root directory of the web server.
     *
     * @return fetches it from the config service.
     */
    private String getWWWRoot()
    {
        return _xenvConfig.getWWWRootDirectory();
    }
}
