/*
 * Checks that ImageDecoder.decodeBytes turns bytes built by rawImage into a Bitmap with the stored
 * width and height, and that it refuses a format code it does not know. Each decode test reads the
 * size from the bitmap it gets back. It then asks decodedRowsOf for the bitmap that one was made
 * from, which also checks the flip matrix, and reads the pixels there. Stored row y is getPixel
 * row y in that source bitmap, so the first stored row is row 0 before the flip.
 */
package com.cc.dsmmNew.extract;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Thumbnails: a raw image in ImageReader's format (format byte, width, height, then the rows from the bottom up)
 * decodes to a Bitmap of its size, the first stored row at the bottom. Robolectric's (legacy) graphics keep no
 * pixels through a matrix, so the shown bitmap is checked to be the decoded pixels under a vertical flip.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDecoderTest {

    /** An image of the given format whose pixels (RGB or RGBA byte groups) come row by row as stored. */
    static byte[] rawImage(int format, int width, int height, int... bytes) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // DataOutputStream writes the width and height as four-byte big-endian ints and each pixel
        // value as one byte holding only the low eight bits, so 255 goes out as 0xFF.
        out.writeByte(format);
        out.writeInt(width);
        out.writeInt(height);
        for (int b : bytes) {
            out.writeByte(b);
        }
        return buffer.toByteArray();
    }

    /** The decoded pixels the shown bitmap was made from, checking it was made from them by a vertical flip. */
    private static Bitmap decodedRowsOf(Bitmap shown) {
        // getValues fills the nine entries of the 3x3 matrix in row-major order, which the Matrix
        // index constants below read.
        float[] values = new float[9];
        shadowOf(shown).getCreatedFromMatrix().getValues(values);
        // A scale of 1 across and -1 down is a top-to-bottom mirror with no sideways change, and
        // the zero tolerance means any other transform fails here.
        assertEquals(1f, values[Matrix.MSCALE_X], 0f);
        assertEquals(-1f, values[Matrix.MSCALE_Y], 0f);
        return shadowOf(shown).getCreatedFromBitmap();
    }

    @Test
    public void rgbaImageDecodesToItsSizeAndPixelsFlippedVertically() throws Exception {
        // Four bytes per pixel in R, G, B, A order: 255,0,0,255 is opaque red, and the group
        // 10,20,30,128 comes back as Color.argb(128, 10, 20, 30), with alpha taken from the last
        // byte.
        Bitmap shown = ImageDecoder.decodeBytes(rawImage(ImageReader.PixelFormat.TYPE_A.code(), 2, 2,
                255, 0, 0, 255, 0, 255, 0, 255,
                0, 0, 255, 255, 10, 20, 30, 128));

        assertEquals(2, shown.getWidth());
        assertEquals(2, shown.getHeight());
        Bitmap rows = decodedRowsOf(shown);
        assertEquals(Color.RED, rows.getPixel(0, 0));
        assertEquals(Color.GREEN, rows.getPixel(1, 0));
        assertEquals(Color.BLUE, rows.getPixel(0, 1));
        assertEquals(Color.argb(128, 10, 20, 30), rows.getPixel(1, 1));
    }

    @Test
    public void rgbImageDecodesToItsSizeAndPixelsFlippedVertically() throws Exception {
        // Three bytes per pixel with no alpha, so every pixel comes back opaque, and 255,255,0 is
        // Color.YELLOW.
        Bitmap shown = ImageDecoder.decodeBytes(rawImage(ImageReader.PixelFormat.TYPE_B.code(), 3, 2,
                255, 0, 0, 0, 255, 0, 0, 0, 255,
                255, 255, 255, 0, 0, 0, 255, 255, 0));

        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
        Bitmap rows = decodedRowsOf(shown);
        assertEquals(Color.RED, rows.getPixel(0, 0));
        assertEquals(Color.BLUE, rows.getPixel(2, 0));
        assertEquals(Color.WHITE, rows.getPixel(0, 1));
        assertEquals(Color.YELLOW, rows.getPixel(2, 1));
    }

    @Test
    public void anUnknownFormatIsRefused() throws Exception {
        try {
            // Format byte 2 matches neither code, and the catch below takes any Exception, so this
            // passes whatever kind of error decodeBytes throws.
            ImageDecoder.decodeBytes(rawImage(2, 1, 1, 1, 2));
            fail("an image of an unknown format was decoded");
        } catch (Exception expected) {
            // ImageDecoder throws for a format that is neither TYPE_A nor TYPE_B
        }
    }
}
