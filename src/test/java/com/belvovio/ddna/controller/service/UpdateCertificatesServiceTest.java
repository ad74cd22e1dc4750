/*
 * Tests UpdateCertificatesService's job against StandInServer. login fetches an account's
 * certificates and stores the profile, and runJob starts the service and waits for its coroutines
 * and its finished flag. daysLeft reads the certificates back through PrefUtils, so each check
 * sees what the job stored, not the in-memory profile.
 */
package com.belvovio.ddna.controller.service;

import com.belvovio.ddna.ServiceCoroutines;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stand-in's account "alice" has certificates ending within 90 days (renewed by the server once fetched); "bob" does not. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCertificatesServiceTest {

    /**
     * Reloading before saving means the stored profile carries the certificates the server holds
     * at sign-in.
     */
    private static RemoteProfile login(String name, String password) throws Exception {
        RemoteProfile profile = new RemoteProfile("loc:" + name, password);
        profile.reloadCertificates();
        PrefUtils.saveProfile(profile);
        return profile;
    }

    private static void runJob() throws Exception {
        UpdateCertificatesService service = Robolectric.buildService(UpdateCertificatesService.class).create().get();
        assertTrue(service.onStartJob(null));  // the job runs on until the reload reports it finished
        ServiceCoroutines.await(service);
        assertTrue(((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
    }

    /** Days left on the profile's first certificate, as stored. */
    private static long daysLeft(int profile) {
        // Whole days by integer division of milliseconds: 89.9 days left gives 89. The tests take
        // index 0 to be alice's profile, the first one saved.
        return (PrefUtils.loadProfiles().get(profile).getCertificates().get(0).getX509Certificate().getNotAfter().getTime()
                - new Date().getTime()) / 86_400_000L;
    }

    @Test
    public void renewsOnlyTheProfilesWithACertificateExpiringWithin90Days() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            login("alice", "wonderland");
            login("bob", "builder");
            // Precondition: alice must be due for renewal before the job runs, or the later check
            // would prove nothing.
            assertTrue(daysLeft(0) < 90);
            runJob();
            // Over 300 days is far past the 90-day limit, so only a renewed certificate passes.
            assertTrue(daysLeft(0) > 300);
            // The single get_objects request naming bob is the one from his own login, so the job
            // asked nothing for him.
            assertEquals(1, server.requests.stream().filter(r -> r.contains("get_objects") && r.contains("\"bob\"")).count());
        }
    }

    @Test
    public void aProfileWithTwoExpiringCertificatesDoesNotStopTheRenewalOfTheNextOne() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            RemoteProfile alice = login("alice", "wonderland");
            // The test depends on alice holding two expiring certificates, so their count is
            // checked first.
            assertEquals(2, alice.getCertificates().size());
            // bob's profile as stored long ago: its certificate ends within 90 days
            RemoteProfile bob = new RemoteProfile("loc:bob", "builder");
            // Giving bob alice's expiring certificate makes his stored profile due for renewal,
            // although his account on the server is not.
            bob.getCertificates().add(alice.getCertificates().get(0));
            PrefUtils.saveProfile(bob);
            runJob();
            assertTrue(daysLeft(0) > 300);
            // Bob's stored certificate is now the server's signing certificate for him, so the job
            // went on to bob after renewing alice's two certificates.
            assertEquals(server.account("bob").sign, PrefUtils.loadProfiles().get(1).getCertificates().get(0).getX509Certificate());
        }
    }
}
