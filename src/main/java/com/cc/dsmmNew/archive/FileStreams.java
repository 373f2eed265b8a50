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
		byte[] temp = new byte[1024];
		int temp2;
		long length;
		length = streamLength - bufferLength;
		int bytesToRead = (int) (length % 1024);
		int readFrequency = (int) (length >> 10);
		if (bytesToRead != 0) {
			readFrequency++;
		} 
		int index = 1;
		while (index <= readFrequency) {
			int read = inputStream.read(buffer);
			if (read > 0) {
				if (bytesToRead != 0 && index == readFrequency) {
					read = bytesToRead;
				}
				for (int j = 0; j < read; j++) {
					temp2 = buffer[j] == 0 ? -1 : (int) buffer[j] - 1;
					temp[j] = (byte) temp2;
				}
				out.write(temp, 0, read);
				index++;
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
		try {
			RandomAccessFile randomAccess = new RandomAccessFile(fname,
					StringDecoder.decode(StringDecoder.decode("")));
			long filelength = randomAccess.length();
			int length = offset;
			while (length >= 1) {
				randomAccess.seek(filelength - length);
				char lastLetor = (char) randomAccess.read();
				tail.append(lastLetor);
				length--;
			}
			randomAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return tail.toString();
	}

}
