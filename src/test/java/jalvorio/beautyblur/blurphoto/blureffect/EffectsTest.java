/*
 * Runs the editor's effects the way a user does and judges each one only by pixel counts on the
 * saved bitmap. open() must run first: it opens EditAct on an 800x600 striped JPEG through
 * MainActivity and fills the two fields that click() and stroke() use. Each helper returns the
 * view's save image after its step, so a test keeps one bitmap per stage and compares them with
 * the four counting helpers.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.lanrano.android.app.quick.GraffitiView;

/** The native effects (LanraNoNDK) as the editor's strokes and full-image buttons run them. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    private EditAct editor;
    private GraffitiView view;

    /** Opens an 800x600 picture, shown at zoom 0.4: view (x, y) is image (2.5x, 2.5y). */
    private Bitmap open() throws Exception {
        editor = Pictures.openEditor(Pictures.jpeg("fx.jpg", 800, 600, 0));
        view = Pictures.graffiti(editor);
        return view.getSaveImg();
    }

    private Bitmap click(int id) {
        editor.findViewById(id).performClick();
        return view.getSaveImg();
    }

    /** Image-wide stroke from view (20, 120) to (x1, 120), about 125 image px wide. */
    private Bitmap stroke(float x1) {
        Pictures.drag(view, 20, 120, x1, 120);
        return view.getSaveImg();
    }

    /**
     * Counts differing pixels in the half-open box [x0, x1) by [y0, y1), so both bitmaps must
     * cover it.
     */
    private static int changed(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    /** Pixels in the 200x40 area under the strokes equal to their right-hand neighbour. */
    private static int flat(Bitmap a) {
        int n = 0;
        for (int y = 280; y < 320; y++)
            for (int x = 100; x < 300; x++)
                if (a.getPixel(x, y) == a.getPixel(x + 1, y)) n++;
        return n;
    }

    /** Whether rows 285 and 300, in different cell rows, change colour at the same x. */
    private static boolean straightCuts(Bitmap a) {
        for (int x = 100; x < 300; x++)
            if ((a.getPixel(x, 285) != a.getPixel(x + 1, 285)) != (a.getPixel(x, 300) != a.getPixel(x + 1, 300)))
                return false;
        return true;
    }

    /**
     * Sums the absolute differences of the three low bytes (blue, green and red, with alpha
     * skipped) over every pair of horizontal neighbours, so a smoother picture scores lower.
     */
    private static long roughness(Bitmap a) {
        long s = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 1; x < a.getWidth(); x++)
                for (int sh = 0; sh < 24; sh += 8)
                    s += Math.abs((a.getPixel(x, y) >> sh & 255) - (a.getPixel(x - 1, y) >> sh & 255));
        return s;
    }

    @Test
    public void blurStrokeChangesOnlyItsPathAndEraserPutsSourceBack() throws Exception {
        Bitmap source = open();
        // View x 20 to 160 at y 120 maps to image x 50 to 400 at y 300, so the checked band (x
        // 100..300, y 280..320) lies inside the path.
        Bitmap blurred = stroke(160);
        // More than 7600 of the band's 8000 pixels must change, while rows above 200 and columns
        // from 500 on stay identical.
        assertTrue(changed(source, blurred, 100, 280, 300, 320) > 7600);
        assertEquals(0, changed(source, blurred, 0, 0, 800, 200) + changed(source, blurred, 500, 0, 800, 600));

        editor.findViewById(R.id.edit_type).performClick();
        // This stroke covers image x 50 to 200 only, so the blurred part from x 280 on must be
        // left as it was.
        Bitmap erased = stroke(80);
        assertEquals(0, changed(source, erased, 60, 250, 130, 350));
        assertEquals(0, changed(blurred, erased, 280, 0, 800, 600));
    }

    @Test
    public void eachMosaicFlattensTheStrokeIntoItsOwnCells() throws Exception {
        Bitmap source = open();
        assertTrue(flat(source) < 4000);
        int[] types = {R.id.img_effect_p_mosa, R.id.img_effect_p_mosa_tra, R.id.img_effect_p_mosa2,
                R.id.img_effect_p_mosa_hon};
        Bitmap[] results = new Bitmap[types.length];
        for (int i = 0; i < types.length; i++) {
            // Strokes pile up in the same editor, so each result is drawn over the earlier ones.
            editor.findViewById(types[i]).performClick();
            results[i] = stroke(160);
            assertTrue("type " + i, flat(results[i]) > 7200);
            // Types 0 and 2 must give cell borders at the same x in both rows, and types 1 and 3
            // must not.
            assertEquals("square cells " + i, i % 2 == 0, straightCuts(results[i]));
            assertEquals(0, changed(source, results[i], 0, 0, 800, 200));
            for (int j = 0; j < i; j++)
                assertTrue(i + " vs " + j, changed(results[j], results[i], 100, 280, 300, 320) > 4000);
        }
    }

    @Test
    public void fullBlurChangesEveryPartAndHigherLevelsBlurMore() throws Exception {
        Bitmap source = open();
        Bitmap level3 = click(R.id.img_fulledit);
        // Samples 20 patches of 40x40 on a 5 by 4 grid, and each needs more than 1200 of its 1600
        // pixels changed.
        for (int y = 0; y < 600; y += 150)
            for (int x = 0; x < 800; x += 160)
                assertTrue(x + "," + y, changed(source, level3, x, y, x + 40, y + 40) > 1200);
        assertTrue(roughness(level3) < roughness(source) / 4);

        // At level 4, roughness must drop by more than another quarter from level 3.
        Bitmap level4 = click(R.id.img_full_plus);
        assertTrue(roughness(level4) < roughness(level3) * 3 / 4);
    }
}
