/*
 * Finds the launcher activity in the manifest, starts it as the system would, and checks its two
 * entry buttons and the permissions it asks for.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start job: the launcher brings MainActivity up with its two buttons, asking for access. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithItsButtonsAndAsksForAccess() {
        // This is the package's launcher entry, so the test fails if the manifest names no
        // launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jalvorio.beautyblur.blurphoto.blureffect");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume before anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        View start = activity.findViewById(R.id.lllstart);
        View album = activity.findViewById(R.id.lllalbum);
        // isShown() is true only when the view and all its ancestors are visible.
        assertTrue(start.isShown() && album.isShown());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // assertArrayEquals also checks order, so the three permissions must come in one request,
        // in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                request.requestedPermissions);
        System.out.println("MainActivity is up: " + activity.getTitle() + ", buttons Start and Album shown");
    }
}
