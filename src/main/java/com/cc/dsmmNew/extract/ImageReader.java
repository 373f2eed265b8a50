/*
 * Reading fills static fields, so every ImageReader shares one result and each readHeader call
 * overwrites the last one.
 */
package com.cc.dsmmNew.extract;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw image for ImageDecoder: a header of one format byte (the
 * number of bytes per pixel, see PixelFormat), the width and the height
 * (big-endian ints), then the pixels row by row from the bottom row up,
 * each as R, G, B bytes, and A for TYPE_A.
 */
public class ImageReader
{
	public enum PixelFormat
	{
		TYPE_A(4), // RGBA
		TYPE_B(3); // RGB

		private final int code;

		PixelFormat(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Returns null for any byte other than 3 or 4.
		 */
		public static PixelFormat fromCode(int code) {
			for (PixelFormat format : values()) {
				if (format.code == code) {
					return format;
				}
			}
			return null;
		}
	}

	public static class HeaderField
	{
		public byte value;
	}

	public static class ImageHeader
	{
		public static final HeaderField format = new HeaderField();
	}

	public static class ImageData
	{
		public static int width;
		public static int height;
		public static byte[] pixels;
	}

	private DataInputStream in;

	public ImageReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * Reads the header into ImageHeader and ImageData, then the pixels
	 * when the format is a known one.
	 */
	public void readHeader()
	throws IOException {
		ImageHeader.format.value = in.readByte();
		ImageData.width = in.readInt();
		ImageData.height = in.readInt();
		PixelFormat fmt = PixelFormat.fromCode(ImageHeader.format.value);
		if (fmt != null) {
			// Uses one byte per channel, so a 4 by 2 TYPE_A image needs 4 * 2 * 4 = 32 bytes. An
			// unknown format skips the pixel read and leaves pixels as it was.
			ImageData.pixels = new byte[ImageData.width * ImageData.height * fmt.code()];
			in.readFully(ImageData.pixels);
		}
		// Also closes the wrapped stream, so the caller must not reuse it.
		in.close();
	}

	public static int toUnsigned(byte b) {
		// Java bytes are signed, and the mask maps them to 0 through 255: (byte) -1 becomes 255.
		return b & 0xFF;
	}
}
