/*
 * Calls Gquick's static loaders on JPEGs written to the cache folder, then checks sizes and the
 * colour layout by sampling the centres of the quadrants. loadScaledBitmap must run first, because
 * it leaves the private copy, selected.image, from which loadCroppedBitmap cuts the rectangle
 * whose values are stored in the default shared preferences.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jalvorio.beautyblur.blurphoto.blureffect.R;

/** The picture loads of GraffitiView: EXIF turn, private copy, crop from that copy, bad URI. */
@RunWith(RobolectricTestRunner.class)
public class GquickTest {

    /**
     * Pure colours keep the JPEG error small at the quadrant centres.
     */
    private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 400x200 JPEG in four quadrants: red, green over blue, yellow. */
    private File quadrants(int exifOrientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        int[] colours = {RED, GREEN, BLUE, YELLOW};
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 400; x++)
                b.setPixel(x, y, colours[y / 100 * 2 + x / 200]);
        File file = new File(context.getCacheDir(), "q" + exifOrientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** Asserts the colours at the centres of the bitmap's four quadrants. */
    private static void assertQuadrants(Bitmap b, int... expected) {
        for (int i = 0; i < 4; i++) {
            // Samples (w/4, h/4), (3w/4, h/4), (w/4, 3h/4) and (3w/4, 3h/4) in that order; for a
            // 200x400 bitmap the first point is (50, 100).
            int p = b.getPixel(b.getWidth() * (1 + 2 * (i % 2)) / 4, b.getHeight() * (1 + 2 * (i / 2)) / 4);
            int e = expected[i];
            assertTrue("quadrant " + i + ": " + Integer.toHexString(p),
                    Math.abs(Color.red(p) - Color.red(e)) + Math.abs(Color.green(p) - Color.green(e))
                            + Math.abs(Color.blue(p) - Color.blue(e)) < 60);
        }
    }

    @Test
    public void scaledLoadTurnsByExifOrientationAndKeepsACopy() throws Exception {
        File picture = quadrants(ExifInterface.ORIENTATION_ROTATE_90);

        Bitmap b = Gquick.loadScaledBitmap(context, Uri.fromFile(picture), 800);

        assertEquals(200, b.getWidth());
        assertEquals(400, b.getHeight());
        // A 90-degree clockwise turn moves blue from bottom-left to top-left, red from top-left to
        // top-right, yellow from bottom-right to bottom-left and green from top-right to
        // bottom-right.
        assertQuadrants(b, BLUE, RED, YELLOW, GREEN);
        // The copy must match the source file byte for byte, EXIF tag included.
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                Files.readAllBytes(context.getFileStreamPath("selected.image").toPath()));
    }

    /** Stores the original size and orientation, then the crop's left, top, width and height. */
    private void storeCrop(int... values) {
        // Keys and values pair up by index, so values needs at least seven entries.
        int[] keys = {R.string.set_original_width, R.string.set_original_height, R.string.set_original_orientation,
                R.string.set_cropped_left, R.string.set_cropped_top, R.string.set_cropped_width, R.string.set_cropped_height};
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 0; i < keys.length; i++)
            editor.putInt(context.getString(keys[i]), values[i]);
        // commit() writes at once, before the loader reads the values.
        editor.commit();
    }

    @Test
    public void croppedLoadDecodesTheStoredRectangleFromTheCopy() throws Exception {
        Gquick.loadScaledBitmap(context, Uri.fromFile(quadrants(0)), 800);
        // The crop covers x 100..300 and y 50..150 of the unturned 400x200 picture and is centred
        // where the quadrants meet, so it shows the same four colours.
        storeCrop(400, 200, 0, 100, 50, 200, 100);

        Bitmap b = Gquick.loadCroppedBitmap(context, 500);

        assertEquals(200, b.getWidth());
        assertEquals(100, b.getHeight());
        assertQuadrants(b, RED, GREEN, BLUE, YELLOW);

        // A 200x100 crop for a 72x36 target is halved by its own size, not by the whole picture's.
        b = Gquick.loadCroppedBitmap(context, 50);
        assertEquals(100, b.getWidth());
        assertEquals(50, b.getHeight());
    }

    @Test
    public void unopenableUriGivesNull() {
        // The file does not exist, so the load must give null instead of throwing.
        assertNull(Gquick.loadScaledBitmap(context, Uri.fromFile(new File(context.getCacheDir(), "none.jpg")), 800));
    }
}
