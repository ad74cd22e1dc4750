package com.belvovio.android.scardlibrary.manager;

import android.content.Context;

import com.belvovio.ble.Logger;
import com.belvovio.android.scardlibrary.Configuration;
import com.belvovio.android.scardlibrary.Utils;
import com.belvovio.android.scardlibrary.adapter.DeviceAdapter;
import com.belvovio.android.scardlibrary.adapter.UsbDeviceAdapter;
import com.belvovio.android.scardlibrary.exception.DeviceNotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * DeviceManager - Gestione syncronized istanze DeviceAdapter
 * 
 */
public class DeviceManager {

	static final DeviceManager instance = new DeviceManager();
	private final HashMap<Integer, DeviceAdapter> devices;
	
	private DeviceManager(){
		devices = new HashMap<Integer, DeviceAdapter>();
	}
	
	public static DeviceManager getInstance(){
		return instance;
	}
	
	/**
	 * Metodo usato per l'inserimento di un device nella collection. Il device è salvato con un codice custom.
	 * 
	 * @param code
	 * @param device
	 * 
	 */
	public Integer add(Integer code, DeviceAdapter device){
		Integer deviceCode = -1;

		synchronized (devices) {

			try {
				if (code == null) {
					do {
						code = Utils.randInt(10, 1000);
					} while (devices.containsKey(code));
				}

				devices.put(code, device);
				deviceCode = code;

			} catch (Exception e) {
				Logger.error(e);
			}
		}

		return deviceCode;
	}
	
	/**
	 * Metodo usato per l'inserimento di un device nella collection. Il device è salvato con un codice randomico 
	 * 
	 * @param device
	 * 
	 */
	public Integer add(DeviceAdapter device){
		return add(null, device);
	}
	
	/**
	 * Metodo usato per il recupero di una istanza DeviceAdapter. In caso di param remove True, rimuove l'istanza dalla collection.
	 * 
	 * @param deviceCode
	 * @param remove
	 * 
	 */
	public DeviceAdapter get(Integer deviceCode, boolean remove){
		DeviceAdapter device = null;
		
		synchronized (devices) {
			if (devices.containsKey(deviceCode)) {
				device = devices.get(deviceCode);
				
				if(remove){
					devices.remove(deviceCode);
				}
			
			} 
		}
		
		return device;
	}
	
	/**
	 * Metodo usato per il recupero di una istanza DeviceAdapter all'interno del manager 
	 * 
	 * @param deviceCode
	 * 
	 */
	public DeviceAdapter get(Integer deviceCode){
		return get(deviceCode, false);
	}
	
	/**
	 * Metodo usato per identificare una istanza di periferica usb con i relativi impl all'interno del manager 
	 * 
	 * @param ctx
	 * @param readerName
	 * 
	 */
	public int get(Context ctx, String readerName) throws DeviceNotFoundException{
		
		for(Integer c : devices.keySet()){
			if(devices.get(c).getReaderName().equals(readerName)){
				return c;
			}
		}
		
		DeviceAdapter deviceAdapter = null;
		
		if(Configuration.getDeviceImpl(readerName) != null){
			try {
				deviceAdapter = (DeviceAdapter) Configuration.getDeviceImpl(readerName).getConstructor(Context.class, String.class).newInstance(ctx, readerName);
			} catch (InstantiationException e) {
				Logger.error(e);
				return -1;
			} catch (IllegalAccessException e) {
				Logger.error(e);
				return -2;
			} catch (InvocationTargetException e) {
				Logger.error(e);
				return -3;
			} catch (NoSuchMethodException e) {
				Logger.error(e);
				return -4;
			}
		} else{
			deviceAdapter = new UsbDeviceAdapter(ctx, readerName);
		}

		return add(deviceAdapter);
	}
	
}
