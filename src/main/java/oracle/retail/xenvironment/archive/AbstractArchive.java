/*
 * Builds one archive file from the regular files under a configured directory whose names match a
 * regex. The archive format is left to subclasses through openStream, addEntry and closeEntry.
 * runAtomImpl creates the archive's parent directories, then makeArchive opens a stream on a
 * temporary file and walks the tree with ArchiveVisitor. The visitor writes each matching file as
 * one entry and records its path in _archivedFiles. Only after the temporary file is renamed to
 * the final name are the recorded source files optionally deleted. _appendValue and _archivedFiles
 * are instance state filled during a run and read by the visitor.
 */
package oracle.retail.xenvironment.archive;

import dtv.util.config.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * O is the concrete stream type: the instance openStream returns is the same one passed to
 * addEntry and closeEntry, so a subclass can call format-specific methods on it.
 */
public abstract class AbstractArchive<O extends OutputStream> extends Atom {

            private static final String ARCHIVE = "archive";
            /**
             * Number of bytes copied per read when streaming a source file into its archive entry
             * (8 KiB).
             */
            private static final int CHUNK_SIZE = 8192;
            private static final String DELETE_FILES_AFTER_ARCHIVED = "delete_files_after_archived";
            private static final String FAIL_WHEN_NO_FILES_TO_ARCHIVE = "fail-when-no-files-to-archive";
            private static final String FILE_EXTENSIONS = "file_extensions";
            private static final String PATH = "path";
            private static final String REGEX = "regex";
            private static final String SEPARATOR = "separator";
            private static final String TRAVERSE_SUBDIRECTORIES = "traverse_subdirectories";

            /**
             * Configured file extensions joined with no separator, set at the start of each run;
             * an empty value leaves entry names unchanged.
             */
            private String _appendValue = "";
            /**
             * Source paths written as complete entries, in walk order; it decides whether the run
             * had anything to archive and which files are deleted afterwards.
             */
            private final List<Path> _archivedFiles = new ArrayList<>();


            /**
             * Adds an entry to the archive.
             * 
             * @param outputStream
             *            the archive stream.
             * @param fileLength
             *            the length of the file added.
             * @param fileName
             *            the full relative path of the file. The path is relative to the source directory.
             * @throws IOException
             */
            protected abstract void addEntry(O outputStream, long fileLength, String fileName) throws IOException;


            /**
             * Closes the entry once the entry has been added.
             * 
             * @param outputStream
             *            the archive stream.
             * @throws IOException
             */
            protected abstract void closeEntry(O outputStream) throws IOException;


            /**
             * Returns the opened archive stream.
             * 
             * @param file
             *            the archive file.
             * @return {@code O} an {@link OutputStream} for the archive file.
             * @throws IOException
             */
            protected abstract O openStream(File file) throws IOException;


            @Override
            protected ActionResult runAtomImpl() {
                _logger.info("Archive: " + getDestinationArchive());
                _logger.info("Path: " + getSourcePath());
                _logger.info("Regex: " + getRegex());

                // For example, extensions "bak" and "01" give "bak01", and an empty array gives
                // "".
                _appendValue = StringUtils.join(getFileExtensions(), "");

                try {
                    // getAbsoluteFile is needed because a bare name such as "out.zip" has no
                    // parent in its relative form, so getParent would return null.
                    Files.createDirectories(getDestinationArchive().getAbsoluteFile().toPath().getParent());
                } catch (IOException ex) {
                    return ActionResult.error(
                                ("Exception occurred while attempting to create the directory tree containing the archive file."),
                                ex);
                }

                Path start = Paths.get(getSourcePath());

                // try-with-resources closes the file set on every return inside this block, which
                // deletes the temporary file if it still exists; after a successful move there is
                // nothing left to delete.
                try (TemporaryFileSet fileSet = getTempArchive()) {

                    try {
                        // makeArchive closes the archive stream before it returns, so the
                        // temporary file is complete before any rename is attempted.
                        makeArchive(start, fileSet);
                    } catch (IOException ex) {
                        return ActionResult.error("Unable to archive files.", ex);
                    }

                    // The temporary archive was still written even when nothing matched; it is
                    // discarded when fileSet closes, and any existing destination archive is left
                    // untouched.
                    if (_archivedFiles.isEmpty()) {
                        if (shouldFailWhenNoFilesToArchive()) {
                            return ActionResult
                                        .error("There were no files to archive, and the action is configured to fail in this case.");
                        }

                        return ActionResult
                                    .success("There were no files to archive, and the action is configured not to fail in this case.");
                    }

                    try {
                        // Replaces an existing destination archive with the temporary file, which
                        // lives in the same directory.
                        fileSet.moveToFinalName();
                    } catch (IOException ex) {
                        return ActionResult.error(("Unable to rename temp file to destination file."), ex);
                    }
                }

                /* The original files are deleted only once the archive that holds them is in place. */
                if (shouldDeleteFilesAfterArchiving()) {
                    // A failed deletion is only logged; the run still reports success because the
                    // archive is already in place.
                    for (Path file : _archivedFiles) {
                        try {
                            Files.deleteIfExists(file);
                        } catch (IOException ex) {
                            _logger.error("Unable to delete original file.", ex);
                        }
                    }
                }

                return ActionResult.success("Files archived successfully.");
            }


            @Override
            protected void validateConfigs() {
                assertSet(REGEX);
                assertSet(ARCHIVE);
                assertSet(PATH);

                // The source must be an existing directory because the tree walk starts from it.
                if (!Files.isDirectory(Paths.get(getSourcePath()))) {
                    throw new ConfigException("Path does not exist or is not a directory: " + getSourcePath());
                }

                // A destination that does not exist yet is accepted; only an existing path that is
                // not a regular file, such as a directory, is rejected.
                if (Files.exists(getDestinationArchive().toPath())
                            && !Files.isRegularFile(getDestinationArchive().toPath())) {
                    throw new ConfigException("Zip file pathname exists, but is not a file.");
                }
            }


            private File getDestinationArchive() {
                return new File(getDestinationArchiveName());
            }


            private String getDestinationArchiveName() {
                return config().get(ARCHIVE);
            }


            private String[] getFileExtensions() {
                return config().array(FILE_EXTENSIONS);
            }


            private String getRegex() {
                return config().get(REGEX);
            }


            private String getSeparator() {
                // With no separator configured, "." is used when inserting the appended value into
                // entry names.
                return config().get(SEPARATOR, ".");
            }


            private String getSourcePath() {
                return config().get(PATH);
            }


            private TemporaryFileSet getTempArchive() {
                // The temporary name is the destination name plus "." and eight random
                // alphanumerics, so it sits next to the final file.
                return new TemporaryFileSet(getDestinationArchiveName());
            }


            private final void makeArchive(Path start, TemporaryFileSet tempArchive) throws IOException {
                try (O archiveOutputStream = openStream(tempArchive.getTempFile())) {
                    // walkFileTree is called without options, so symbolic links are not followed
                    // into other directories.
                    Files.walkFileTree(start, new ArchiveVisitor(start, archiveOutputStream));
                }
            }


            private boolean shouldDeleteFilesAfterArchiving() {
                return config().bool(DELETE_FILES_AFTER_ARCHIVED);
            }


            private boolean shouldFailWhenNoFilesToArchive() {
                return config().bool(FAIL_WHEN_NO_FILES_TO_ARCHIVE);
            }


            private boolean shouldTraverseSubdirectories() {
                return config().bool(TRAVERSE_SUBDIRECTORIES);
            }

            /**
             * Walks the source tree, writing each file whose name matches the regex as one archive
             * entry into the stream opened by makeArchive.
             */
            private class ArchiveVisitor extends SimpleFileVisitor<Path> {

                        private final O _archiveOutputStream;
                        /**
                         * Start directory of the walk; it identifies the top directory when
                         * subdirectories are not traversed, and entry names are made relative to
                         * it.
                         */
                        private final Path _base;


                        private ArchiveVisitor(Path start, O archiveOutputStream) {
                            _archiveOutputStream = archiveOutputStream;
                            _base = start;
                        }


                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                                    throws IOException {

                            /*
                             * If we're not traversing sub-directories, we need to check to see if this current
                             * directory is indeed the base directory. If it is, we will continue. Otherwise, we skip
                             * the subtree, effectively ignoring the directory.
                             */
                            if (!shouldTraverseSubdirectories() && !_base.equals(dir)) {
                                // Skipping the subtree means neither the subdirectory's files nor
                                // any deeper directories are visited.
                                return FileVisitResult.SKIP_SUBTREE;
                            }

                            _logger.debug("Adding directory '" +
                                        dir.toFile()
                                                .getName() +
                                        "' to archive.");
                            return FileVisitResult.CONTINUE;
                        }


                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                                    throws IOException {

                            // The pattern is tested only against the file name, not its path, and
                            // find accepts a match anywhere in it, so a regex "log" also matches
                            // "app.log.1".
                            Pattern pattern = Pattern.compile(getRegex());
                            Matcher matcher = pattern.matcher(file
                                        .toFile()
                                        .getName());

                            /*
                             * If this file does not match the regex we're looking for, we will skip it.
                             */
                            if (!matcher.find()) {
                                _logger.debug("Ignoring file '" +
                                            file.toFile()
                                                    .getName() +
                                            "', which did not match the regex.");
                                return FileVisitResult.CONTINUE;
                            }

                            _logger.debug("Adding file '" +
                                        file.toFile()
                                                .getName() +
                                        "' to archive.");

                            // For example, base /data and file /data/sub/a.txt give "sub/a.txt",
                            // using the platform's path separator.
                            String relativizedPath = _base
                                        .relativize(file)
                                        .toFile()
                                        .getPath();

                            /*
                             * If the user wants to alter the file name using the file extension, now is the place to do
                             * it.
                             */
                            if (!_appendValue.isEmpty()) {
                                // getExtension returns the text after the last dot of the final
                                // name segment, or "" when there is none.
                                String fileExtension = FilenameUtils.getExtension(relativizedPath);

                                if (fileExtension.isEmpty()) {
                                    // For example, "README" with separator "." and appended value
                                    // "bak" becomes "README.bak".
                                    relativizedPath = relativizedPath +
                                                getSeparator() +
                                                _appendValue;
                                } else {
                                    // The appended value goes before the existing extension:
                                    // "sub/a.txt" becomes "sub/a.bak.txt".
                                    relativizedPath = FilenameUtils.removeExtension(relativizedPath) +
                                                getSeparator() +
                                                _appendValue +
                                                getSeparator() +
                                                fileExtension;
                                }
                            }

                            // The entry length is taken from the file's size on disk before its
                            // contents are copied.
                            addEntry(getArchiveOutputStream(), file
                                        .toFile()
                                        .length(), relativizedPath);

                            byte[] buffer = new byte[CHUNK_SIZE];

                            int length;

                            try (FileInputStream fis = new FileInputStream(file.toFile())) {
                                // Copies the file in chunks until read signals end of file.
                                while ((length = fis.read(buffer)) > 0) {
                                    _archiveOutputStream.write(buffer, 0, length);
                                }
                            }

                            // Flushing before closeEntry makes sure all buffered bytes of this
                            // file are written within its entry.
                            _archiveOutputStream.flush();
                            closeEntry(getArchiveOutputStream());

                            // A file is recorded only after its entry is closed; an IOException
                            // while copying propagates out of walkFileTree and ends the run before
                            // the file is recorded.
                            _archivedFiles.add(file);

                            return FileVisitResult.CONTINUE;
                        }


                        private final O getArchiveOutputStream() {
                            return _archiveOutputStream;
                        }
            }
}
