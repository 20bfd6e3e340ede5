/*
 * Each test opens an 800x600 JPEG through Pictures and acts on EditAct with clicks, drags and
 * activity results. It then checks the full-size image GraffitiView keeps for saving, its stroke
 * list, button tints and dialogs. Drag coordinates are view pixels, while the checked rectangles
 * are image pixels, so a view point (x, y) lands at (2.5x, 2.5y). tap waits for undo and redo work
 * that runs behind a progress spinner. Helpers count changed or distinct pixels in rectangles.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jp.co.lanrano.android.app.quick.GraffitiView;

/** EditAct's jobs 1-7 on an 800x600 picture: shown as 320x240, so one view pixel is 2.5 image pixels. */
@RunWith(RobolectricTestRunner.class)
public class EditActTest {

    private EditAct editor;
    private GraffitiView view;

    @Test
    public void startOpensThePictureAndAnUnreadableOneAsksForAnother() throws IOException {
        open();
        ViewGroup.LayoutParams lp = editor.findViewById(R.id.layout_edit).getLayoutParams();
        // The edit area takes the fitted 320x240 size, and the view's height agrees with it.
        assertEquals(320, lp.width);
        assertEquals(240, lp.height);
        assertEquals((int) view.getViewH(), lp.height);
        int p = pic().getPixel(303, 207);
        // The JPEG sample must keep red and blue within 10 of the values the test picture holds at
        // that point.
        assertTrue(Math.abs((p >> 16 & 255) - 47) < 10 && Math.abs((p & 255) - 48) < 10);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lllstart).performClick();
        // The start button asks for a picture with ACTION_PICK. The result fed back is a file that
        // holds plain text instead of image data.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(main.getCacheDir(), "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("no picture".getBytes());
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // MainActivity stores the URI and a view width of 320 before it opens the editor.
        assertEquals(Uri.fromFile(file).toString(), prefs.getString(main.getString(R.string.set_img_uri), null));
        assertEquals(320, prefs.getInt(main.getString(R.string.set_view_width), 0));
        EditAct bad = Robolectric.buildActivity(EditAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Pictures.waitForLoad(bad);
        assertEquals(bad.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
        // The failed load shows a toast, leaves no GraffitiView and makes a new GET_CONTENT
        // request with request code 112.
        assertNull(Pictures.graffiti(bad));
        ShadowActivity.IntentForResult again = shadowOf(bad).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, again.intent.getAction());
        assertEquals(112, again.requestCode);
        shadowOf(bad).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        // Cancelling that request closes the editor.
        assertTrue(bad.isFinishing());
    }

    @Test
    public void pointStrokesUseTheChosenEffectAndEnableUndo() throws IOException {
        open();
        ImageView back = editor.findViewById(R.id.img_back);
        // Undo starts out tinted and loses its filter once a stroke exists.
        assertNotNull(back.getColorFilter());
        Bitmap base = pic();
        Pictures.drag(view, 40, 60, 280, 60);
        Bitmap blurred = pic();
        assertNull(back.getColorFilter());
        // View y 60 is image y 150, so the 24x24 box at 384,144 lies on the stroke. More than 500
        // of its 576 pixels change and over 20 colours appear, as a blur gives. The box at image y
        // 432, which is view y 172.8, is left untouched.
        assertTrue(changed(base, blurred, 384, 144, 24, 24) > 500);
        assertTrue(colours(blurred, 384, 144, 24, 24) > 20);
        assertEquals(0, changed(base, blurred, 384, 432, 24, 24));

        tap(R.id.img_menu);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_bottom_menu_pointeffect_type).getVisibility());
        tap(R.id.img_effect_p_mosa);
        // Choosing mosaic changes the effect label to the mosaic name.
        assertEquals(editor.getString(R.string.e_mosaic), text(R.id.e_txt_blursize));
        Pictures.drag(view, 40, 180, 280, 180);
        Bitmap mosaic = pic();
        assertTrue(changed(base, mosaic, 384, 432, 24, 24) > 500);
        // The stroke at view y 180 covers image y 432 to 456. Finding one colour there means a
        // single mosaic block spans the whole box.
        assertEquals(1, colours(mosaic, 384, 432, 24, 24));
    }

    @Test
    public void brushWidthAndStraightLine() throws IOException {
        open();
        Bitmap base = pic();
        ((SeekBar) editor.findViewById(R.id.amain_seekbar)).setProgress(5);
        // With the width slider at 5, the column at image x 400 changes on 20 to 32 of its 300
        // rows, a stroke about 8 to 13 view pixels wide.
        Pictures.drag(view, 40, 60, 280, 60);
        Bitmap thin = pic();
        int band = changed(base, thin, 400, 0, 1, 300);
        assertTrue("band " + band, band >= 20 && band <= 32);

        editor.findViewById(R.id.edit_type).performLongClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the long-press choice is the straight line.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.line_straight), text(R.id.e_txt_edittype));
        // The stroke goes down at 40,200, passes through 160,130 and comes up at 280,200. A
        // straight line ignores the middle point.
        stroke(40, 200, 160, 130, 280, 200);
        Bitmap straight = pic();
        // The image box at 390,315 is view y 126 to 134, around the skipped middle point, and
        // stays unchanged. The box at 390,490 is view y 196 to 204, on the line, and changes on
        // more than 300 of its 400 pixels.
        assertEquals(0, changed(thin, straight, 390, 315, 20, 20));
        assertTrue(changed(thin, straight, 390, 490, 20, 20) > 300);
    }

    @Test
    public void blurSizeButtonFailsItsPackageCheckAndTheEditorStopsActing() throws IOException {
        open();
        Bitmap base = pic();
        tap(R.id.img_blursize);
        // After the blur-size tap its icon shows level 3. From then on, full edit, save and clear
        // have no visible effect.
        assertEquals(3, level(R.id.img_blursize));
        tap(R.id.img_fulledit);
        assertEquals(View.GONE, editor.findViewById(R.id.edit_top_full_edit).getVisibility());
        assertTrue(pic().sameAs(base));
        shadowOf(editor).clearNextStartedActivities();
        tap(R.id.img_save);
        assertNull(shadowOf(editor).getNextStartedActivity());
        tap(R.id.img_clear);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fullEffectSwitchesStepsItsLevelFixesAndCancels() throws IOException {
        open();
        Bitmap base = pic();
        tap(R.id.img_fulledit);
        assertVisibility(View.VISIBLE, R.id.edit_top_full_edit, R.id.edit_bottom_full_edit);
        assertVisibility(View.GONE, R.id.edit_top_main_edit, R.id.edit_bottom_main_edit);
        Bitmap blur = pic();
        // Opening full edit applies the blur at once to more than 400000 of the 480000 pixels.
        assertTrue(changed(base, blur, 0, 0, 800, 600) > 400000);
        int[] effects = {R.id.txt_effect_f_mosa, R.id.txt_effect_f_mosa2, R.id.txt_effect_f_mosa_tra,
                R.id.txt_effect_f_mosa_hon, R.id.txt_effect_f_blur};
        Bitmap[] p = new Bitmap[effects.length];
        for (int i = 0; i < effects.length; i++) {
            tap(effects[i]);
            p[i] = pic();
            // Each effect must give a picture unlike all earlier ones. Blur, tapped last,
            // reproduces the picture shown on opening.
            for (int j = 0; j < i; j++)
                assertFalse(p[j].sameAs(p[i]));
        }
        assertTrue(p[4].sameAs(blur));

        int[] steps = {R.id.img_full_plus, R.id.img_full_plus, R.id.img_full_plus, R.id.img_full_minus,
                R.id.edit_full_level, R.id.edit_full_level};
        // Starting at 3, plus goes to 4, then 5, then wraps to 0. Minus from 0 wraps to 5. Tapping
        // the level icon itself steps forward with the same wrap.
        int[] levels = {4, 5, 0, 5, 0, 1};
        Bitmap[] q = new Bitmap[steps.length];
        for (int i = 0; i < steps.length; i++) {
            tap(steps[i]);
            assertEquals(levels[i], level(R.id.edit_full_level));
            q[i] = pic();
        }
        assertFalse(q[0].sameAs(blur));
        // Level 0 leaves the picture as it was, and the two visits to level 5 give the same
        // picture.
        assertTrue(q[2].sameAs(base));
        assertTrue(q[3].sameAs(q[1]));

        tap(R.id.img_full_fix);
        assertVisibility(View.VISIBLE, R.id.edit_top_main_edit, R.id.edit_bottom_main_edit);
        // Confirming the full effect keeps the level 1 result, enables undo and adds one entry to
        // the stroke list.
        assertTrue(pic().sameAs(q[5]));
        assertNull(((ImageView) editor.findViewById(R.id.img_back)).getColorFilter());
        assertEquals(1, view.getListSize());

        tap(R.id.img_fulledit);
        tap(R.id.txt_effect_f_mosa);
        assertFalse(pic().sameAs(q[5]));
        tap(R.id.img_full_cancel);
        assertVisibility(View.GONE, R.id.edit_top_full_edit, R.id.edit_bottom_full_edit);
        // Cancelling drops the unconfirmed mosaic and adds nothing to the list.
        assertTrue(pic().sameAs(q[5]));
        assertEquals(1, view.getListSize());
    }

    @Test
    public void undoAndRedoStepThroughStrokesAndFullEffects() throws IOException {
        open();
        Bitmap[] states = new Bitmap[4];
        states[0] = pic();
        Pictures.drag(view, 40, 60, 280, 60);
        states[1] = pic();
        tap(R.id.img_fulledit);
        tap(R.id.img_full_fix);
        states[2] = pic();
        Pictures.drag(view, 40, 180, 280, 180);
        states[3] = pic();
        // Four undos from state 3 visit states 2, 1 and 0, then stay at 0, and undo ends tinted.
        for (int i = 2; i >= -1; i--) {
            tap(R.id.img_back);
            assertTrue("undo to " + i, near(pic(), states[Math.max(i, 0)]));
        }
        assertNotNull(((ImageView) editor.findViewById(R.id.img_back)).getColorFilter());
        // Four redos visit states 1, 2 and 3, then stay at 3. Redo ends tinted and undo ends
        // untinted.
        for (int i = 1; i <= 4; i++) {
            tap(R.id.img_forward);
            assertTrue("redo to " + i, near(pic(), states[Math.min(i, 3)]));
        }
        assertNotNull(((ImageView) editor.findViewById(R.id.img_forward)).getColorFilter());
        assertNull(((ImageView) editor.findViewById(R.id.img_back)).getColorFilter());
    }

    @Test
    public void undoAfterATapAsTheFirstStrokeStepsBackToIt() throws IOException {
        open();
        // A single point, not a drag, is the first stroke here.
        stroke(100, 100);
        Bitmap tapped = pic();
        Pictures.drag(view, 40, 180, 280, 180);
        tap(R.id.img_back);
        // Undoing the drag must return to the tapped state, not to the base picture.
        assertTrue(near(pic(), tapped));
    }

    @Test
    public void anotherPickReplacesThePictureAndAnUnreadableOneClosesTheEditor() throws IOException {
        open();
        Pictures.drag(view, 40, 60, 280, 60);
        tap(R.id.img_back);
        // Request code 112 with a 600x800 picture replaces the image and empties the list. redo
        // then returns 40, as it does after a confirmed clear-all.
        editor.onActivityResult(112, Activity.RESULT_OK, new Intent().setData(Pictures.jpeg("q.jpg", 600, 800, 0)));
        assertEquals(600, pic().getWidth());
        assertEquals(0, view.getListSize());
        assertEquals(40, view.redo());

        File file = new File(editor.getCacheDir(), "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("no picture".getBytes());
        }
        editor.onActivityResult(112, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // An unreadable file at this point gives a different toast than on start and finishes the
        // editor.
        assertEquals(editor.getString(R.string.error_load_img_for_top), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // The view must still draw without throwing after the failed load.
        view.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void clearAllAsksThenRestoresTheSourceAndCentresTheSliders() throws IOException {
        open();
        Bitmap base = pic();
        Pictures.drag(view, 40, 60, 280, 60);
        int[] sliders = {R.id.seekbar_bright, R.id.seekbar_contrast, R.id.seekbar_saturation,
                R.id.seekbar_warmth, R.id.seekbar_hue};
        for (int id : sliders)
            ((SeekBar) editor.findViewById(id)).setProgress(20);
        Bitmap edited = pic();
        tap(R.id.img_clear);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.really_clearall), shadowOf(ask).getMessage().toString());
        // Declining leaves the picture and its one stroke as they were.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pic().sameAs(edited));
        assertEquals(1, view.getListSize());

        // With the stroke undone, a confirmed clear restores the opening picture, empties the list
        // and returns every slider to half its maximum.
        tap(R.id.img_back);
        tap(R.id.img_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pic().sameAs(base));
        assertEquals(0, view.getListSize());
        assertEquals(40, view.redo());
        for (int id : sliders) {
            SeekBar s = editor.findViewById(id);
            assertEquals(s.getMax() / 2, s.getProgress());
        }
    }

    private void open() throws IOException {
        // Each call builds a new JPEG and a new editor.
        editor = Pictures.openEditor(Pictures.jpeg("p.jpg", 800, 600, 0));
        view = Pictures.graffiti(editor);
    }

    private Bitmap pic() {
        // Returns the full-size image rather than the on-screen view.
        return view.getSaveImg();
    }

    /** Clicks the view, then waits for an undo or redo task behind its spinner. */
    private void tap(int id) {
        editor.findViewById(id).performClick();
        // Tries up to 200 rounds of 20 ms, about 4 seconds. It returns as soon as the latest
        // dialog is not a showing ProgressDialog, so a click with no spinner returns after one
        // drain.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof ProgressDialog) || !d.isShowing())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One finger down at the first point, moved through the others, up at the last. */
    private void stroke(float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Event times step by 20 ms per array index. With six values, the moves go to the second
        // and third points, and the up event repeats the last point.
        for (int i = 2; i < n; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * n, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private void assertVisibility(int visibility, int... ids) {
        for (int id : ids)
            assertEquals(visibility, editor.findViewById(id).getVisibility());
    }

    /** The n of the btn_level drawable an ImageView shows, or -1. */
    private int level(int id) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(id)).getDrawable()).getBitmap();
        // Compares the shown bitmap with btn_level0 to btn_level5 pixel by pixel, since the
        // ImageView does not report which resource it was given.
        for (int n = 0; n <= 5; n++) {
            int res = editor.getResources().getIdentifier("btn_level" + n, "drawable", editor.getPackageName());
            if (((BitmapDrawable) editor.getResources().getDrawable(res)).getBitmap().sameAs(shown))
                return n;
        }
        return -1;
    }

    private static int[] pixels(Bitmap b, int x, int y, int w, int h) {
        int[] p = new int[w * h];
        // A row stride of w packs the rectangle into p one row after another.
        b.getPixels(p, 0, w, x, y, w, h);
        return p;
    }

    private static int changed(Bitmap a, Bitmap b, int x, int y, int w, int h) {
        int[] p = pixels(a, x, y, w, h), q = pixels(b, x, y, w, h);
        int n = 0;
        for (int i = 0; i < p.length; i++)
            if (p[i] != q[i])
                n++;
        return n;
    }

    /** Equal but for the rims of strokes, whose masks are drawn once on replay, not once per move. */
    private static boolean near(Bitmap a, Bitmap b) {
        // Fewer than 2000 of the 480000 pixels may differ.
        return changed(a, b, 0, 0, 800, 600) < 2000;
    }

    private static int colours(Bitmap b, int x, int y, int w, int h) {
        Set<Integer> set = new HashSet<>();
        for (int c : pixels(b, x, y, w, h))
            set.add(c);
        // Returns the number of distinct ARGB values in the rectangle.
        return set.size();
    }
}
