package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.servlets.pictureview.PictureUtility;
import com.motorola.android.motophoneportal.servlets.pictureview.jpeg.Jpeg;
import com.motorola.android.motophoneportal.stubs.StandInMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * The rules the picture commands rest on: crop, rotate and scale geometry, and reading the EXIF
 * thumbnail out of a JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureRulesTest {

    /** The media id of a w x h JPEG on the SD card. */
    private static String picture(int w, int h) throws Exception {
        StandInMedia.register();
        File file = Pictures.write(File.createTempFile("pic", ".jpg"), Pictures.jpeg(w, h));
        file.deleteOnExit();
        ContentValues cv = new ContentValues();
        cv.put("_data", file.getPath());
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return String.valueOf(ContentUris.parseId(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)));
    }

    private static int[] crop(String id, int x, int y, int w, int h, int rot, int toW, int toH) throws Exception {
        Bitmap bm = PictureUtility.rotateCropScaleImage(RuntimeEnvironment.getApplication().getContentResolver(),
                id, x, y, w, h, rot, toW, toH, true);
        return new int[] {bm.getWidth(), bm.getHeight()};
    }

    @Test
    public void cropRotateAndScaleGeometry() throws Exception {
        String id = picture(800, 600);
        // No crop: the whole picture, fitted into the target with its aspect kept.
        assertArrayEquals(new int[] {200, 150}, crop(id, 0, 0, 0, 0, 0, 200, 200));
        // A negative origin moves to 0 and shrinks the crop; a crop past the edge is clipped.
        assertArrayEquals(new int[] {150, 80}, crop(id, -50, -20, 200, 100, 0, 0, 0));
        assertArrayEquals(new int[] {100, 50}, crop(id, 700, 550, 200, 100, 0, 0, 0));
        // A quarter turn turns the crop, and the target with it.
        assertArrayEquals(new int[] {100, 200}, crop(id, 0, 0, 200, 100, 90, 0, 0));
        assertArrayEquals(new int[] {300, 400}, crop(id, 0, 0, 0, 0, 90, 300, 400));
    }

    @Test
    public void largePictureIsDecodedSmallerWithItsCrop() throws Exception {
        // 3000x2000 is over the size budget, so it is decoded at half size, and the crop halves.
        assertArrayEquals(new int[] {500, 500}, crop(picture(3000, 2000), 1000, 500, 1000, 1000, 0, 0, 0));
    }

    private static Jpeg scan(byte[] data) {
        Jpeg jpeg = new Jpeg(new ByteArrayInputStream(data));
        jpeg.scan();
        return jpeg;
    }

    @Test
    public void readsExifThumbnailInEitherByteOrder() throws Exception {
        byte[] thumb = Pictures.jpeg(160, 120);
        for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            Jpeg jpeg = scan(Pictures.withExifThumbnail(Pictures.jpeg(640, 480), thumb, order));
            assertEquals(thumb.length, jpeg.getThumbnailSize());
            InputStream is = jpeg.getThumbnail();
            assertArrayEquals(thumb, is.readNBytes((int) jpeg.getThumbnailSize()));
            assertEquals(640, jpeg.mWidth);
            assertEquals(480, jpeg.mHeight);
        }
    }

    @Test
    public void noThumbnailWithoutExif() throws Exception {
        Jpeg plain = scan(Pictures.jpeg(64, 48));
        assertNull(plain.getThumbnail());
        assertEquals(0, plain.getThumbnailSize());
        assertEquals(64, plain.mWidth);
        assertNull(scan(Pictures.withOtherApp1(Pictures.jpeg(64, 48))).getThumbnail());
    }
}
