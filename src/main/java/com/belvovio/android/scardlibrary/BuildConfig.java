package com.belvovio.android.scardlibrary;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.belvovio.android.scardlibrary";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bit4id";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public final static Boolean NFC_ENABLED = false;
}
