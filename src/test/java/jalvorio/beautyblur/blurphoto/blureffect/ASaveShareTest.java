/*
 * Opens ASave with a content URI in Glob.mainimagestring and taps each fixed-app share button
 * twice. The first tap runs with activity checking off, so the intent is only recorded; the second
 * runs with it on, so the start fails. The last button wraps the share in a chooser.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The share buttons of the result screen send the saved picture, or say the app is missing. */
@RunWith(RobolectricTestRunner.class)
public class ASaveShareTest {

    @Test
    public void shareButtonsSendTheSavedPictureOrToastWhenTheAppIsMissing() {
        Glob.mainimagestring = "content://jalvorio.beautyblur.blurphoto.blureffect.provider/saved_images/saved.jpeg";
        Uri stream = Uri.parse(Glob.mainimagestring);
        // Clears EditAct.savedBitmap so nothing from an earlier test remains in it.
        EditAct.savedBitmap = null;
        ASave save = Robolectric.buildActivity(ASave.class).setup().get();

        // Each row holds the button id, the package the intent must target and the app name used
        // in the failure toast.
        Object[][] apps = {{R.id.iv_whatsapp, "com.whatsapp", "WhatsApp"}, {R.id.iv_facebook, "com.facebook.katana", "Facebook"},
                {R.id.iv_instagram, "com.instagram.android", "Instagram"}, {R.id.iv_Hike, "com.bsb.hike", "Hike"}};
        for (Object[] app : apps) {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            save.findViewById((Integer) app[0]).performClick();
            Intent sent = shadowOf(save).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(app[1], sent.getPackage());
            assertEquals(stream, sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertNull(ShadowToast.getTextOfLatestToast());

            // With checking on, an intent aimed at an app that is not installed cannot be
            // resolved. The screen must then show a toast instead of starting anything.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            save.findViewById((Integer) app[0]).performClick();
            assertEquals(app[2] + " doesn't installed", ShadowToast.getTextOfLatestToast());
            // Resetting the toasts lets the next row's assertNull see only that row's toast.
            ShadowToast.reset();
        }

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        save.findViewById(R.id.iv_Share_More).performClick();
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's inner intent must carry the same stream URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
