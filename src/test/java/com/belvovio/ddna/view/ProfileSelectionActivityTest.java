package com.belvovio.ddna.view;

import android.content.Intent;
import android.view.View;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.standin.StandInServer;
import com.belvovio.ddna.view.resetpin.ResetPinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSelectionActivityTest {

    @Test
    public void anAccountWithWebUnlockLeadsToThePinResetAndOneWithoutIsTold() throws Exception {
        RemoteProfile bob = new RemoteProfile("loc:bob", "builder");
        PrefUtils.saveProfile(new RemoteProfile("loc:alice", "wonderland"));
        PrefUtils.saveProfile(bob);
        ProfileSelectionActivity activity = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        View reset = activity.findViewById(R.id.resetPinButton);
        assertEquals(View.VISIBLE, reset.getVisibility());

        try (StandInServer server = StandInServer.start()) {
            reset.performClick();
            Intent next = awaitNextActivity(activity);
            assertEquals(ResetPinActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("loc:alice", ((RemoteProfile) next.getSerializableExtra("SELECTED_PROFILE")).getName());

            bob.setCurrent(true);
            PrefUtils.saveProfile(bob);
            reset.performClick();
            assertEquals(ShowMessageActivity.class.getName(), awaitNextActivity(activity).getComponent().getClassName());
        }
    }

    private static Intent awaitNextActivity(ProfileSelectionActivity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen opened");
    }
}
