/*
 * Robolectric tests of the home screen with a stored profile. The launcher forwards to
 * HomeActivity, whose navigation bar opens the identity and settings screens. Its app tab leads
 * through an intermediate activity to the browser at the custom_url string. The site list filled
 * by SitesListService shows a row that opens the browser at that site's address. The follow helper
 * turns each recorded start intent into a real activity, so chains of screens can be walked the
 * way the system would start them.
 */
package com.belvovio.ddna;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.controller.service.SitesListService;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.standin.StandInServer;
import com.belvovio.ddna.view.BrowserActivity;
import com.belvovio.ddna.view.MainActivity;
import com.belvovio.ddna.view.ProfileSelectionActivity;
import com.belvovio.ddna.view.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void storeProfile() {
        // Runs before every test, because the launcher's route to HomeActivity depends on a
        // current profile being stored.
        PrefUtils.saveProfile(new RemoteProfile("user", "pwd"));
    }

    /** Opens the activity an intent names, as Android would. */
    static Activity follow(Intent intent) throws ClassNotFoundException {
        // Resolves the target from the intent's explicit component. An implicit intent has no
        // component and fails here, and a class that is not an activity makes asSubclass throw
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed on, so the built activity sees its data and extras; setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void withAProfileTheLauncherReachesHomeWhoseBarLeadsToIdentityAndSettings() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity home = follow(shadowOf(main).getNextStartedActivity());
        assertEquals(HomeActivity.class, home.getClass());

        home.findViewById(R.id.NavBarIdentityLayout).performClick();
        assertEquals(ProfileSelectionActivity.class, follow(shadowOf(home).getNextStartedActivity()).getClass());
        home.findViewById(R.id.NavBarSettingsLayout).performClick();
        assertEquals(SettingsActivity.class, follow(shadowOf(home).getNextStartedActivity()).getClass());
    }

    @Test
    public void theAppTabOpensTheBrowserAtThePortalUrl() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.NavBarAppIconLayout).performClick();
        // The app tab does not start the browser directly: the activity it starts is built first,
        // and the browser intent is the one that activity starts in turn.
        Activity next = follow(shadowOf(home).getNextStartedActivity());
        Intent browser = shadowOf(next).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(home.getString(R.string.custom_url), browser.getDataString());
    }

    /** Home lists the sites SitesListService downloads, reloading when the job announces them; a site opens the browser. */
    @Test
    public void theDownloadedSitesShowOnHomeAndASiteOpensTheBrowserAtItsUrl() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The server stays open only while the job runs and is closed by try-with-resources before
        // the list is inspected.
        try (StandInServer server = StandInServer.start()) {
            SitesListService service = Robolectric.buildService(SitesListService.class).create().get();
            // onStartJob is called directly with null parameters instead of through JobScheduler.
            // await then blocks until the service's coroutines end, and idling the main looper
            // delivers what they posted back to the home screen.
            service.onStartJob(null);
            ServiceCoroutines.await(service);
            ShadowLooper.idleMainLooper();
        }
        RecyclerView list = home.findViewById(R.id.sitesList);
        // Exactly one site is expected from the server's list.
        assertEquals(1, list.getAdapter().getItemCount());
        // The holder is available because setup laid out the RecyclerView; the call returns null
        // for a position that is not bound.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Agenzia delle Entrate", ((TextView) row.itemView.findViewById(R.id.textViewLink)).getText().toString());

        row.itemView.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.agenziaentrate.gov.it", next.getDataString());
    }
}
