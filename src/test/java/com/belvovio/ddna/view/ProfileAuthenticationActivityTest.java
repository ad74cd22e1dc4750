package com.belvovio.ddna.view;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DDNAKeyProfile;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileAuthenticationActivityTest {

    /** First access by a key: the discovered key's tap starts its pairing, and a paired key leads home. */
    @Test
    public void firstAccessWithAKeyGoesThroughTheKeyListToPairingAndThenHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<ProfileAuthenticationActivity> access = Robolectric.buildActivity(ProfileAuthenticationActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        access.get().findViewById(R.id.keyButton).performClick();
        Intent toList = shadowOf(access.get()).getNextStartedActivity();
        assertEquals(ProfileTypeSelection.class.getName(), toList.getComponent().getClassName());

        ProfileTypeSelection list = Robolectric.buildActivity(ProfileTypeSelection.class, toList).setup().get();
        Constructor<BluetoothScanner.BluetoothDeviceInfo> found = BluetoothScanner.BluetoothDeviceInfo.class.getDeclaredConstructor(
                BluetoothScanner.class, String.class, int.class, String.class, Boolean.class, List.class);
        found.setAccessible(true);
        list.onDeviceDiscovered(true, found.newInstance(new BluetoothScanner(), "DigitalDNA-7", -50, "00:11:22:33:44:55", true, null));
        ShadowLooper.idleMainLooper();
        ((RecyclerView) list.findViewById(R.id.devicesList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toPairing = shadowOf(list).getNextStartedActivity();
        assertEquals(DDNAKeyPairingActivity.class.getName(), toPairing.getComponent().getClassName());
        DeviceProfile key = (DeviceProfile) toPairing.getSerializableExtra("DigitalDNA-");
        assertTrue(key instanceof DDNAKeyProfile);
        assertEquals("00:11:22:33:44:55", key.getAddress());

        // What the pairing leaves behind: the key as the current profile.
        key.setCurrent(true);
        PrefUtils.saveProfile(key);
        access.pause().resume();
        assertEquals(HomeActivity.class.getName(), shadowOf(access.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** First access with a stand-in account: its certificates come from the signing server, and it leads home. */
    @Test
    public void signingInWithAnAccountStoresItsCertificatesAndLeadsHome() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            ProfileAuthenticationActivity access = Robolectric.buildActivity(ProfileAuthenticationActivity.class).setup().get();
            ((EditText) access.findViewById(R.id.username)).setText("loc:bob");
            ((EditText) access.findViewById(R.id.password)).setText("builder");
            access.findViewById(R.id.loginButton).performClick();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++, Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(access).getNextStartedActivity();
            }
            assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(server.account("bob").sign, PrefUtils.getCurrentProfile().getSignCertificate().getX509Certificate());
        }
    }
}
