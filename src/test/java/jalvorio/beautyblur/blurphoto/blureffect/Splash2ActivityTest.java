/*
 * Presses back on MainActivity, then runs the exit screen it opens twice, once per button. Each
 * run uses a new instance built from the same intent.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jalvorio.beautyblur.blurphoto.blureffect.Splashexit5.Activity.Splash2Activity;

/** Back on the start screen opens the exit screen; its yes closes, its no goes back. */
@RunWith(RobolectricTestRunner.class)
public class Splash2ActivityTest {

    @Test
    public void backOpensExitScreenWhoseYesClosesAndNoReturnsToStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(Splash2Activity.class.getName(), exit.getComponent().getClassName());
        // The main screen finishes as it opens the exit screen.
        assertTrue(main.isFinishing());
        // Empties the queue of intents that main has started, now that the exit intent has been
        // taken from it.
        shadowOf(main).clearNextStartedActivities();

        Splash2Activity yes = Robolectric.buildActivity(Splash2Activity.class, exit).setup().get();
        yes.findViewById(R.id.btn_exit_yes).performClick();
        assertTrue(yes.isFinishing());
        // Yes closes without starting any screen.
        assertNull(shadowOf(yes).getNextStartedActivity());

        // A fresh instance is needed because the first one is already finishing.
        Splash2Activity no = Robolectric.buildActivity(Splash2Activity.class, exit).setup().get();
        no.findViewById(R.id.btn_exit_no).performClick();
        assertTrue(no.isFinishing());
        // No finishes the exit screen and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(no).getNextStartedActivity().getComponent().getClassName());
    }
}
