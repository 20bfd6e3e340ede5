/*
 * Saves from an editor opened on an 800x600 picture and builds ASave from the intent the save
 * starts. It then runs the main looper until the cover frame goes away, and checks the picture
 * shown and the album button.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Job 12: the result screen after a save fills its progress bar, uncovers the picture, opens the album. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

    /**
     * Clears FileProvider's cached roots so that this test's storage folder is used.
     */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        Pictures.forgetFileProviderRoots();
    }

    @Test
    public void progressRunsToFullThenUncoversThePictureAndAlbumOpens() throws Exception {
        EditAct editor = Pictures.openEditor(Pictures.jpeg("result.jpg", 800, 600, 0));
        editor.findViewById(R.id.img_save).performClick();
        // The save click must have started ASave, and that intent is used again here.
        ASave result = Robolectric.buildActivity(ASave.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ProgressBar bar = result.findViewById(R.id.progressBar);
        View frame = result.findViewById(R.id.saveimageframe);
        assertEquals(100, bar.getMax());
        assertEquals(View.VISIBLE, frame.getVisibility());
        // Runs up to 200 rounds of 50 ms, about 10 s in all, and each round runs the main looper's
        // queued work so the progress steps can advance.
        for (int i = 0; i < 200 && frame.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, frame.getVisibility());
        Drawable picture = ((ImageView) result.findViewById(R.id.ivFinalImage)).getDrawable();
        // The shown picture keeps the source's full 800x600 size.
        assertEquals(800, picture.getIntrinsicWidth());
        assertEquals(600, picture.getIntrinsicHeight());

        result.findViewById(R.id.album_btn).performClick();
        assertEquals(MyCreationActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        // Opening the album also finishes the result screen.
        assertTrue(result.isFinishing());
    }
}
