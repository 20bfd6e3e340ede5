/*
 * Fills the album folder on external storage, opens the album through MainActivity's Album button,
 * and checks the grid's order, what a tap does and the empty case. Both tests go through
 * openAlbum(), which also checks that the button targets MyCreationActivity.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The album: saved pictures newest first, a tap opens ASave, an empty folder shows the text. */
@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {

    private static MyCreationActivity openAlbum() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lllalbum).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyCreationActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window, so the grid lays out its children and isShown() can be
        // true.
        return Robolectric.buildActivity(MyCreationActivity.class, intent).setup().visible().get();
    }

    @Test
    public void albumListsSavedPicturesNewestFirstAndOpensTheTappedOne() throws Exception {
        // External storage differs from test to test, so FileProvider's cached roots are cleared
        // before any content URI is built.
        Pictures.forgetFileProviderRoots();
        File dir = new File(Environment.getExternalStorageDirectory(), "Beauty Blur Plus");
        dir.mkdirs();
        File older = new File(dir, "1.jpeg"), newer = new File(dir, "2.jpeg");
        // Each file is a copy of a 400x300 JPEG made in the cache folder under the same name.
        for (File f : new File[]{older, newer})
            Files.copy(new File(Pictures.jpeg(f.getName(), 400, 300, 0).getPath()).toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        // The newer file gets the larger time stamp, and the assert makes sure both writes took
        // effect.
        assertTrue(older.setLastModified(1_600_000_000_000L) && newer.setLastModified(1_700_000_000_000L));

        MyCreationActivity album = openAlbum();
        GridView grid = album.findViewById(R.id.grid_creation);

        assertTrue(grid.isShown());
        assertFalse(album.findViewById(R.id.txt_no_creation).isShown());
        assertEquals(2, grid.getChildCount());
        assertEquals(newer, grid.getItemAtPosition(0));
        assertEquals(older, grid.getItemAtPosition(1));
        // Position 1 holds the older file, 1.jpeg, which must reach ASave as a content URI under
        // the provider's saved_images path.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(ASave.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertEquals("content://jalvorio.beautyblur.blurphoto.blureffect.provider/saved_images/1.jpeg",
                Glob.mainimagestring);
    }

    @Test
    public void emptyAlbumShowsTheEmptyText() {
        // This test saves no picture, so the album folder has nothing to list.
        MyCreationActivity album = openAlbum();

        assertTrue(album.findViewById(R.id.txt_no_creation).isShown());
        assertFalse(album.findViewById(R.id.grid_creation).isShown());
    }
}
