/*
 * Checks MainActivity's two start-up paths. With no saved profile it sends the user to
 * ProfileAuthenticationActivity. With one it stays, and a stop/restart round trip must not add a
 * second CustomBottomNavigationBar fragment.
 */
package com.belvovio.ddna.view;

import android.content.Intent;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartWithNoProfileOpensTheFirstAccessScreen() {
        // Robolectric starts each test with empty preferences, so no profile exists here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileAuthenticationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void comingBackToTheMainScreenKeepsItsOneNavigationBar() {
        // A saved profile keeps MainActivity from redirecting, so its navigation bar is created.
        PrefUtils.saveProfile(new RemoteProfile("loc:bob", "builder"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A full background-and-return cycle. Any navigation bar added again during restart, start
        // or resume would be counted below.
        controller.pause().stop().restart().start().resume();
        // The framework FragmentManager is searched, not the AndroidX one, and exactly one bar
        // must remain.
        assertEquals(1, controller.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof CustomBottomNavigationBar).count());
    }
}
