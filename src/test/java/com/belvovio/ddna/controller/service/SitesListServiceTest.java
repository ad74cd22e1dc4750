/*
 * Runs SitesListService's job twice against StandInServer and checks three things: each run sends
 * a HEAD for /sites/list.json, only the first run downloads it with GET, and the parsed list, its
 * last-modified value and one finished broadcast result. A receiver registered before any run
 * collects the local broadcasts. Each run waits for the service's coroutines and its job-finished
 * flag, then idles the main looper so that posted broadcasts are delivered.
 */
package com.belvovio.ddna.controller.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.ddna.ServiceCoroutines;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SitesListServiceTest {

    @Test
    public void downloadsStoresAndAnnouncesTheSiteListOnlyWhenLastModifiedChanges() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = new ArrayList<>();
        // Registered before the server starts, so the first run's broadcast cannot arrive before
        // anyone listens.
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter("BROADCAST_ACTION_DOWNLOAD_LINKS"));

        try (StandInServer server = StandInServer.start()) {
            // The second run finds the last-modified value the first one stored and the same value
            // on the server, so it should stop after the HEAD request.
            for (int run = 0; run < 2; run++) {
                // A new service each run, so the only state shared between runs is what PrefUtils
                // kept.
                SitesListService service = Robolectric.buildService(SitesListService.class).create().get();
                assertTrue(service.onStartJob(null));  // the job runs on until the download reports it finished
                ServiceCoroutines.await(service);
                assertTrue(((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
                // LocalBroadcastManager hands broadcasts to receivers on the main looper, so
                // without this the list below would stay empty.
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, server.requests.stream().filter(r -> r.startsWith("HEAD /sites/list.json")).count());
            assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /sites/list.json")).count());
        }
        // Read after the server is closed, so the list comes from the preferences cache, not from
        // a fresh download.
        assertEquals("https://www.agenziaentrate.gov.it", PrefUtils.getCachedDynamicLinks().get(0).getLinks().get(0).getLinkURL());
        assertNotNull(PrefUtils.getLastModified());
        // One broadcast for two runs: a run that skips the download announces nothing.
        assertEquals(1, broadcasts.size());
        assertEquals("DOWNLOAD_LINKS_FINISHED", broadcasts.get(0).getStringExtra("DOWNLOAD_LINKS_TAG_STATUS"));
    }
}
