package oracle.retail.xenvironment.archive;

import dtv.util.FileUtils;
import dtv.util.StringUtils;
import dtv.util.config.ConfigException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;
import oracle.retail.xenvironment.util.XenvFileUtils;

/**
 * Extract archive files into a directory
 *
 */
public abstract class AbstractUnarchive extends Atom {

            private static final String ARCHIVES = "archives";
            private static final String ARCHIVE = "archive";
            private static final String FILTERFLAGS = "filterflags";
            private static final String PATH = "path";

            private static final int CHUNK_SIZE = 8192;
            private static final String DELETE_EXTRACTED_ARCHIVES = "delete_unzipped_archives";
            private static final String SOURCE_DIRECTORY = "srcdir";


            /**
             * Extracts all files from an archive.
             * @param destination the base path to extract files into.
             * @param files the list of files to extract.
             * @return a list of the files that failed to extract.
             */
            public List<String> extract(File destination, File... files) {
                // The archives are kept afterwards.
                return extractImpl(destination, false, files);
            }


            /**
             * Removes the original archive files after they're extracted.
             * 
             * @param destination the base path to extract files into.
             * @param files the list of files to extract.
             * @return a list of the files that failed to extract.
             */
            public List<String> extractAndDelete(File destination, File... files) {
                return extractImpl(destination, true, files);
            }


            /**
             * Creates an {@link ArchiveConnection} for file provided by the client.
             * @param archive the file for which to create an {@link ArchiveConnection}.
             * @return an instance of {@link ArchiveConnection}.
             */
            protected abstract ArchiveConnection getArchiveConnection(File archive) throws IOException;


            @Override
            protected ActionResult runAtomImpl() throws IOException {

                File[] archives = getSourceArchives();

                // A null list from the directory scan is treated as no archives.
                int fileCount = (archives == null) ? 0 : archives.length;

                if (fileCount == 0) {
                    return ActionResult.success("No files to unarchive.");
                }

                List<String> failures =
                            extractImpl(getDestinationPath(), shouldDeleteProcessedArchives(), archives);

                if (failures.isEmpty()) {
                    return ActionResult.success("Successfully extracted " +
                                getPluralString(fileCount, "file", fileCount + " files") + '.');
                }

                // A single archive that fails is an error. With several archives, any failure
                // (even all of them) is reported as a warning.
                if (fileCount == 1) {
                    return ActionResult.error("Extract of " + archives[0].getAbsolutePath() + " failed.");
                }

                StringBuilder sb = new StringBuilder(1024);
                sb.append("Extracted ");
                sb.append(fileCount - failures.size());
                sb.append(" of ");
                sb.append(fileCount);
                sb.append(" files. Failed files: ");
                sb.append(failures);

                return ActionResult.warning(sb);
            }


            @Override
            protected void validateConfigs() {
                assertSet(PATH);
                assertOneSet(ARCHIVE, ARCHIVES);

                // A non-empty "archive" wins over "archives", the same rule getSourceArchives
                // applies.
                if (!StringUtils.isEmpty(config().get(ARCHIVE))) {
                    Path source = getSourceArchive().toPath();

                    if (Files.exists(source) && !Files.isRegularFile(source)) {
                        throw new ConfigException("Archive pathname exists, but is not a file: " + source);
                    }
                } else {
                    assertSet(SOURCE_DIRECTORY);
                }

                Path dest = getDestinationPath().toPath();

                if (!Files.isDirectory(dest)) {
                    throw new ConfigException("Path does not exist or is not a directory: " + dest);
                }
            }


            /**
             * Each archive is handled on its own; a failure is recorded and the loop moves on. A
             * missing or zero-length archive fails without being opened.
             */
            private List<String> extractImpl(File destination, boolean shouldDeleteProcessedArchives, File... archiveFiles) {
                List<String> failures = new LinkedList<>();

                for (File archive : archiveFiles) {
                    String currentName = archive.getAbsolutePath();
                    _logger.info("Un-archiving " + currentName + " to " + destination);

                    if (!archive.exists()) {
                        _logger.warn(currentName + " does not exist");
                        failures.add(currentName);
                        continue;
                    }

                    if (archive.length() == 0L) {
                        _logger.warn(currentName + " is empty - zero bytes.");
                        failures.add(currentName);
                        continue;
                    }

                    // The connection is closed before the archive may be deleted.
                    try (ArchiveConnection conn = getArchiveConnection(archive)) {
                        processArchive(destination, conn);
                    } catch (IOException ex) {
                        _logger.error("CAUGHT EXCEPTION with " + currentName, ex);
                        failures.add(currentName);
                        // an archive that failed to extract is kept
                        continue;
                    }

                    // This is reached only after a successful extraction. A failed delete is only
                    // logged and is not counted as a failure.
                    if (shouldDeleteProcessedArchives) {
                        _logger.info("Deleting " + currentName);
                        try {
                            Files.delete(archive.toPath());
                        } catch (IOException ex) {
                            _logger.catching(ex);
                        }
                    }
                }

                return failures;
            }


            private File getDestinationPath() {
                return new File(config().get(PATH));
            }


            /**
             * Gets the flags passed into config.
             */
            private int getRegexFlags() {
                return XenvFileUtils.parseRegexFilterFlags(this.config().get(FILTERFLAGS), Pattern.CASE_INSENSITIVE);
            }


            private File getSourceArchive() {
                return new File(config().get(ARCHIVE));
            }


            private File[] getSourceArchives() {
                String single = config().get(ARCHIVE);

                if (!StringUtils.isEmpty(single)) {
                    return new File[] {new File(single)};
                }

                File sourceDir = new File(config().get(SOURCE_DIRECTORY));
                String archiveRegex = config().get(ARCHIVES);

                // Here "archives" is a regex, matched against the files in srcdir.
                return FileUtils.getFileList(sourceDir, archiveRegex, getRegexFlags());
            }


            /*
             * Extracts every entry of the archive into the destination directory.
             */
            private void processArchive(File destination, ArchiveConnection conn) throws IOException {
                // Entries are written in archive order. An exception on one entry abandons the
                // rest of that archive, and files already written stay in place.
                while (conn.hasMoreElements()) {
                    ArchiveEntry entry = conn.nextElement();
                    /*
                     * Create the directory structure.
                     */
                    File entryDestination = new File(destination, entry.getName());

                    /*
                     * Refuse entries whose names would place them outside the destination directory.
                     */
                    if (!entryDestination.getCanonicalFile().toPath()
                                .startsWith(destination.getCanonicalFile().toPath())) {
                        // Example: entry "../x" with destination /data/out resolves to /data/x and
                        // ends up here. The whole archive is then counted as failed.
                        throw new IOException("Archive entry is outside of the destination directory: "
                                    + entry.getName());
                    }

                    (entry.isDirectory() ? entryDestination : entryDestination.getParentFile()).mkdirs();

                    /*
                     * If entry is a directory, there is nothing more to do.
                     */
                    if (!entry.isDirectory()) {
                        // An existing file at this path is overwritten.
                        try (BufferedOutputStream bos = new BufferedOutputStream(
                                    new FileOutputStream(entryDestination), CHUNK_SIZE)) {
                            _logger.debug("Extracting file '" + entryDestination);
                            entry.copyEntryContents(bos);
                        }
                    }
                }
            }


            /**
             * Optionally deletes the source archives after they've been processed.
             * 
             * @return {@code true} if the source archives should be removed after processing.
             */
            private boolean shouldDeleteProcessedArchives() {
                return config().bool(DELETE_EXTRACTED_ARCHIVES);
            }
}
