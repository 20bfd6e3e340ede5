/*
 * Drives the share-in path on Robolectric from start to finish. An 800x560 JPEG arrives as an
 * ACTION_SEND stream, and the full-size button passes it to EditAct. The test then checks the
 * editor's picture and the preferences that were written.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A picture shared into the app opens in the editor at full size. */
@RunWith(RobolectricTestRunner.class)
public class AEditTopTest {

    @Test
    public void sharedPictureOpensInTheEditorFullSizeOnAFreshInstall() throws Exception {
        // Clearing Glob.uri first keeps a picture left by an earlier test out of this run.
        Glob.uri = null;
        Uri picture = Pictures.jpeg("shared.jpeg", 800, 560, 0);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        AEditTop top = Robolectric.buildActivity(AEditTop.class, send).setup().get();

        top.findViewById(R.id.top_toedit_full).performClick();
        Intent edit = shadowOf(top).getNextStartedActivity();
        assertEquals(EditAct.class.getName(), edit.getComponent().getClassName());
        // One click must both start EditAct and finish AEditTop.
        assertTrue(top.isFinishing());
        EditAct editor = Robolectric.buildActivity(EditAct.class, edit).setup().get();
        Pictures.waitForLoad(editor);

        // The image kept for saving must keep the source's 800x560 size, not a size scaled down to
        // the view.
        Bitmap shown = Pictures.graffiti(editor).getSaveImg();
        assertEquals(800, shown.getWidth());
        assertEquals(560, shown.getHeight());
        Resources r = top.getResources();
        Point screen = new Point();
        top.getWindowManager().getDefaultDisplay().getSize(screen);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(top);
        assertTrue(prefs.getBoolean(r.getString(R.string.edit_img_full), false));
        assertEquals(screen.x, prefs.getInt(r.getString(R.string.set_view_width), 0));
        // The stored view width is the screen width. The stored height is the screen height minus
        // the top, bottom and button-size dimensions, with the float sum truncated once by the
        // cast.
        assertEquals((int) (screen.y - r.getDimension(R.dimen.top) - r.getDimension(R.dimen.bottom)
                - r.getDimension(R.dimen.btn_n_size)), prefs.getInt(r.getString(R.string.set_view_height), 0));
    }
}
