package com.belvovio.ddna;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.belvovio.digitaldna";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bit4id";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "2.0.1";
    // Fields from build type: release
    public static final Class[] ADAPTERS = new Class[] {
        com.belvovio.android.scardlibrary.adapters.acsadapter.ACSBluetoothDeviceAdapter.class,
        com.belvovio.android.scardlibrary.adapters.ddnaadapter.DDNAKeyDeviceAdapter.class,
        com.belvovio.android.scardlibrary.adapters.longmaiadapter.BleReaderDeviceAdapter.class
    };
    // Placeholder: the real API key is not kept in source
    public static final byte[] API_KEY = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
    public static final String VOL_PASSWORD = Constants.gnr();
    public static final String VOL_URL = Constants.nativeVolUrl();
    public static final String VOL_USERNAME = Constants.nativeVolUsername();
}
