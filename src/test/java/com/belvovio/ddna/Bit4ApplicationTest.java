/*
 * Robolectric tests of the application object. The first test checks startup: the Hilt singleton
 * component is built, job 9898 is scheduled, and job 8989 is scheduled only once a profile is
 * stored. It also checks that BluetoothScanner and AppKilledService are started. The second test
 * checks that coming back to the foreground after more than the configured last-seen limit clears
 * the profiles and sends one widget-update notice. The third checks that a forced widget refresh
 * still reaches DigitalDNAKeyWidgetProvider after an activity has been destroyed and another
 * opened. The tests drive activity lifecycles through ActivityController and idle the main looper
 * so that posted work runs before any assertion.
 */
package com.belvovio.ddna;

import android.app.job.JobScheduler;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.DigitalDNAKeyWidgetProvider;
import com.belvovio.ddna.controller.service.AppKilledService;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.CoreWidgetsNotifier;
import com.belvovio.ddna.model.RemoteProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Bit4ApplicationTest {

    @Test
    public void startBuildsTheHiltComponentSchedulesTheJobsAndStartsTheServices() {
        // Robolectric has already created the manifest's application and run its onCreate before
        // the test body runs, so the checks below see what startup did.
        Bit4Application app = (Bit4Application) RuntimeEnvironment.getApplication();
        assertTrue(app.generatedComponent() instanceof DaggerBit4Application_HiltComponents_SingletonC);

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(9898));
        // No profile is stored yet, so job 8989 must not be scheduled; it is expected only after
        // saveProfile and a second onCreate.
        assertNull(scheduler.getPendingJob(8989));
        Set<String> started = new HashSet<>();
        // Drains every started-service intent, stopping when getNextStartedService returns null;
        // collecting the class names into a set makes the check independent of start order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertEquals(Set.of(BluetoothScanner.class.getName(), AppKilledService.class.getName()), started);

        PrefUtils.saveProfile(new RemoteProfile("loc:user", "pw"));
        // Runs the startup path again, this time with a profile present.
        app.onCreate();
        assertNotNull(scheduler.getPendingJob(8989));
    }

    @Test
    public void comingBackAfterTheLastSeenLimitRemovesTheProfilesAndEndsTheSession() {
        Bit4Application app = (Bit4Application) RuntimeEnvironment.getApplication();
        List<Intent> expired = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { expired.add(intent); }
        }, new IntentFilter("com.belvovio. bit4id.actions.widgets_update"));
        // The stored profile is what the expiry path is expected to remove.
        PrefUtils.saveProfile(new RemoteProfile("loc:user", "pw"));

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);  // the process goes to the background
        screen.restart().resume();
        ShadowLooper.idleMainLooper();
        // This first return comes within the limit, so the profile must survive.
        assertTrue(PrefUtils.hasProfiles());

        screen.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long limit = ConfigurationManager.getLastSeenLimit(app);
        // Backdates last_seen to one second past the limit, so the elapsed time on resume exceeds
        // it; for example, with a limit of 60000 ms the stored time becomes now minus 61000 ms.
        app.getSharedPreferences(Constants.DDNA_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong("last_seen", System.currentTimeMillis() - limit - 1000).apply();
        screen.restart().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(PrefUtils.hasProfiles());
        // Exactly one widget-update notice is expected from the expiry.
        assertEquals(1, expired.size());
    }

    @Test
    public void aWidgetUpdateNoticeHasTheWidgetRedrawnAlsoWhenTheAppIsOpenedAgain() {
        Bit4Application app = (Bit4Application) RuntimeEnvironment.getApplication();
        // Destroying a first activity and opening a second checks that the refresh still works
        // when the app is opened again, not only on first launch.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        Robolectric.buildActivity(Activity.class).setup();

        CoreWidgetsNotifier.notifyToForceRefresh(app);
        ShadowLooper.idleMainLooper();
        // Counts only broadcasts explicitly addressed to the provider class; intents without a
        // component are filtered out first, so getClassName is never reached on null.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(DigitalDNAKeyWidgetProvider.class.getName())).count());
    }
}
