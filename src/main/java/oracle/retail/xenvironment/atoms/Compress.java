package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import oracle.retail.xenvironment.archive.AbstractCompressDecompress;
import oracle.retail.xenvironment.archive.TemporaryFileSet;

/**
 *
 * <p>
 * This atom takes an uncompressed file and saves a gzip-compressed copy of it
 * in the controlled location. It can optionally delete the original file after
 * the compression is complete successfully.
 * </p>
 *
 * <p>
 * The following config properties are used by this class:
 * </p>
 * <ul>
 *   <li>{@code file}: The file to compress.</li>
 *   <li>{@code archive}: Optional name of the archive file to be saved.</li>
 *   <li>{@code delete_after_compression}: If "true", the source file will be
 *       deleted after the file is successfully compressed.</li>
 * </ul>
 */
public class Compress extends AbstractCompressDecompress {

    private static final String DELETE_AFTER_COMPRESSION = "delete_after_compression";

    @Override
    protected String getInputFileName() {
        return config().get("file");
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        return new FileInputStream(getInputFile());
    }

    @Override
    protected String getOutputFileName() {
        // The default is the input name plus ".gz", e.g. "data.log" gives "data.log.gz".
        return config().get("archive", getInputFileName() + ".gz");
    }

    @Override
    protected OutputStream getOutputStream(TemporaryFileSet argFile) throws IOException {
        // The gzip stream wraps the file stream, so closing it writes the gzip trailer and closes
        // the temp file.
        FileOutputStream fos = new FileOutputStream(argFile.getTempFile());
        return new GZIPOutputStream(fos);
    }

    @Override
    protected StatusTracker makeStatusTracker(File argSrc, TemporaryFileSet argDest)
            throws IOException {
        // The uncompressed size is taken from the source before processing. The destination is
        // measured later, when the message is built.
        return new CompressStatusTracker(argSrc.length(), argDest.getFinalFile());
    }

    @Override
    protected boolean shouldDeleteAfterProcessing() {
        return config().bool(DELETE_AFTER_COMPRESSION);
    }

    @Override
    protected void validateConfigs() throws FileNotFoundException {
        super.validateConfigs();
    }

    private static class CompressStatusTracker extends StatusTracker {
        private final File _dest;

        CompressStatusTracker(long argUncompressedSize, File argDest) {
            super(argUncompressedSize);
            _dest = argDest;
        }

        @Override
        protected CharSequence getMessage() {
            // Read when the message is built, so the final file must exist by then; File.length
            // gives 0 for a missing file.
            long compressedSize = _dest.length();
            float uncompressedSize = uncompressedSize();
            long bytesPerSecond = calculateBytesPerSecond(totalBytesRead());
            // Compressed size as a percentage of original size. Example: 250 of 1000 bytes gives
            // 25.0%, so lower is better. An empty source gives NaN or Infinity from the float
            // division.
            float compressionRatio = (((float)compressedSize / uncompressedSize) * 100f);

            StringBuilder sb = new StringBuilder(1024);
            sb.append("File compressed successfully: ").append(normalizedName(_dest)).append("\n");
            sb.append("  Compressed size (bytes): ").append(compressedSize).append("\n");
            sb.append("  Uncompressed size (bytes): ").append(uncompressedSize).append("\n");
            sb.append("  Compression time: ").append(elapsed() / 1000).append("\n");
            sb.append("  Compression ratio: ").append(compressionRatio).append("%\n");
            sb.append("  File processing rate: " + bytesPerSecond);
            return sb;
        }
    }
}
