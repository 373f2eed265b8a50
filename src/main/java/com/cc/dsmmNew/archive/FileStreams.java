/*
 * Two byte-level stream helpers. One copies a bounded prefix of an input stream into memory while
 * lowering every byte by one; the other reads the last bytes of a file as characters.
 */
package com.cc.dsmmNew.archive;

import com.strings.crypto.codec.core.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileStreams {

	/**
	 * Reads (streamLength - bufferLength) bytes and decrements each byte by one,
	 * mapping 0 to -1.
	 */
	public static InputStream transformStream(InputStream inputStream,
			int streamLength, int bufferLength) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		byte[] lowered = new byte[1024];
		int loweredByte;
		long length;
		// If bufferLength is not smaller than streamLength, nothing is read and an empty stream is
		// returned, although the input is still closed.
		length = streamLength - bufferLength;
		while (length > 0) {
			int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (read > 0) {
				for (int j = 0; j < read; j++) {
					// Lowering wraps within the byte range: 0x41 becomes 0x40, -128 becomes 127,
					// and zero gives -1 either way.
					loweredByte = buffer[j] == 0 ? -1 : (int) buffer[j] - 1;
					lowered[j] = (byte) loweredByte;
				}
				out.write(lowered, 0, read);
				length -= read;
			} else {
				break;
			}
		}
		out.close();
		inputStream.close();

		return new ByteArrayInputStream(out.toByteArray());
	}

	public static String readTail(String fname, int offset) {

		if (!new File(fname).exists()) {
			return null;
		}
		StringBuffer tail = new StringBuffer();
		RandomAccessFile randomAccess = null;
		try {
			randomAccess = new RandomAccessFile(fname,
					StringDecoder.decode(StringDecoder.decode("")));
			long filelength = randomAccess.length();
			int length = offset;
			while (length >= 1) {
				// Seeks to each of the last offset positions in order, so a length of 10 with an
				// offset of 3 reads bytes 7, 8 and 9. An offset larger than the file seeks to a
				// negative position, throws, and yields null.
				randomAccess.seek(filelength - length);
				tail.append((char) randomAccess.read());
				length--;
			}
			randomAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (randomAccess != null) {
				try {
					randomAccess.close();
				} catch (IOException e) {
				}
			}
		}
		return tail.toString();
	}

}
