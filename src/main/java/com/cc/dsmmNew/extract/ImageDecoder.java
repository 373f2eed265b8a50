package com.cc.dsmmNew.extract;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.strings.crypto.codec.core.StringDecoder;

/**
 * Utility class to construct a Bitmap object from the image data
 * read by ImageReader, flipped vertically.
 */
public class ImageDecoder
{
	/**
	 * Decodes an image file and returns an android.graphics.Bitmap object.
	 * 
	 * @param file the image file.
	 * @return Bitmap
	 */
	public static Bitmap decodeFile(File file)
	throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return decodeStream(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Decodes image data and returns an android.graphics.Bitmap object.
	 * 
	 * @param buf an available byte[] array.
	 * @return Bitmap
	 */
	public static Bitmap decodeBytes(byte[] buf)
	throws Exception {
		return decodeStream(new ByteArrayInputStream(buf));
	}
	
	public static Bitmap decodeStream(InputStream bmpStream)
	throws Exception {
		Bitmap returnBmp = null;
		
		// Read the image
		ImageReader reader = new ImageReader(bmpStream);
		reader.readHeader();
		
		// Place data into buffer... 
		// ...according to pixel format
		ImageReader.PixelFormat fmt = ImageReader.PixelFormat.fromCode((int)ImageReader.ImageHeader.format.value);
		byte[] image;
		if (fmt == ImageReader.PixelFormat.TYPE_A) {
			image = ImageReader.ImageData.pixels;
		}
		else if (fmt == ImageReader.PixelFormat.TYPE_B) {
			image = ImageReader.ImageData.pixels;
		}
		else {
			// Not type A or type B!
			throw new Exception(StringDecoder.decode(StringDecoder.decode("")));
		}

		DataInputStream imgData = new DataInputStream(new ByteArrayInputStream(image));
		
		// ...according to bit depth
		if (fmt.code() == ImageReader.PixelFormat.TYPE_B.code()) {
			// RGB888
			returnBmp = Bitmap.createBitmap(ImageReader.ImageData.width, ImageReader.ImageData.height, Bitmap.Config.RGB_565);
			for (int y = 0; y < ImageReader.ImageData.height; y++) {
				for (int x = 0; x < ImageReader.ImageData.width; x++) {
					byte red = imgData.readByte();
					byte green = imgData.readByte();
					byte blue = imgData.readByte();
					
					returnBmp.setPixel(x, y, Color.rgb(ImageReader.toUnsigned(red), 
														ImageReader.toUnsigned(green), 
														ImageReader.toUnsigned(blue)));
				}
			}
		}
		else {
			// ARGB8888
			returnBmp = Bitmap.createBitmap(ImageReader.ImageData.width, ImageReader.ImageData.height, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < ImageReader.ImageData.height; y++) {
				for (int x = 0; x < ImageReader.ImageData.width; x++) {
					byte red = imgData.readByte();
					byte green = imgData.readByte();
					byte blue = imgData.readByte();
					byte alpha = imgData.readByte();
					
					returnBmp.setPixel(x, y, Color.argb(ImageReader.toUnsigned(alpha), 
														ImageReader.toUnsigned(red), 
														ImageReader.toUnsigned(green), 
														ImageReader.toUnsigned(blue)));
				}
			}
		}
		imgData.close();
		
		return flipVertically(returnBmp);
	}
	
	/* Create new bitmap and flip vertically to fix inverted bitmaps */
	private static Bitmap flipVertically(Bitmap sourceBmp) {
		Bitmap destinationBmp = null;
		
		Matrix flip = new Matrix();
	    flip.preScale(1, -1);
	    try {
		    destinationBmp = Bitmap.createBitmap(sourceBmp, 0, 0, sourceBmp.getWidth(), sourceBmp.getHeight(), flip, true);
	    }
	    catch (OutOfMemoryError error) {
	    	if (destinationBmp == null) {
	    		destinationBmp = sourceBmp;
	    	}
	    	
	    	if (sourceBmp != destinationBmp) {
	    		sourceBmp.recycle();
	    	}
	    }
	    
	    return destinationBmp;
	}
}
