/*
 * Gunzips one configured archive into a temporary output file. The superclass drives the stream
 * copy and the delete-after option, using the hooks here. For progress, the expected size is read
 * from the gzip trailer. A tracker then reports the real sizes and rate from the files on disk.
 */
package oracle.retail.xenvironment.atoms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

import oracle.retail.xenvironment.archive.AbstractCompressDecompress;
import oracle.retail.xenvironment.archive.TemporaryFileSet;

public class Decompress
	extends AbstractCompressDecompress
{
	/**
	 * Boolean value indicating whether the source file should be deleted after
	 * a successful decompression
	 */
	private static final String DELETE_AFTER_DECOMPRESSION = "delete_after_decompression";

	@Override
	protected String getInputFileName() {
		// With no "archive" setting, the input is the output name plus ".gz", so "data.dat" is
		// read from "data.dat.gz".
		return config().get("archive", getOutputFileName() + ".gz");
	}

	@Override
	protected InputStream getInputStream()
		throws IOException
	{
		return new GZIPInputStream(new BufferedInputStream(new FileInputStream(getInputFile())));
	}

	@Override
	protected String getOutputFileName() {
		return config().get("file");
	}

	@Override
	protected OutputStream getOutputStream(TemporaryFileSet temporaryFile)
		throws FileNotFoundException
	{
		// Output goes to the temporary file, not the final file, buffered with the configured read
		// size.
		return new BufferedOutputStream(new FileOutputStream(temporaryFile.getTempFile()), getBytesPerRead());
	}

	@Override
	protected StatusTracker makeStatusTracker(File argSrc, TemporaryFileSet argDest)
		throws IOException
	{
		// The tracker is given the final file's path, so the sizes in its message come from the
		// output as it stands when the message is built.
		return new DecompressStatusTracker(argSrc, argDest.getFinalFile(), getUncompressedGzipFileSize(argSrc));
	}

	@Override
	protected boolean shouldDeleteAfterProcessing() {
		return config().bool(DELETE_AFTER_DECOMPRESSION);
	}

	@Override
	protected void validateConfigs()
		throws FileNotFoundException
	{
		assertSet("file");
		// "file" is checked first, because the default archive name above is built from it.
		super.validateConfigs();
	}

	/**
	 * Returns the uncompressed size of a gzip file by reading the last 4 bytes of the file.
	 */
	private long getUncompressedGzipFileSize(File argFile)
		throws IOException
	{
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(argFile, "r")) {
			// The gzip trailer ends with ISIZE: the uncompressed length modulo 2^32, as 4
			// little-endian bytes. A file shorter than 4 bytes makes this seek negative, which
			// throws IOException.
			randomAccessFile.seek(randomAccessFile.length() - 4);
			int byte4 = randomAccessFile.read();
			int byte3 = randomAccessFile.read();
			int byte2 = randomAccessFile.read();
			int byte1 = randomAccessFile.read();
			// The bytes are read least significant first. Trailer bytes 0x10 0x27 0x00 0x00 give
			// 0x2710 = 10000. The long cast on the top byte keeps values of 2^31 and above
			// positive.
			return ((long) byte1 << 24) | (byte2 << 16) + (byte3 << 8) + byte4;
		}
	}

	private static class DecompressStatusTracker
		extends StatusTracker
	{
		private final File _src;
		private final File _dest;

		DecompressStatusTracker(File argSrc, File argDest, long argUncompressedSize) {
			super(argUncompressedSize);
			_src = argSrc;
			_dest = argDest;
		}

		@Override
		protected CharSequence getMessage() {
			long compressedSize = _src.length();
			long uncompressedSize = _dest.length();
			// The rate is based on the uncompressed bytes written.
			long bytesPerSecond = calculateBytesPerSecond(uncompressedSize);

			StringBuilder sb = new StringBuilder(1024);
			sb.append("File decompressed successfully: ").append(normalizedName(_dest)).append('\n');
			sb.append("  Compressed size (bytes): ").append(compressedSize).append('\n');
			sb.append("  Uncompressed size (bytes): ").append(uncompressedSize).append('\n');
			// Integer division drops any fraction of the elapsed value.
			sb.append("  Decompression time: ").append(elapsed() / 1000L).append('\n');
			sb.append("  File processing rate: ").append(bytesPerSecond);

			return sb;
		}
	}
}
