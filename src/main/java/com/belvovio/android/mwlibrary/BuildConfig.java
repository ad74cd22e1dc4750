package com.belvovio.android.mwlibrary;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.belvovio.android.mwlibrary";
    /** The licence date restriction of the middleware stays in force. */
    public static final boolean ENABLE_DATE_RESTRICTION = true;
}
