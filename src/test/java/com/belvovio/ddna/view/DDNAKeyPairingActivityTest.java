/*
 * Follows a key pairing end to end. The key list started from an existing account, the pairing
 * screen, then the PIN prompt. A SimulatedKey advertises over the shadowed Bluetooth stack, and
 * Robolectric activities are built from the intents each screen starts. Results are fed back by
 * hand. Work posted to the main looper only runs when the test idles it, so each step is followed
 * by an idle. After bonding, the refusal must leave the stored profiles as they were before.
 */
package com.belvovio.ddna.view;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ble.SimulatedKey;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.auth.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DDNAKeyPairingActivityTest {

    /**
     * Signed in with two accounts, the second current: the key picked in the list of keys (Identity, "Add a key") in
     * pairing mode, the list destroyed once the pairing screen is up (as Android does), its PIN given: the key is
     * bonded, then reading its certificates reaches the middleware, whose date restriction refuses it without a
     * licence. The user is told, no key profile or configuration is kept, and the second account is current again.
     */
    @Test
    public void aKeyPickedAndItsPinGivenIsBondedThenTheMiddlewareRefusesWithoutALicence() throws Exception {
        // Location permissions are granted up front, as Bluetooth scanning needs them, so the list
        // screen scans instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // A name, a hardware address and a third number passed to SimulatedKey.
        SimulatedKey key = new SimulatedKey("DigitalDNA Key 0003", "00:11:22:33:44:03", 3);
        // Called before the list screen starts, so that the screen's scan is in place when the key
        // advertises.
        SimulatedKey.bindPhoneScanner();
        RemoteProfile current = new RemoteProfile("loc:alice", "wonderland");
        current.setCurrent(true);
        PrefUtils.saveProfile(new RemoteProfile("loc:bob", "builder"));
        // alice is saved last and marked current. bob stays a second, non-current account.
        PrefUtils.saveProfile(current);
        ActivityController<ProfileTypeSelection> list = Robolectric.buildActivity(ProfileTypeSelection.class).setup();
        Activity keys = list.get();
        key.advertise();
        // Discovery results are posted to the main thread. Without this idle the list is still
        // empty and row 0 has no view holder.
        ShadowLooper.idleMainLooper();
        ((RecyclerView) keys.findViewById(R.id.devicesList)).findViewHolderForAdapterPosition(0).itemView.performClick();

        // The pairing screen is built from the very intent the list started, so the chosen key
        // profile travels in its extras.
        Activity pairing = Robolectric.buildActivity(DDNAKeyPairingActivity.class, shadowOf(keys).getNextStartedActivity()).setup().get();
        assertTrue(keys.isFinishing());
        // The list is torn down before pairing proceeds, so the pairing must not rely on it
        // staying alive.
        list.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        key.advertise();  // its advertisement with the pairing bit
        ShadowLooper.idleMainLooper();
        // The pairing screen asks for the PIN through AuthActivity, for a result.
        ShadowActivity.IntentForResult pin = shadowOf(pairing).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), pin.intent.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(AuthActivity.class, pin.intent).setup().get();
        ((EditText) prompt.findViewById(R.id.pinEditText)).setText("1234");
        prompt.findViewById(R.id.confirmButton).performClick();
        // The prompt's own result code and intent are handed back, as Android would deliver them.
        shadowOf(pairing).receiveResult(pin.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());

        // Pairing and the certificate read finish off the main thread. If the screen never
        // finishes, await returns after its limit and the assertions below fail.
        await(pairing::isFinishing);
        assertEquals(BluetoothDevice.BOND_BONDED, key.device.getBondState());
        // The error is shown through an activity started for a result, with ERROR and MESSAGE
        // extras.
        Intent message = shadowOf(pairing).getNextStartedActivityForResult().intent;
        assertTrue(message.getBooleanExtra("ERROR", false));
        // The message text is the assertion message, so a failure prints what the user was
        // actually told.
        assertTrue(message.getStringExtra("MESSAGE"), message.getStringExtra("MESSAGE").contains("licence"));
        assertNull(PrefUtils.getDDNAKeyProfile());
        assertTrue(PrefUtils.getCurrentProfile().isCurrent());
        assertEquals("loc:alice", PrefUtils.getCurrentProfile().getName());
        // No key profile, no device, and alice is current again: the refusal rolled back
        // everything the pairing had set.
        assertFalse(PreferencesManager.hasDevice());
    }

    /** Idles the main thread until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Stops as soon as the condition holds. Each round sleeps 20 ms so the background threads
        // can progress, then idles the main looper to run what they posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
