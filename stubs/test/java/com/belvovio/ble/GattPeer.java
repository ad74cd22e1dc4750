// Stands in for the device end of a Bluetooth LE connection under Robolectric, the base of the simulated key
// (SimulatedKey) and readers (SimulatedACSReader): a device of a given name and address whose GATT connections reach
// this peer, which serves the device's services and answers what the app writes, and the key's end of BTReaderNG's
// secure channel (authentication, msg_t messages under the session key).
package com.belvovio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/** A simulated Bluetooth LE device: GATT connections to it reach this peer. */
public abstract class GattPeer extends BluetoothGattCallback {
    private BluetoothGattCallback host;
    private final ByteArrayOutputStream ccid = new ByteArrayOutputStream(), plain = new ByteArrayOutputStream();
    private byte[] sessionKey, pairedKey;
    private final nonce_t fromHost = new nonce_t(), toHost = new nonce_t();
    private static final Set<BluetoothDevice> reached = new CopyOnWriteArraySet<>();
    private static BluetoothAdapter reachedBy;

    /** Bonds a device of that name serving services (Bluetooth LE on); returns it. */
    public BluetoothDevice bond(String address, String name, BluetoothGattService... services) {
        BluetoothDevice device = reach(address, name, services);
        bonded(device);
        return device;
    }

    /** Marks the device bonded, as Android does once pairing is done. */
    protected static void bonded(BluetoothDevice device) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** A device of that name serving services that the phone can reach (Bluetooth LE on), not bonded; returns it. */
    public BluetoothDevice reach(String address, String name, BluetoothGattService... services) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            host = shadowGatt.getGattCallback();
            sessionKey = pairedKey = null;  // a new connection starts unpaired
            ccid.reset();
            plain.reset();
            for (BluetoothGattService s : services) {
                shadowGatt.addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) shadowGatt.allowCharacteristicNotification(c);
            }
            shadowGatt.setGattCallback(this);
            shadowGatt.notifyConnection(address);
        });
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        if (adapter != reachedBy) {
            reached.clear();
            reachedBy = adapter;
        }
        reached.add(device);
        // The adapter's bonded devices are those reached whose bond state is bonded (by bond() or the phone's
        // createBond), as Android keeps them.
        shadowAdapter.setBondedDevices(new AbstractSet<BluetoothDevice>() {
            @Override
            public Iterator<BluetoothDevice> iterator() {
                return reached.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).iterator();
            }

            @Override
            public int size() {
                return (int) reached.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).count();
            }
        });
        return device;
    }

    /** A characteristic: notifying (with its client configuration descriptor), or else readable and writable. */
    public static BluetoothGattCharacteristic characteristic(UUID id, boolean notify) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 17);
        if (notify) c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 16));
        return c;
    }

    /**
     * The key's end of BTReaderNG's channel: joins what the host wrote to c into one CCID command,
     * once paired from the decrypted msg_t pieces (null while incomplete or not authentic).
     */
    protected byte[] command(BluetoothGattCharacteristic c) {
        ccid.write(c.getValue(), 0, c.getValue().length);
        byte[] b = ccid.toByteArray();
        if (sessionKey == null ? !BTReaderNG.whole(b) : b.length < 1 + (b[0] & 0xFF) + 4) return null;
        ccid.reset();
        if (sessionKey == null) return b;
        if ((b = new msg_t().decrypt(fromHost, sessionKey, b)) == null) return null;
        plain.write(b, 0, b.length);
        if (!BTReaderNG.whole(b = plain.toByteArray())) return null;
        plain.reset();
        return b;
    }

    /** Whether this connection is authenticated: commands then travel under the session key. */
    protected boolean secured() {
        return sessionKey != null;
    }

    /** Accepts the authentication data (API key, host nonce); returns the answer's data: pairing ID 1 and the key nonce. */
    protected byte[] pair(byte[] auth) throws Exception {
        fromHost.nonce = Arrays.copyOfRange(auth, auth.length - 8, auth.length);
        fromHost.counter1 = fromHost.counter2 = 0;
        new Random().nextBytes(toHost.nonce);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Arrays.copyOf(auth, auth.length - 8), "HmacSHA256"));
        mac.update(fromHost.nonce);
        pairedKey = Arrays.copyOf(mac.doFinal(toHost.nonce), 16);
        return ByteBuffer.allocate(9).put((byte) 1).put(toHost.nonce).array();
    }

    /** Sends a CCID answer through c: in clear until paired (the pairing answer included), then as msg_t messages of up to 255 bytes. */
    protected void reply(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] answer) {
        if (sessionKey != null) {
            toHost.counter1 = fromHost.counter2;
            toHost.counter2 = 0;
            for (int s = 0, n; s < answer.length; s += n) {
                n = Math.min(255, answer.length - s);
                byte[] e = new msg_t().encrypt(toHost, new nonce_t(), sessionKey, Arrays.copyOfRange(answer, s, s + n));
                send(gatt, c, ByteBuffer.allocate(1 + e.length).put((byte) n).put(e).array());
            }
        } else send(gatt, c, answer);
        sessionKey = sessionKey == null ? pairedKey : sessionKey;
    }

    /** Answers what the host wrote to c. */
    protected abstract void received(BluetoothGatt gatt, BluetoothGattCharacteristic c) throws Exception;

    /** Notifies the host of value through c, 20 bytes at a time. */
    protected void send(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        for (int o = 0; o < value.length; o += 20) {
            c.setValue(Arrays.copyOfRange(value, o, Math.min(value.length, o + 20)));
            host.onCharacteristicChanged(gatt, c);
        }
    }

    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { host.onConnectionStateChange(g, status, state); }
    @Override public void onServicesDiscovered(BluetoothGatt g, int status) { host.onServicesDiscovered(g, status); }
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { host.onCharacteristicRead(g, c, status); }
    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { host.onDescriptorWrite(g, d, status); }

    /**
     * The device's answer runs inside this call, so the notifications that received sends reach
     * the host's onCharacteristicChanged right after its onCharacteristicWrite, on the same
     * thread. Android delivers each GATT callback separately, from a binder thread.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        host.onCharacteristicWrite(g, c, status);
        try {
            received(g, c);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
