/*
 * Scans for Bluetooth LE devices in a repeating cycle of a long scan and a short pause, driven by
 * a Timer that scanLeDevice reschedules on every call. Each accepted advertisement updates the
 * device list, the stored key's signal and availability and an occasional last-known location,
 * then notifies observers. Devices missing from the next cycle are reported as removed. When the
 * find-me option and a key profile are set, the key's advertisements are parsed as iBeacons on a
 * background task, and a monitored-region match plays a melody, posts a notification and
 * broadcasts an action. Other components steer the service through local broadcasts handled by the
 * receiver registered in onCreate.
 */
package com.belvovio.ddna.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.MelodyPlayer;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DeviceLocation;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.beacon.IBeacon;
import com.belvovio.ddna.model.beacon.Region;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothScanner extends Service {
	private static final String NOTIFICATION_CHANNEL_ID = "beacon_notification_channel";
	/**
	 * Set by the scan callback whenever the device named in preferences is seen; because it is
	 * static, it can be read without binding the service.
	 */
	private static BluetoothDevice bondedDevice;

	/**
	 * Static and shared by every instance; stopPlayer stops it and nulls it before a new melody
	 * starts, so only one plays at a time.
	 */
	private static MelodyPlayer player;

// Pause between scans and scan duration, in milliseconds.
	private static final Integer SCAN_PERIOD = 100;
	private static final Integer SCAN_DURATION = 10000;
	/**
	 * Static list notified from the scan callback and from scanLeDevice; add and remove do no
	 * duplicate check, so adding an observer twice delivers every event twice.
	 */
	private static List<BluetoothScannerObserver> observers = new ArrayList<>();


	// scanner prefixes filters
	private static ArrayList<String> devicePrefixes = new ArrayList<>();
	/**
	 * Guards startService and stopService so repeated onStartCommand calls start the scan cycle
	 * only once.
	 */
	private static boolean bRunning = false;

	public static BluetoothDevice getBondedDevice() {
		return bondedDevice;
	}

	/**
	 * Handles one scan result off the main thread and runs for each advertisement from the stored
	 * key while find-me is on. An alert fires only when a match adds a region not already in
	 * detectedRegions, so repeats of the same beacon stay silent until startScan, notifyPhoneFound
	 * or updateMonitoredRegions clears that set. Example: the first packet matching region R
	 * alerts and records R; later packets matching R pass containsAll and do nothing.
	 */
	private class ScanProcessor extends AsyncTask<ScanResult, Void, Void> {

		@Override
		protected Void doInBackground(ScanResult... args) {
				ScanResult result = args[0];
				ScanRecord record = result.getScanRecord();
				if (null == record) {
						return null;
					}
				// Expecting iBeacon
				IBeacon beacon = IBeacon.fromScanData(record.getBytes(), result.getRssi());
				// fromScanData gives null for data that is not an iBeacon, which ends processing
				// for this result.
				if (null != beacon) {
									// Compute eventual regions matching the beacon
									List<Region> matches = matchingRegions(beacon, monitoredRegions);
								 // detectedRegions is also cleared from the broadcast receiver, so
								 // the check and the update both happen under its lock.
								 synchronized (detectedRegions) {
										 if (matches.size() > 0 && !detectedRegions.containsAll(matches)) {// if set changes
														 // Removing before adding keeps each region in the
														 // list once, even when part of the match set was
														 // already present.
														 detectedRegions.removeAll(matches);
														 detectedRegions.addAll(matches);
														 stopPlayer();
														 player = new MelodyPlayer();
														 player.setMelody(PrefUtils.getFindMeMelody());
														 player.play(BluetoothScanner.this,true);
														 
														 NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
														 if (notifyMgr != null) {
															 Profile profile = PrefUtils.getDDNAKeyProfile();
															 
															 String title = getString(R.string.findME);
															 // Falls back to a literal key name when no profile
															 // is stored.
															 String message = String.format(Locale.getDefault(), getString(R.string.findMe_message),profile!=null?profile.getName():"DigitalDNA Key");
															 
															 Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
															 intent.setAction("region_matched_action");
															 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
															 // Tapping the notification brings HomeActivity
															 // forward with the region_matched_action action
															 // instead of stacking a new instance.
															 PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
															 
															 Notification notifyObj = new NotificationCompat.Builder(BluetoothScanner.this)
																	 .setContentTitle(title)
																	 .setContentText(message)
																	 .setSmallIcon(R.drawable.ic_stat_notify)
																	 .setAutoCancel(true)
																	 .setContentIntent(contentIntent)
																	 .setChannelId(NOTIFICATION_CHANNEL_ID)
																	 .build();
															 // Sound and vibration are added after build, on top
															 // of the melody already playing.
															 notifyObj.defaults |= Notification.DEFAULT_SOUND;
															 notifyObj.defaults |= Notification.DEFAULT_VIBRATE;
															 notifyObj.flags |= Notification.FLAG_AUTO_CANCEL;
															 
															 // A channel is required from Android O on;
															 // recreating an existing channel with the same
															 // values has no effect, so this can run on every
															 // alert.
															 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
																 String NOTIFICATION_CHANNEL_NAME = "Notification channel";
																 NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
																 notifyMgr.createNotificationChannel(notificationChannel);
															 }
															 // A fixed ID makes each new alert replace the
															 // previous notification rather than add another.
															 int notifyID = -100;
															 notifyMgr.notify(notifyID, notifyObj);
														 }
														 
														 // The broadcast carries only the action, with no
														 // extras.
														 sendBroadcastMessage("region_matched_action");
											 }
									 }
							 }
				return null;
			 }
		
		/**
		 * Collects every region whose matchesIBeacon accepts the beacon; a null collection gives
		 * an empty list, which the caller treats as no match.
		 */
		private synchronized List<Region> matchingRegions(IBeacon beacon, Collection<Region> regions) {
				List<Region> result = new ArrayList<>();
				if (null != regions) {
									for (Region region : regions) {
									if (region.matchesIBeacon(beacon)) {
										result.add(region);
									}
								}
							 }
				return result;
			}
	}
	
	/**
	 * True when a bonded device's name equals the stored device name; false when no name is stored
	 * or none matches. It uses the default adapter, so it needs no running service.
	 */
	public static boolean isDeviceBounded(Context context) {
		
		boolean res=false;
		String deviceName = PreferencesManager.getDeviceName(context);
		if (deviceName != null) {
			 BluetoothAdapter bta=  BluetoothAdapter.getDefaultAdapter();
    	Set<BluetoothDevice> bds = bta.getBondedDevices();
			for (BluetoothDevice k : bds
			) {
				 if (k.getName().equals(deviceName)) {
						 res=true;
						 break;
					 }
			}
		}
		return res;
	}

	/**
	 * getRemoteDevice builds a device object from the address without scanning.
	 */
	public static BluetoothDevice getDeviceByAddress(String address) {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	/**
	 * Returned from onBind so a bound client in the same process gets this service instance
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothScanner getService() {
			return BluetoothScanner.this;
		}
	}

	/**
	 * Snapshot of one advertisement: name, signal, address, pairing flag and the service UUIDs as
	 * text (empty when the record had none). Equality uses the name only, so entries with the same
	 * name but a different address or RSSI count as one device for list remove and contains.
	 */
	public class BluetoothDeviceInfo {
		private String deviceName;
		private int rssi;
		private String address;
		private Boolean bPairing;

		private boolean disabled;

		private String uuid;

		BluetoothDeviceInfo(String name, int sig, String addr, Boolean pair, List<ParcelUuid> services) {
			deviceName = name;
			rssi = sig;
			address = addr;
			bPairing = pair;
			this.uuid=(services!=null)?services.toString():"";
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj.getClass().equals(BluetoothDeviceInfo.class)) {
				BluetoothDeviceInfo bdi = (BluetoothDeviceInfo) obj;
				return deviceName.equals(bdi.deviceName);
			}
			return false;
		}

		public String getAddress() {
			return address;
		}

		public String getName() {
			return deviceName;
		}

		public int getRssi() {
			return rssi;
		}

		public boolean isPairing() {
			return bPairing;
		}

		public String getUuid() {
			return uuid;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}
	}

	/**
	 * bAdd is true for every accepted advertisement and false when a device from the previous
	 * cycle was not seen again.
	 */
	public interface BluetoothScannerObserver extends Comparable {
		void onDeviceDiscovered(Boolean bAdd, BluetoothDeviceInfo info);
		void onStopDiscover();
		void onStartDiscover();
	}

	/**
	 * Regions already alerted for in the current find-me session; all access is synchronized on
	 * the list itself.
	 */
	private final List<Region> detectedRegions=new ArrayList<>();

	private BluetoothAdapter btAdapter;
	/**
	 * Set when the stored device is seen, and cleared only when a stop finds it missing from the
	 * cycle.
	 */
	private boolean bDeviceAvailable = false;
	private int iSignalStrength = 0;
	private Date lastDiscoveredDate;
  private final IBinder mBinder = new LocalBinder();

	/**
	 * devices collects the current cycle's results; oldDevices is the previous cycle's snapshot,
	 * used to find devices that disappeared.
	 */
	private List<BluetoothDeviceInfo> devices = new ArrayList<>();
	private List<BluetoothDeviceInfo> oldDevices = new ArrayList<>();

	/**
	 * Cancelled and replaced on each scanLeDevice call, because a cancelled Timer cannot schedule
	 * again.
	 */
	private Timer scanTimer = new Timer();
	private boolean bScanning = false;
  private BroadcastReceiver broadcastReceiver;

  /**
   * Created in onCreate and rebuilt by updateMonitoredRegions.
   */
  private List<Region> monitoredRegions;

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    btAdapter = BluetoothAdapter.getDefaultAdapter();
		monitoredRegions=new ArrayList<>();
    
    // Each action maps to one control method; unknown actions are ignored.
    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null) {
          switch (action) {
            case "start_scan_action":
              startScan();
              break;

            case "stop_scan_action":
              stopScan();
              break;

            case "notify_phone_found_action":
              stopPlayer();
              notifyPhoneFound();
              break;

            case "update_regions_action":
              updateMonitoredRegions();
              break;
            case "stop_player_action":
              stopPlayer();
              break;

            case "service_start_foreground":
              // Uses the fixed ID 1001 for the foreground notification, while onStartCommand
              // passes its startId.
              startForeground(1001);
              break;

            case "service_stop_foreground":
              stopForeground(true);
              break;

          }
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("start_scan_action");
    intentFilter.addAction("stop_scan_action");
		intentFilter.addAction("notify_phone_found_action");
    intentFilter.addAction("update_regions_action");
    intentFilter.addAction("stop_player_action");
    intentFilter.addAction("service_start_foreground");
    intentFilter.addAction("service_stop_foreground");
    // From API 33 the receiver must declare its export flag; RECEIVER_NOT_EXPORTED accepts only
    // broadcasts from this app.
    if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(broadcastReceiver, intentFilter);

   }

  private void stopPlayer() {
	  if (null!=player){
		  player.stop();
		  player=null;
		}
	}

	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Called on every start; the bRunning guard turns later calls into no-ops.
    startService();
		// This is the controller package's PreferencesManager, not the imported scardlibrary one
		// that holds the device name.
		if (com.belvovio.ddna.controller.PreferencesManager.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile() != null) {
			startForeground(startId);
			return START_STICKY;// Service will restart if forced to close
		} else {
			return START_NOT_STICKY;// Service will never restart
		}
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (broadcastReceiver != null) {
      unregisterReceiver(broadcastReceiver);
    }
    // The receiver is unregistered first so no broadcast restarts scanning; stopService then ends
    // the cycle with closing set, so no new timer is scheduled.
    stopService();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
		// Ends scanning when the user removes the app's task.
		stopService();
  }

  public void startService() {
	  if (bRunning) return;

    bRunning=true;
    Logger.debug(BluetoothScanner.class.getName(), "startService");
    // Regions are rebuilt before the first scan so beacon matching uses the stored key values.
    updateMonitoredRegions();
    scanLeDevice(true);
  }

  public void stopService() {
	  stopPlayer();
	  if (!bRunning) return;

	  bRunning=false;
    Logger.debug(BluetoothScanner.class.getName(), "stopService");
	  // closing=true stops the scan without reporting lost devices and without scheduling the next
	  // toggle, which ends the timer cycle.
	  scanLeDevice(false,true);
  }

  /**
   * detectedRegions is cleared even while a scan runs, so the next matching beacon alerts again.
   */
  private void startScan() {
	 synchronized (detectedRegions) {
		 detectedRegions.clear();
	 }
	  if (bScanning) return;
    updateMonitoredRegions();
    scanLeDevice(true);
  }

  /**
   * scanLeDevice still schedules its toggle timer here, so a new scan starts after SCAN_PERIOD;
   * only stopService ends the cycle.
   */
  private void stopScan() {
	  if (!bScanning) return;
	  scanLeDevice(false);
	  bScanning = false;
  }

  public boolean isBluetoothEnabled() {
    return btAdapter.isEnabled();
  }

  public boolean isDeviceAvailable() {
    return btAdapter.isEnabled() && bDeviceAvailable;
  }

  public void enableBluetooth() {
    btAdapter.enable();
  }

  public boolean isDiscovering() {
    return bScanning;
  }

  public int getSignalStrength() {
    return iSignalStrength;
  }

  public Date getLastDiscoveredDate() {
    return lastDiscoveredDate;
  }

  /**
   * Returns the live list that the scan callback mutates, not a copy.
   */
  public List<BluetoothDeviceInfo> getDiscoveredDevices() {
    return devices;
  }

  public static void addObserver(BluetoothScannerObserver o) {
    observers.add(o);
  }

  public static void removeObserver(BluetoothScannerObserver o) {
    observers.remove(o);
  }

  /**
   * A null argument empties the current list; otherwise the caller's list itself is kept, so later
   * changes by the caller affect filtering.
   */
  public static void setFilters(ArrayList<String> filterList) {
    if (filterList == null) {
      devicePrefixes.clear();
    } else {
      devicePrefixes = filterList;
    }
  }

  private static ArrayList<String> getFilters() {
    return devicePrefixes;
  }

	/**
	 * Time of the last saved location; it starts at creation, so the first fetch waits 5 seconds.
	 */
	private Date lastLocationUpdateTime=new Date();
  private ScanCallback mLeScanCallback =
      new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          super.onScanResult(callbackType, result);

          ScanRecord record = result.getScanRecord();
          BluetoothDevice device = result.getDevice();
          String deviceName = device.getName();

          int signal = result.getRssi();
		        List<ParcelUuid> serviceUuids = record != null ? record.getServiceUuids() : null;

					// Unnamed devices are always dropped. With no prefixes any named device
					// passes; otherwise the name must start with one of them.
					if (deviceName!=null) {
            if (!getFilters().isEmpty()) {
              boolean match = false;
              for (String item : getFilters()) {
                if (deviceName.startsWith(item)) {
                  match = true;
break;
                }
              }
              if (!match) return;
            }
          } else return;

          boolean pairing=false;
          try{
		          // Advertisements shorter than 30 bytes keep pairing false. For key-named devices
		          // the data is walked element by element; for others the low four bits of byte 29
		          // must equal 1.
		          if (record!=null && record.getBytes().length>=30) {
							  if (device.getName().startsWith("DigitalDNA Key")) {
								  pairing = parsePairingAdvertisementData(record.getBytes());
							  } else {
								  int pm=record.getBytes()[29]&0x000F;
								  if (0x0001 == pm) pairing = true;
							  }
						  }
					}catch (java.lang.NullPointerException np){
		        // Any NullPointerException here is logged, and pairing stays false.
		        CrashHandler.logException(np);
		        np.printStackTrace();
					}

					BluetoothDeviceInfo info = new BluetoothDeviceInfo(deviceName, signal, device.getAddress(),pairing, serviceUuids);

          // sort, save data to list
          devices.remove(info);
          // Together with the remove above, which matches by name, this keeps one entry per name
          // with the latest signal and address.
          devices.add(info);

          // check if searched device, update bluetooth key status
          String prefdev=PreferencesManager.getDeviceName(getBaseContext());

					// The stored name comes from the imported scardlibrary PreferencesManager, the
					// same one isDeviceBounded reads.
					if (null!=prefdev && prefdev.equals(deviceName)) {
						bondedDevice=device;
						iSignalStrength = signal;
						bDeviceAvailable = true;
						lastDiscoveredDate = new Date();

						Date now= new Date();
						// Limits location fetches to one per 5000 ms after the last saved fix.
						// Example: saved at 10000 ms, the next request is allowed from 15000 ms.
						// The time moves only on a non-null fix, so after a null result the next
						// sighting tries again.
						if (now.getTime()>= lastLocationUpdateTime.getTime()+ (5 * 1000) ) {
                FusedLocationProviderClient mFusedLocationClient;
              try {
                        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    com.belvovio.ddna.controller.PreferencesManager.setLastLocation(new DeviceLocation(location.getLatitude(), location.getLongitude(), new Date().getTime()));
                                    lastLocationUpdateTime.setTime(new Date().getTime());
                                }
                            }
                        });
                    } catch (SecurityException e) {
                        // Without location permission the fetch is skipped and only the trace is
                        // printed.
                        e.printStackTrace();
                    }
						}

                    if (com.belvovio.ddna.controller.PreferencesManager.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile()!=null) {
					        // A new task is needed per result, because an AsyncTask instance can
					        // execute only once.
					        new ScanProcessor().execute(result);
					    }
					}
          // Every accepted advertisement reaches observers with bAdd true, repeat sightings of the
          // same device included.
          for (BluetoothScannerObserver o : observers) {
          o.onDeviceDiscovered(true, info);
				}

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
          super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
          super.onScanFailed(errorCode);
        }

        // Walks advertisement elements, each a length byte followed by that many bytes. It skips
        // the first element, reads the second's length to reach the third, then tests bit 0 of the
        // third element's last byte. Example: adv[0]=2 gives index 3; adv[3]=5 gives index 9;
        // adv[9]=4 gives flag index 13, so the result is adv[13]&1. Casting indices to byte turns
        // values above 127 negative, and the bounds checks reject them.
        private boolean parsePairingAdvertisementData(byte[] adv){
            int i0, i_len;
            if (adv == null || adv.length == 0) return false;
            i0=(byte)(adv[0]+1);//ADV len
            if (i0 < 0 || i0 >= adv.length) return false;
            i_len=adv[i0];

            i0=(byte)(i0+i_len+1);//Next element
            if (i0 < 0 || i0 >= adv.length) return false;
            i_len=adv[i0];//Warn:we should check the Tag ID (0xff):but our device can use only this one.

            int iFlags=(byte)(i0+i_len);
            if (iFlags < 0 || iFlags >= adv.length) return false;
              return (adv[iFlags] & 1) == 1;// Pairing is enabled?
        }

      };

  /**
   * Clearing the matched set lets a later beacon match raise a new alert.
   */
  private void notifyPhoneFound() {
	  synchronized (detectedRegions) {
		  detectedRegions.clear();
		}
	}

  /**
   * Also clears detectedRegions, so a changed key definition can alert again. At most one region
   * is monitored, built from the fixed UUID and the stored major and minor; there is none when no
   * beacon info is stored.
   */
  private void updateMonitoredRegions() {
    monitoredRegions.clear();
	  synchronized (detectedRegions) {
		  detectedRegions.clear();
		}
	  if(com.belvovio.ddna.controller.PreferencesManager.hasBeaconInfo()){
        monitoredRegions.add(new Region("digitaldna", "B1741D00-D191-7A10-D9A0-000000000001", com.belvovio.ddna.controller.PreferencesManager.getDeviceMajor(), com.belvovio.ddna.controller.PreferencesManager.getDeviceMinor()));
    }
  }

	private void sendBroadcastMessage(String action) {
		sendBroadcastMessage(action, null);
	}

	private void sendBroadcastMessage(String action, BluetoothDeviceInfo deviceInfo) {
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * This default form keeps the timer cycle running and reports devices lost since the previous
	 * cycle.
	 */
	private void scanLeDevice(final boolean enable) {
		scanLeDevice(enable, false);
	}

  /**
   * Every call cancels the pending toggle and, unless closing, schedules the next one. That comes
   * after SCAN_DURATION (10000 ms) while scanning or after SCAN_PERIOD (100 ms) while not, and
   * each time calls this method with the opposite state. Starting copies the last results into
   * oldDevices and clears devices; stopping compares the two to report devices not seen again.
   */
  private void scanLeDevice(final boolean enable, final boolean closing) {
    final BluetoothLeScanner mLEScanner;

    // stop timer
	  if (scanTimer != null) {
      try{
        scanTimer.cancel();
      } catch (java.lang.IllegalStateException exc) {
        CrashHandler.logException(exc);
        exc.printStackTrace();
      }
		}

    // With no LE scanner, bScanning keeps its value and every remembered device is reported lost
    // once.
    mLEScanner = btAdapter.getBluetoothLeScanner();
	  if (null != mLEScanner) {

		  // Set before the branch, so with enable true but the adapter off, the stop branch runs
		  // while bScanning stays true, and the next toggle comes as a stop after SCAN_DURATION.
		  bScanning = enable;
          if (enable && btAdapter.isEnabled()) {
        // call startScan
        oldDevices = new ArrayList<>(devices);
        devices.clear();
              // An empty filter list with balanced mode delivers all nearby advertisements; prefix
              // filtering happens in the callback.
              List<ScanFilter> filters = new ArrayList<ScanFilter>();
              ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
              mLEScanner.startScan(filters, settings, mLeScanCallback);
              for (BluetoothScannerObserver o : observers) {
                  o.onStartDiscover();
              }
          } else {
              //Stop scanning for devices
              mLEScanner.stopScan(mLeScanCallback);

              // signal scan stop
              for (BluetoothScannerObserver o : observers) {
                  o.onStopDiscover();
              }

              // notify lost devices if not closing
              if (!closing) {
                  // check if device still in devicelist, key is not available anymore
                  String prefdev = PreferencesManager.getDeviceName(getBaseContext());
                  for (final BluetoothDeviceInfo o : oldDevices) {
                      if (!devices.contains(o)) {
                          // If the stored key is missing from a cycle, isDeviceAvailable returns
                          // false.
                          if (prefdev != null && prefdev.equals(o.deviceName)) {
                              bDeviceAvailable = false;
                          }
                          for (BluetoothScannerObserver ob : observers) {
                              ob.onDeviceDiscovered(false, o);
                          }
                      }
                  }
              }
              // This snapshot is the baseline that the next start copies and the next stop
              // compares against.
              oldDevices = new ArrayList<>(devices);
          }
  }	else {
      if (oldDevices.size() > 0) {
          for (final BluetoothDeviceInfo o : oldDevices) {
              for (BluetoothScannerObserver ob : observers) {
                ob.onDeviceDiscovered(false, o);
              }
            }
          oldDevices.clear();
        }
	  }
			  
		// toggle scanning after set period
    if (!closing) {
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread.
                scanLeDevice(!bScanning);
            }
        }, (bScanning ? SCAN_DURATION : SCAN_PERIOD));
    }
  }

  /**
   * Builds an ongoing, minimum-priority service notification and promotes the service with startId
   * as the notification ID. Before Android O no channel exists, so an empty channel ID is passed.
   */
  private void startForeground(int startId) {

	  final String CHANNEL_ID = "bluetooth_scanner_service";
	  final String CHANNEL_NAME = "Bluetooth Scanner Service";

	  String channelId;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			channelId = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
		} else
			channelId = "";

		final Notification notification = new NotificationCompat.Builder(this, channelId)
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();

		startForeground(startId, notification);
  }

  /**
   * Creates the channel at IMPORTANCE_NONE, the lowest level, and returns its ID for the
   * notification builder.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private String createNotificationChannel(String channelId, String channelName){
    NotificationChannel chan = new NotificationChannel(channelId,
        channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    service.createNotificationChannel(chan);
    return channelId;
  }
}
