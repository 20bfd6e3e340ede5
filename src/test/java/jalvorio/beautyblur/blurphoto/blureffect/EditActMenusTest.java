/*
 * Drives an opened editor through its menus with clicks, drags and key events on an 800x600
 * picture. The tests check which panels are visible, what GraffitiView draws on screen, the
 * full-size image it keeps for saving, its image matrix and its stroke list. Small helpers build
 * touch events, render the view to a bitmap and compare pixels. They also drain the main looper
 * after each action, so that posted work has run before any assertion.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import jp.co.lanrano.android.app.quick.GraffitiView;

/** Editor jobs 8-13: adjust, offset, move, save and the Back key, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class EditActMenusTest {
    /**
     * open rebuilds both fields before every test, so no state passes from one test to the next.
     */
    private EditAct editor;
    private GraffitiView view;

    @Before
    public void open() throws IOException {
        editor = Pictures.openEditor(Pictures.jpeg("menus.jpg", 800, 600, 0));
        view = Pictures.graffiti(editor);
    }

    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        Pictures.forgetFileProviderRoots();
    }

    @Test
    public void adjustSlidersRecolourDrawnAndSavedPictureUntilReset() {
        click(R.id.img_adjust);
        assertTrue(shown(R.id.sub_menu_adjust));
        // saved is the full-size image and drawn is the on-screen rendering. Both are snapshots
        // taken before any slider moves.
        Bitmap saved = view.getSaveImg(), drawn = drawn();
        int[][] sliders = {{R.id.seekbar_bright, R.id.img_cancel_bright}, {R.id.seekbar_contrast, R.id.img_cancel_contrast},
                {R.id.seekbar_saturation, R.id.img_cancel_saturation}, {R.id.seekbar_warmth, R.id.img_cancel_warmth},
                {R.id.seekbar_hue, R.id.img_cancel_hue}};
        for (int[] s : sliders) {
            SeekBar bar = editor.findViewById(s[0]);
            // Drags the thumb from the middle of the bar to three quarters of its width, moving
            // the value away from the centre that the cancel buttons restore.
            Pictures.drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
            assertTrue(shown(R.id.adjust_comparison));
            assertFalse(saved.sameAs(view.getSaveImg()));
            assertFalse(drawn.sameAs(drawn()));
            // Holding the comparison button down shows the unadjusted picture, and releasing it
            // brings the adjustment back.
            touch(editor.findViewById(R.id.adjust_comparison), MotionEvent.ACTION_DOWN);
            assertTrue(drawn.sameAs(drawn()));
            touch(editor.findViewById(R.id.adjust_comparison), MotionEvent.ACTION_UP);
            assertFalse(drawn.sameAs(drawn()));
            click(s[1]);
            // Cancelling puts the slider back at half its maximum, and the saved image then
            // matches the original again.
            assertEquals(bar.getMax() / 2, bar.getProgress());
            assertFalse(shown(R.id.adjust_comparison));
            assertTrue(saved.sameAs(view.getSaveImg()));
        }
        click(R.id.adjust_gone);
        assertFalse(shown(R.id.sub_menu_adjust));
    }

    @Test
    public void offsetTypeMovesPinkTintAndStrokesLandThatFarFromTheFinger() {
        int[] types = {R.id.offset_img_00, R.id.offset_img_01, R.id.offset_img_02};
        // With progress 30, type 00 keeps the pen at the finger's x. Type 01 puts it 60 px to the
        // left and type 02 puts it 60 px to the right.
        int[] fingerX = {160, 100, 220}, penX = {160, 40, 280};
        // PorterDuffColorFilter.equals compares colour and mode, so this new filter can match the
        // one the editor sets on the chosen type.
        PorterDuffColorFilter pink = new PorterDuffColorFilter(ContextCompat.getColor(editor, R.color.pink), PorterDuff.Mode.SRC_ATOP);
        for (int t = 0; t < 3; t++) {
            click(R.id.img_offset);
            assertTrue(shown(R.id.edit_top_offset));
            click(types[t]);
            // Only the tapped type may carry the pink tint.
            for (int i = 0; i < 3; i++)
                assertEquals(i == t, pink.equals(((ImageView) editor.findViewById(types[i])).getColorFilter()));
            ((SeekBar) editor.findViewById(R.id.offset_seekbar)).setProgress(30);
            Bitmap before = drawn();
            // The finger moves from y 150 to y 200, yet the stroke must appear at y 115, above
            // where it started, and not at the finger's end near y 195. So every type also lifts
            // the pen above the finger.
            Pictures.drag(view, fingerX[t], 150, fingerX[t], 200);
            Bitmap after = drawn();
            assertFalse(shown(R.id.edit_top_offset));
            // More than 50 of the 121 pixels in the 11x11 box must change.
            assertTrue(changes(before, after, penX[t], 115) > 50);
            assertEquals(0, changes(before, after, fingerX[t], 195));
        }
    }

    @Test
    public void moveModePansZoomsTurnsAndCentresInsteadOfPainting() {
        // Takes a copy, because the actions below change the view's matrix in place.
        Matrix fitted = new Matrix(view.imageMatrix);
        click(R.id.edit_move);
        assertTrue(shown(R.id.edit_bottom_move));
        assertFalse(shown(R.id.edit_bottom_main_edit));
        Pictures.drag(view, 100, 100, 140, 120);
        // A drag in move mode records no stroke.
        assertEquals(0, view.getListSize());
        // A 40x20 drag shifts the translation by exactly that amount, which also shows that the
        // fitted picture starts at 0,0 in the view.
        assertEquals(40, value(Matrix.MTRANS_X), 0.01);
        assertEquals(20, value(Matrix.MTRANS_Y), 0.01);
        assertTrue(view.hasChanges());
        float fit = value(Matrix.MSCALE_X);
        // Zooming in multiplies the scale by 1.2 and zooming out by 0.8. The pair leaves 0.96 of
        // the fitted scale, not the fitted scale itself.
        click(R.id.move_btn_zoom_in);
        assertEquals(fit * 1.2f, value(Matrix.MSCALE_X), 1e-4);
        click(R.id.move_btn_zoom_out);
        assertEquals(fit * 1.2f * 0.8f, value(Matrix.MSCALE_X), 1e-4);
        // Centring restores the fitted matrix exactly and clears the changes flag.
        click(R.id.move_btn_center_up);
        assertEquals(fitted, view.imageMatrix);
        assertFalse(view.hasChanges());
        click(R.id.move_btn_angle);
        // A zero x scale with a nonzero skew means the cosine of the turn is 0, so the button
        // turns the picture by a right angle.
        assertEquals(0, value(Matrix.MSCALE_X), 1e-4);
        assertNotEquals(0, value(Matrix.MSKEW_Y), 1e-4);
        click(R.id.move_btn_close);
        assertTrue(shown(R.id.edit_bottom_main_edit));
        // After move mode is closed, the same kind of drag paints a stroke again.
        Pictures.drag(view, 60, 100, 120, 100);
        assertEquals(1, view.getListSize());
    }

    @Test
    public void saveWritesTheEditedJpegAndOpensTheResultScreen() throws IOException {
        // The unedited fitted picture is the reference that every saved file is compared with.
        Bitmap fittedPlain = view.getSaveImg();
        click(R.id.img_adjust);
        SeekBar bright = editor.findViewById(R.id.seekbar_bright);
        // Drags the brightness thumb from the middle to the right end, a change big enough to push
        // the mean channel difference below past 30.
        Pictures.drag(bright, bright.getWidth() / 2f, 12, bright.getWidth(), 12);
        File file = save(R.id.img_save);
        assertTrue(diff(fittedPlain, BitmapFactory.decodeFile(file.getPath())) > 30);
        assertTrue(editor.isFinishing());
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ASave.class.getName(), next.getComponent().getClassName());
        ASave result = Robolectric.buildActivity(ASave.class, next).setup().get();
        // ASave shows the saved file as a URI under the app's FileProvider authority, with the
        // file name encoded.
        assertEquals("content://jalvorio.beautyblur.blurphoto.blureffect.provider/saved_images/" + Uri.encode(file.getName()),
                ((TextView) result.findViewById(R.id.ic_path)).getText().toString());

        // After a zoom, saving first shows a choice panel instead of starting ASave. Each of the
        // three choices is tried on a newly opened editor.
        for (int choice : new int[]{R.id.t_save_type01_d, R.id.t_save_type02_d, R.id.t_save_type_back}) {
            open();
            shadowOf(editor).clearNextStartedActivities();
            click(R.id.edit_move);
            click(R.id.move_btn_zoom_in);
            click(R.id.img_save);
            assertTrue(shown(R.id.edit_select_save));
            assertNull(shadowOf(editor).getNextStartedActivity());
            float d = diff(fittedPlain, BitmapFactory.decodeFile(save(choice).getPath()));
            // Only type01 writes a file that differs strongly from the unzoomed plain picture.
            // type02 and back write files within 10 of it.
            assertTrue("diff " + d, choice == R.id.t_save_type01_d ? d > 30 : d < 10);
            assertFalse(shown(R.id.edit_select_save));
            assertEquals(ASave.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void pinchInDrawingModeZoomsAndDrawsNothing() {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 120, 0));
        // The second finger lands 40 px to the right of the first, with its index 1 packed into
        // the action's pointer-index bits.
        twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 140, 180);
        // Ten moves spread the fingers 8 px further apart each time, from 40 px apart to 120 px
        // apart.
        for (int i = 1; i <= 10; i++)
            twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 140 - 4 * i, 180 + 4 * i);
        Bitmap pinched = drawn();
        twoFingers(t, t + 240, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 220);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, 120, 0));
        // The fitted scale is 0.4 (320 view px for 800 image px), and tripling the gap between the
        // fingers triples it to 1.2.
        assertEquals(3, value(Matrix.MSCALE_X) / 0.4f, 0.01);
        // Lifting the fingers must draw nothing more and record no stroke.
        assertTrue(drawn().sameAs(pinched));
        assertEquals(0, view.getListSize());
    }

    @Test
    public void saveThatCannotWriteSaysSoAndEditingGoesOn() throws IOException {
        // Putting a plain file where the save folder belongs makes the save fail.
        File dir = new File(Environment.getExternalStorageDirectory(), "Beauty Blur Plus");
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        dir.delete();
        assertTrue(dir.createNewFile());
        shadowOf(editor).clearNextStartedActivities();
        click(R.id.img_save);
        assertEquals(editor.getString(R.string.error_save), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // The editor must stay open after the failed save.
        assertFalse(editor.isFinishing());

        // Once the file is removed, the same button saves and moves on to ASave.
        dir.delete();
        save(R.id.img_save);
        assertEquals(ASave.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheOpenMenuFirstThenAsksBeforeLeaving() {
        // Each pair is the button that opens a panel and the panel it opens.
        int[][] menus = {{R.id.img_menu, R.id.edit_bottom_menu_pointeffect_type}, {R.id.img_fulledit, R.id.edit_top_full_edit},
                {R.id.edit_move, R.id.edit_bottom_move}, {R.id.img_offset, R.id.edit_top_offset}, {R.id.img_adjust, R.id.sub_menu_adjust}};
        for (int[] m : menus) {
            click(m[0]);
            assertTrue(shown(m[1]));
            back();
            assertFalse(shown(m[1]));
            // Back only closes the open panel and brings back both main bars, with no dialog.
            assertTrue(shown(R.id.edit_top_main_edit) && shown(R.id.edit_bottom_main_edit));
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        // With no panel open, Back asks before leaving, and the negative answer keeps the editor
        // open.
        answer(R.string.really_tfinish, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        click(R.id.edit_move);
        // The zoom leaves an unsaved change, so the save button shows the choice panel.
        click(R.id.move_btn_zoom_in);
        click(R.id.move_btn_close);
        click(R.id.img_save);
        // Back on the choice panel asks its own question. The positive answer closes only the
        // panel, so a further Back reaches the leave prompt.
        answer(R.string.save_type_back_message, DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown(R.id.edit_select_save));
        answer(R.string.really_tfinish, DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    /**
     * Presses Back, checks the dialog's message, presses the given button, then lets posted work
     * run.
     */
    private void answer(int message, int button) {
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Empties the folder first, so the single file found is the one this click wrote. Exactly one
     * file must appear.
     */
    private File save(int button) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Beauty Blur Plus");
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        click(button);
        assertEquals(1, dir.listFiles().length);
        return dir.listFiles()[0];
    }

    /** Mean difference of the colour channels on a grid of pixels of two same-sized pictures. */
    private static float diff(Bitmap a, Bitmap b) {
        assertEquals(a.getWidth() + "x" + a.getHeight(), b.getWidth() + "x" + b.getHeight());
        long sum = 0, n = 0;
        // Samples every 7th pixel in each direction and reads the low three bytes (blue, green,
        // red), skipping alpha. n counts channels, so the result is a mean from 0 to 255; for
        // example, every channel off by 40 gives 40.
        for (int y = 0; y < a.getHeight(); y += 7)
            for (int x = 0; x < a.getWidth(); x += 7, n += 3)
                for (int s = 0; s < 24; s += 8)
                    sum += Math.abs((a.getPixel(x, y) >> s & 255) - (b.getPixel(x, y) >> s & 255));
        return (float) sum / n;
    }

    private static int changes(Bitmap a, Bitmap b, int cx, int cy) {
        // Counts differing pixels in the 11x11 box centred on cx, cy, so the result is at most
        // 121.
        int n = 0;
        for (int y = cy - 5; y <= cy + 5; y++)
            for (int x = cx - 5; x <= cx + 5; x++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    n++;
        return n;
    }

    private float value(int index) {
        float[] v = new float[9];
        // Reads one of the nine cells, such as MSCALE_X or MTRANS_X, from the view's current
        // matrix.
        view.imageMatrix.getValues(v);
        return v[index];
    }

    private Bitmap drawn() {
        // Renders the view at its own size, which is what the user sees, unlike the full-size
        // image from getSaveImg.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** A two-finger event on the view at height 120: pointer 0 at x0, pointer 1 at x1. */
    private void twoFingers(long down, long time, int action, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 120;
        }
        // Two pointers, with no meta state, no buttons, precision 1, device 0, and no edge flags,
        // source or flags.
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // A single event at 5,5, inside the view, is enough for press-and-release checks.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    private void click(int id) {
        // Draining the looper after the click lets posted work finish before the caller asserts.
        editor.findViewById(id).performClick();
        idle();
    }

    private void back() {
        // Sends the key straight to onKeyDown without going through key dispatch.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private boolean shown(int id) {
        return editor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
