package oracle.retail.xenvironment.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;

import org.apache.commons.io.FilenameUtils;

/**
 * Streams one input file through subclass-supplied streams into a temporary file, then renames it
 * to the output name. StatusTracker logs progress along the way.
 */
public abstract class AbstractCompressDecompress extends Atom {

            private static final String BYTES_PER_READ = "bytes_per_read";

            protected static final String ARCHIVE = "archive";
            protected static final String FILE = "file";


            protected static String normalizedName(File file) {
                return FilenameUtils.normalize(file.getAbsolutePath());
            }


            protected final int getBytesPerRead() {
                // Defaults to 8192 bytes when bytes_per_read is not set.
                return config().integer(BYTES_PER_READ, 8 * 1024);
            }


            protected final File getInputFile() {
                return new File(getInputFileName());
            }


            /**
             * Return the name of the file that is to be compressed or decompressed.
             *
             * @return the name of the file that is to be compressed or decompressed.
             */
            protected abstract String getInputFileName();


            protected abstract InputStream getInputStream() throws IOException;


            /**
             * Return the name of the file that will be produced by this Atom.
             *
             * @return the name of the file that will be produced by this Atom.
             */
            protected abstract String getOutputFileName();


            protected abstract OutputStream getOutputStream(TemporaryFileSet outputFile) throws IOException;


            protected abstract StatusTracker makeStatusTracker(File inputFile, TemporaryFileSet outputFile) throws IOException;


            @Override
            protected final ActionResult runAtomImpl() {
                File inputFile = getInputFile();
                int bytesPerRead = getBytesPerRead();

                // Closing the set removes the temporary file on every early return.
                try (final TemporaryFileSet outputFile = new TemporaryFileSet(getOutputFileName())) {
                    _logger.info("File: " + normalizedName(inputFile));
                    _logger.debug("Bytes per read: " + bytesPerRead);
                    _logger.info("Processing to file: " + normalizedName(outputFile.getFinalFile()));

                    /*
                     * The StatusTracker instance will help us log the progress of the process.
                     */
                    StatusTracker status;
                    try {
                        status = makeStatusTracker(inputFile, outputFile);
                    } catch (IOException ex) {
                        return ActionResult.error("Unable to access input file.", ex);
                    }

                    // Both streams are closed when this block ends, before moveToFinalName runs.
                    // The output is therefore complete when it is renamed.
                    try (InputStream inputStream = getInputStream();
                                OutputStream outputStream = getOutputStream(outputFile)) {

                        byte[] buffer = new byte[bytesPerRead];
                        int numBytesRead;

                        while ((numBytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, numBytesRead);
                            status.addBytesWritten(numBytesRead);
                        }

                        outputStream.flush();
                    } catch (IOException ex) {
                        return ActionResult.error("Unable to process file.", ex);
                    }

                    try {
                        outputFile.moveToFinalName();
                    } catch (IOException ex) {
                        return ActionResult
                                    .error(("Unable to rename temp file to destination file."), ex);
                    }

                    // The input is deleted only after the rename has succeeded. A failed delete is
                    // only logged, and the result is still success.
                    if (shouldDeleteAfterProcessing()) {

                        _logger.debug("Deleting original file.");
                        try {
                            Files.delete(inputFile.toPath());
                        } catch (IOException ex) {
                            _logger.catching(ex);
                        }
                    }

                    return ActionResult.success(status.getMessage());
                }
            }


            protected abstract boolean shouldDeleteAfterProcessing();


            @Override
            protected void validateConfigs() throws FileNotFoundException {
                File f = getInputFile();

                // A missing path and a directory are both rejected.
                if (!f.exists() || f.isDirectory()) {
                    throw new FileNotFoundException("File does not exist: " + f.getAbsolutePath());
                }
            }

            /**
             * Logs progress measured against _uncompressedSize. The elapsed time is sampled at
             * each write, not when it is read.
             */
            protected abstract static class StatusTracker {

                        private final long _beginTimestamp = System.currentTimeMillis();
                        private final long _uncompressedSize;

                        private long _totalBytesRead = 0;
                        private float _lastPercent = 0.0f;
                        private boolean _onePercentLogged = false;
                        private long _elapsedTime = 0l;


                        protected StatusTracker(long uncompressedSize) {
                            _uncompressedSize = uncompressedSize;
                        }


                        protected final void addBytesWritten(int numBytesRead) {
                            // This is updated only here, so elapsed() gives the time up to the
                            // last write.
                            _elapsedTime = System.currentTimeMillis() - _beginTimestamp;
                            _totalBytesRead += numBytesRead;
                            logUpdate();
                        }


                        /**
                         * Calculates the number of bytes per second over the time frame between construction of this
                         * {@link StatusTracker} instance and the time of invocation of this method. If no time has
                         * elapsed yet, this equation will return the input byte count.
                         *
                         * @param byteCount
                         *            the number of bytes that have been processed since construction.
                         * @return number of bytes per second over the elapsed interval.
                         */
                        protected long calculateBytesPerSecond(long byteCount) {
                            // Example: 5,000,000 bytes over 2,000 ms gives 5,000,000 × 1000 / 2000
                            // = 2,500,000 bytes/sec.
                            long elapsedTime = elapsed();

                            if (elapsedTime > 0l) {
                                /*
                                 * bytes/sec = (byteCount * 1000ms/sec) / ms
                                 */
                                return (byteCount * 1000l) / elapsedTime;
                            }

                            return byteCount;
                        }


                        protected final long elapsed() {
                            return _elapsedTime;
                        }


                        /**
                         * Returns the message that will be used as the result of executing an {@link Atom}.
                         *
                         * @return {@link CharSequence} containing the message to be returned.
                         */
                        protected abstract CharSequence getMessage();


                        protected final void logUpdate() {
                            // This is float division, so a size of zero yields NaN or Infinity
                            // instead of throwing.
                            float currentPercent = ((float) _totalBytesRead / _uncompressedSize) * 100.0f;

                            /*
                             * 10% related messages
                             */
                            if (currentPercent >= _lastPercent + 10.0f ||

                            /*
                             * This last bit will guarantee that we see a 1% message, but it will only happen once, and
                             * only if the initial percentage read falls above the 1% mark.
                             */
                            (currentPercent > 1.0f && currentPercent < 2.0f && !_onePercentLogged)) {

                                // Time left is remaining bytes × (ms per byte / 1000). Example:
                                // 10,000,000 bytes read in 10,000 ms with 40,000,000 remaining
                                // gives 40,000,000 × 0.000001 = 40 seconds.
                                long remainingBytes = _uncompressedSize - _totalBytesRead;
                                float estimatedTimeRemainingInSeconds = remainingBytes *
                                            (((float) _elapsedTime / _totalBytesRead) / 1000.0f);

                                _logger.info("   Progress: " +
                                            currentPercent +
                                            "% (" +
                                            _totalBytesRead +
                                            ") processed at " +
                                            ((float) _totalBytesRead / _elapsedTime) * 1000.0f +
                                            " bytes/sec. " +
                                            "Estimated time remaining: " +
                                            estimatedTimeRemainingInSeconds);

                                // The first message logged, from either condition, resets the
                                // baseline to 0, so the next one appears at 10% or more. After
                                // that the baseline moves to each logged percentage; a message at
                                // 10.3% means the next comes at 20.3% or more.
                                if (_onePercentLogged) {
                                    _lastPercent = currentPercent;
                                } else {
                                    _onePercentLogged = true;
                                    _lastPercent = 0.0f;
                                }
                            }
                        }


                        protected final long totalBytesRead() {
                            return _totalBytesRead;
                        }


                        protected final float uncompressedSize() {
                            return _uncompressedSize;
                        }

            }
}
