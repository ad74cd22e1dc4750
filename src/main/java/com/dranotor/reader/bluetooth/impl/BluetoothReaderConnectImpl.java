/*
 * Keeps a Bluetooth LE link to a card reader and carries its byte traffic. Connecting runs through
 * a chain of GATT callbacks: service discovery, then enabling notifications one characteristic at
 * a time, then a handshake on its own thread. The handshake writes the config characteristic
 * twice, starts a write thread, asks for a larger MTU and reports code 0 to the callback. After
 * that, transmit hands each buffer to the write thread and blocks on transmitLock until incoming
 * notifications complete a response, a disconnect occurs or the wait times out. Card-level calls
 * pass to the message manager, which sends its frames back through transmit.
 */
package com.dranotor.reader.bluetooth.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dranotor.ReaderException;
import com.dranotor.reader2.bluetooth.BluetoothGattAttributes;
import com.dranotor.reader.bluetooth.BluetoothReaderConnection;
import com.dranotor.reader2.bluetooth.BluetoothReaderConnectionCallback;
import com.dranotor.reader2.bluetooth.BluetoothReaderMessageManager;
import com.dranotor.reader.bluetooth.io.BluetoothWriteHandler;
import com.dranotor.reader.bluetooth.io.BluetoothWriteThread;
import com.dranotor.reader2.bluetooth.io.Transmitter;
import com.dranotor.reader2.util.Hex;
import com.dranotor.reader2.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothReaderConnectImpl extends BluetoothGattCallback implements BluetoothReaderConnection, Transmitter {
	
	/**
	 * Read once at class load. Only API level 21 and above makes the handshake request a larger
	 * MTU.
	 */
	private final static int currentapiVersion = Build.VERSION.SDK_INT;

	private static final String TAG = BluetoothReaderConnectImpl.class.getName();

	/**
	 * The handshake waits on this lock twice: a fixed pause while config bytes arrive, and the MTU
	 * wait. onMtuChanged is the only code that notifies it.
	 */
	private final Object initializeLock = new Object();
	
	private final Object writeConfigLock = new Object();
	
	private final Object transmitLock = new Object();
	
	/**
	 * Holds the newState from the last connection callback. It is written on the GATT callback
	 * thread and read by caller threads, hence volatile.
	 */
	private volatile int connState = BluetoothGatt.STATE_DISCONNECTED;

	/**
	 * While false, notifications fill config. Once the handshake succeeds, notifications go to the
	 * message manager instead.
	 */
	private volatile boolean initialize = false;
	
	private BluetoothDevice device;

	private BluetoothGatt gatt;
	/**
	 * Byte 0 is set to a fixed value by the handshake. Bytes 1 to 6 take the second byte of
	 * notifications from NOTIFY1 to NOTIFY6, and the whole array is then written back to the
	 * config characteristic.
	 */
	private volatile byte[] config = new byte[7];
	private BluetoothGattCharacteristic configCharacteristic;
	/**
	 * Holds the single WRITE characteristic once services are discovered. The handshake and
	 * transmit both refuse to proceed while it is empty.
	 */
	private List<BluetoothGattCharacteristic> writeCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Used as a queue. Entries are removed from the front as each notification is enabled, and an
	 * empty list means the handshake may start.
	 */
	private List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	private BluetoothReaderConnectionCallback callback;
	private BluetoothReaderMessageManager messageManager;
	/**
	 * These flags are cleared before a request and set by the matching callback. The waiting
	 * thread checks them again after its wait, so a timeout shows up as false.
	 */
	private volatile boolean writeConfigResult = false;
	private volatile boolean requestMtuResult = false;
	private volatile boolean transmitResult = false;
	/**
	 * The write thread's handler. It is set at the end of the handshake and cleared on disconnect,
	 * so writes before or after that window have no target.
	 */
	private Handler handler;
	/**
	 * Milliseconds for the config-write waits and the transmit wait. Each TransmitAPDU or Transmit
	 * call overwrites it with the caller's TimeOut.
	 */
	private int timeout = 3000;

	/**
	 * Set by close. Once set, reConnect always throws.
	 */
	private boolean isClose;

	public BluetoothReaderConnectImpl(Context context, BluetoothDevice device, boolean autoConnect,
			BluetoothReaderConnectionCallback callback) throws ReaderException {

		this.device = device;
		this.callback = callback;

		// connectGatt returns at once. The connection result arrives later through
		// onConnectionStateChange and is reported through callback.onConnect.
		this.gatt = device.connectGatt(context, autoConnect, this);
		messageManager = new BluetoothReaderMessageManager();
		messageManager.setTransmitter(this);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		LogUtil.d(TAG, "onConnectionStateChange() - status: " + status + " newState: " + newState);
		connState = newState;
		switch (newState) {
		case BluetoothGatt.STATE_CONNECTED:
			// The connect sequence continues in onServicesDiscovered.
			gatt.discoverServices();
			break;
		case BluetoothGatt.STATE_DISCONNECTED:
			// QUIT is sent to the write thread's handler, and the reference is dropped so later
			// writes go nowhere.
			if(handler != null){
				handler.obtainMessage(BluetoothWriteHandler.QUIT).sendToTarget();
				handler = null;
			}
			// A disconnect with a failing status means the connection attempt failed, so it is
			// reported as onConnect with that status. A clean disconnect goes to onDisconnect.
			if(status != BluetoothGatt.GATT_SUCCESS){
				callback.onConnect(device, status);
			}else{
				callback.onDisconnect(device);
			}
			// A transmit blocked on transmitLock is woken with transmitResult false, so it returns
			// 2 at once instead of waiting out the timeout.
			transmitResult = false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (transmitLock) {
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notifying()");
				transmitLock.notify();
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notified()");
			}
			// Releases the GATT client and marks the connection closed, so each disconnect ends
			// this object's use; reConnect will then throw.
			close();
			break;
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		LogUtil.d(TAG, "onCharacteristicChanged() - " + characteristic.getUuid() + " " + initialize);
		LogUtil.d(TAG, Hex.encodeToString(characteristic.getValue()));
		// After the handshake, each notification goes to onReceive. A result of zero or less is
		// taken as a finished response and wakes transmit with success. A positive result leaves
		// transmit waiting for more packets.
		if (initialize) {
			if (messageManager != null) {
				try {
					byte[] buffer = characteristic.getValue();
					int r = messageManager.onReceive(buffer);
					if (r <= 0) {
						transmitResult = true;
						synchronized (transmitLock) {
							LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notifying() " + r);
							transmitLock.notify();
							LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notified()");
						}
					}
				} catch (IOException e) {
					// The exception is only printed, so the waiting transmit runs out its timeout
					// and returns 2.
					e.printStackTrace();
				}
			}
		} else {
			// Before the handshake completes, the second byte of each notify value is copied into
			// that characteristic's config slot. For example, a NOTIFY3 value {0x01, 0x05} sets
			// config[3] to 0x05.
			byte[] buffer = characteristic.getValue();
			if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY1_UUID)) {
				config[1] = buffer[1];
			} else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY2_UUID)) {
				config[2] = buffer[1];
			} else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY3_UUID)) {
				config[3] = buffer[1];
			} else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY4_UUID)) {
				config[4] = buffer[1];
			} else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY5_UUID)) {
				config[5] = buffer[1];
			} else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY6_UUID)) {
				config[6] = buffer[1];
			}
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		LogUtil.d(TAG, "onCharacteristicRead() - " + characteristic.getUuid() + " status: " + status);
		LogUtil.d(TAG, Hex.encodeToString(characteristic.getValue()));
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		LogUtil.d(TAG, "onCharacteristicWrite() - " + characteristic.getUuid() + " status: " + status);
		LogUtil.d(TAG, Hex.encodeToString(characteristic.getValue()));
		// Config writes signal the handshake through writeConfigLock. Writes to any other
		// characteristic go back to the write thread as a NOTIFY message, with the UUID string and
		// the GATT status in arg1.
		if (characteristic.getUuid().equals(BluetoothGattAttributes.ConfigCharacteristic_UUID)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				writeConfigResult = true;
			} else {
				writeConfigResult = false;
			}
			synchronized (writeConfigLock) {
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.notifying()");
				writeConfigLock.notify();
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.notified()");
			}
		} else {
			if (handler != null) {
				Message msg = Message.obtain(handler, BluetoothWriteHandler.NOTIFY, 
						characteristic.getUuid().toString());
				msg.arg1 = status;
				msg.sendToTarget();
			}
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
		LogUtil.d(TAG, "onDescriptorRead() - " + descriptor.getCharacteristic().getUuid() + " | " + descriptor.getUuid() + " status: " + status);
		LogUtil.d(TAG, Hex.encodeToString(descriptor.getValue()));
	}

	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		LogUtil.d(TAG, "onMtuChanged() - mtu: " + mtu + " status: " + status);
		// Any MTU result wakes the handshake wait. Only a success sends a CONFIG message to the
		// write thread.
		requestMtuResult = status == BluetoothGatt.GATT_SUCCESS;
		if ( requestMtuResult && handler != null) {
			Message msg = Message.obtain(handler, BluetoothWriteHandler.CONFIG);
			// usable payload: MTU minus the 3-byte ATT header
			msg.arg1 = mtu - 3;
			msg.sendToTarget();
		}
		synchronized (initializeLock) {
			LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.notifying()");
			initializeLock.notify();
			LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.notified()");
		}
	}

	@Override
	public void onDescriptorWrite(final BluetoothGatt gatt,
			final BluetoothGattDescriptor descriptor, int status) {
		
		LogUtil.d(TAG, "onDescriptorWrite() - " + descriptor.getUuid() + " status: " + status);
		
		// Only client-configuration descriptor writes drive the connect chain. Other descriptors
		// are only logged.
		if (descriptor.getUuid().equals(BluetoothGattAttributes.Config_UUID)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Each successful enable starts the next one, because only one descriptor write
				// may be pending at a time.
				if (notifyCharacteristics.size() > 0) {
					BluetoothGattCharacteristic notifyCharacteristic = 
							notifyCharacteristics.remove(0);
					if (!gatt.setCharacteristicNotification(notifyCharacteristic,
							true)) {
						gatt.disconnect();
						callback.onConnect(device, 3);
					}
					BluetoothGattDescriptor notifyDescriptor = notifyCharacteristic.getDescriptor(BluetoothGattAttributes.Config_UUID);
					notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (!gatt.writeDescriptor(notifyDescriptor)) {
						gatt.disconnect();
						callback.onConnect(device, 4);
					}
				} else {
					// startHandshake blocks in wait() until other GATT callbacks notify its locks,
					// so it runs on a new thread rather than on the callback thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								startHandshake();
							} catch (ReaderException e) {
								e.printStackTrace();
								BluetoothReaderConnectImpl.this.gatt.disconnect();
								// Any handshake failure disconnects and reports code 5.
								callback.onConnect(device, 5);
							}
						}
					}).start();
				}
			} else {
				// A failed notification enable disconnects and reports code 6.
				gatt.disconnect();
				callback.onConnect(device, 6);
			}
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		LogUtil.d(TAG, "onServicesDiscovered() - status: " + status);
		// A failed discovery disconnects and passes the GATT status on as the connect result.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			gatt.disconnect();
			callback.onConnect(device, status);
			return;
		}
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Collects every notify characteristic, the write characteristic and the config
			// characteristic from the reader's service.
			BluetoothGattService service = gatt.getService(BluetoothGattAttributes.Service_UUID);
			for (UUID uuid : BluetoothGattAttributes.NotifyCharacteristics_UUID) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
				notifyCharacteristics.add(characteristic);
			}
			writeCharacteristics.add(service.getCharacteristic(BluetoothGattAttributes.WRITE_UUID));
			configCharacteristic = service.getCharacteristic(BluetoothGattAttributes.ConfigCharacteristic_UUID);
			// Only the first notification is enabled here. onDescriptorWrite enables the rest and
			// then starts the handshake.
			if (notifyCharacteristics.size() > 0) {
				BluetoothGattCharacteristic notifyCharacteristic = 
						notifyCharacteristics.remove(0);
				if (!gatt.setCharacteristicNotification(notifyCharacteristic,
						true)) {
					gatt.disconnect();
					callback.onConnect(device, 1);
				}
				BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(BluetoothGattAttributes.Config_UUID);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!gatt.writeDescriptor(descriptor)) {
					gatt.disconnect();
					callback.onConnect(device, 2);
					return;
				}
			} else {
				return;
			}
			
		}
	}

	private void startHandshake() throws ReaderException{
		LogUtil.d(TAG, "startHandshake()");

		// Cleared so that notifications arriving during the handshake fill config instead of
		// reaching the message manager.
		initialize = false;

		Arrays.fill(config, (byte) 0x00);
	
		config[0] = (byte) 0xCF;
		
		if (configCharacteristic == null) {
			throw new ReaderException("Invalid connection");
		}
		if (connState != BluetoothProfile.STATE_CONNECTED) {
			throw new ReaderException("Invalid connection");
		}
		writeConfigResult = false;
		// The first config write sends {0xCA, 0xFF}. onCharacteristicWrite sets writeConfigResult
		// and notifies writeConfigLock.
		configCharacteristic.setValue(new byte[]{(byte) 0xCA, (byte) 0xFF});
		if (!gatt.writeCharacteristic(configCharacteristic)) {
			throw new ReaderException("Write characteristic failed");
		}
		// The write callback may already have run by this point, so the wait happens only if the
		// flag is still false.
		if (writeConfigResult) {
			LogUtil.w(TAG, "writeCharacteristic() - OK");
		} else {
			synchronized (writeConfigLock) {
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waiting()");
				try {
					writeConfigLock.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waited()");
			}
			if (!writeConfigResult) {
				throw new ReaderException("Write characteristic timeout");
			}
		}

		// give the notify characteristics time to fill in the config bytes
		synchronized (initializeLock) {
			LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waiting()");
			try {
				initializeLock.wait(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waited()");
		}

		LogUtil.d(TAG, Hex.encodeToString(config));
		
		// The second config write sends the 7 collected bytes back to the reader.
		writeConfigResult = false;
		configCharacteristic.setValue(config);
		if (!gatt.writeCharacteristic(configCharacteristic)) {
			throw new ReaderException("Write characteristic failed");
		}
		if (writeConfigResult) {
			LogUtil.w(TAG, "writeCharacteristic() - OK");
		} else {
			synchronized (writeConfigLock) {
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waiting()");
				try {
					writeConfigLock.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waited()");
			}
			if (!writeConfigResult) {
				throw new ReaderException("Write characteristic timeout");
			}
		}

		// The write thread must exist before the MTU request, because onMtuChanged sends its
		// CONFIG message to this handler.
		if (writeCharacteristics.size() > 0) {
			BluetoothWriteThread writeThread = new BluetoothWriteThread(gatt, writeCharacteristics);
			writeThread.start();
			handler = writeThread.getHandler();
		} else {
			throw new ReaderException("Write characteristic none");
		}

		// Asks for a 360-byte MTU on API 21 and above. Lower levels skip this step and keep the
		// default MTU.
		if(currentapiVersion >= 21){
			gatt.requestMtu(360);
			if(requestMtuResult){
				LogUtil.w(TAG, "requestMtu() - OK");
			} else {
				synchronized (initializeLock) {
					LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waiting()");
					try {
						initializeLock.wait(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waited()");
				}
				if(!requestMtuResult){
					throw new ReaderException("requestMtu failed");
				}
			}
		}
		// initialize is set before reporting success, so the first response notification already
		// reaches the message manager.
		initialize = true;
		callback.onConnect(device, 0);
	}

	@Override
	public com.dranotor.Message readMessage() throws ReaderException {
		// Only checks that the connection is usable. Any call that gets past the checks returns
		// null.
		if (configCharacteristic == null) {
			throw new ReaderException("Invalid connection");
		}
		if (connState != BluetoothProfile.STATE_CONNECTED) {
			throw new ReaderException("Invalid connection");
		}
		return null;
	}

	@Override
	public void writeMessage(com.dranotor.Message message) throws ReaderException {
	}

	@Override
	public void reConnect() throws ReaderException {
		LogUtil.d(TAG, "reConnect() - " + connState);
		// close runs on every disconnect, so this fails after any disconnect. Only gatt.connect
		// returning false gives the second exception.
		if (isClose) {
			throw new ReaderException("Connection is close");
		}
		if (!gatt.connect()) {
			throw new ReaderException("ReConnect Exception");
		}
	}

	@Override
	public int getConnectionState() {
		LogUtil.d(TAG, "getConnectionState() - " + connState);
		return connState;
	}

	@Override
	public int Disconnect() {
		LogUtil.d(TAG, "disconnect()");

		// The message manager is told first, then the GATT disconnect is requested. The final
		// cleanup happens in onConnectionStateChange. The return value is always 0.
		messageManager.Disconnect();
		if(gatt != null){
			gatt.disconnect();
		}
		return 0;
	}
	
	@Override
	public boolean isClose() {
		return isClose;
	}

	@Override
	public void close() {
		LogUtil.d(TAG, "close()");
		if(gatt != null){
			// Releases the GATT client.
			gatt.close();
		}

		isClose = true;
	}

	@Override
	public BluetoothDevice getDevice() {
		return device;
	}

	private boolean writeCharacteristic(byte[] buffer){
		LogUtil.d(TAG, "writeCharacteristic() - data: " + Hex.encodeToString(buffer));
		
		// A WRITE message hands the buffer to the write thread. The return value is always true,
		// and delivery is confirmed only through transmitLock.
		Message msg = Message.obtain(handler, BluetoothWriteHandler.WRITE, buffer);
		msg.sendToTarget();
		
		return true;
	}

	@Override
	public int transmit(byte[] buffer) throws IOException {
		LogUtil.d(TAG, "transmit() - buffer: " + Hex.encodeToString(buffer));
		
		// Returns 1 when there is no write characteristic or no connection, 0 when a complete
		// response arrived, and 2 on timeout or disconnect.
		if (writeCharacteristics.size() <= 0 || connState != BluetoothProfile.STATE_CONNECTED) {
			return 1;
		}
		
		// Cleared before sending, so a true left over from an earlier response cannot count as
		// this one's reply.
		transmitResult = false;
		writeCharacteristic(buffer);
		synchronized (transmitLock) {
			LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.waiting() - timeout: " + timeout);
			try {
				transmitLock.wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.waited() - transmitResult: " + transmitResult);
		}
		if (transmitResult) {
			return 0;
		}
		return 2;
	}

	@Override
	public int transmit(byte[] buffer, int offset, int length) throws IOException {
		LogUtil.d(TAG, "transmit() - buffer: " + Hex.encodeToString(buffer) 
				+ " offset: " + offset + " length: " + length);
		// Sends a copy of the given slice. For example, offset 2 and length 3 send buffer[2] to
		// buffer[4].
		return transmit(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	@Override
	public int TransmitAPDU(byte[] Request, int RequestLen, byte[] Response, int[] ResponseLen, int TimeOut) {
		// The caller's TimeOut also becomes the transmit wait for each frame the message manager
		// sends during this call.
		timeout = TimeOut;
		return messageManager.TransmitAPDU(Request, RequestLen, Response, ResponseLen, TimeOut);
	}

	@Override
	public int Transmit(byte[] Request, int RequestLen, byte[] Response, int[] ResponseLen, int TimeOut) {
		// Same as TransmitAPDU: the caller's TimeOut becomes the per-frame transmit wait.
		timeout = TimeOut;
		return messageManager.Transmit(Request, RequestLen, Response, ResponseLen, TimeOut);
	}

	@Override
	public int PowerOff() {
		// Card and parameter operations go to the message manager, which reaches the reader
		// through transmit.
		return messageManager.PowerOff();

	}

	@Override
	public int PowerON(byte[] ATR, int[] ATRLen) {
		return messageManager.PowerON(ATR, ATRLen);
	}

	@Override
	public int GetParameter(int Tag, int[] Value) {
		return messageManager.GetParameter(Tag, Value);
	}

	@Override
	public int SetParameter(int Tag, int Value) {
		return messageManager.SetParameter(Tag, Value);
	}

	@Override
	public int DeviceAuth(byte[] key) {
		return messageManager.DeviceAuth(key);
	}
}
