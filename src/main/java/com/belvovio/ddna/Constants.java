/*
 * Gathers the app's fixed values: request and result codes, intent actions and extra keys, file
 * extensions, MIME types, size and time units, and enums for operations, commands and office
 * formats. A static initializer loads a native library, and three native methods read strings from
 * it, with gnr turning the char array from nativeGnr into a String. BuildConfig reads gnr,
 * nativeVolUrl and nativeVolUsername while it initializes, which first initializes this class and
 * so loads the library before any native call. Most fields are final, but BACK_PRESSED_TIME and
 * the Integer result codes are mutable state shared across the process.
 */
package com.belvovio.ddna;

import java.util.Arrays;
import java.util.List;

public class Constants {

    // Loads the library that backs the native methods below
    static {
        // Runs once, when the class is initialized; without it the native methods below throw
        // UnsatisfiedLinkError on first call. Reading a compile-time constant such as WEB_TIMEOUT
        // does not initialize the class, because the value is inlined, so it does not trigger this
        // load.
        System.loadLibrary("nativelib");
    }

    //on Release mode
    public static final boolean TEST_MODE = false;

    /**
     * Each request code here and below is a small positive int under 65536, within the lower 16
     * bits that FragmentActivity accepts for request codes.
     */
    public static final int BLUETOOTH_CONFIRMATION = 667;
    public static final int GET_GEOLOCALIZATION_PERMISSION = 451;

    public static final int REQUEST_TAKE_PHOTO = 9999;
    public static final int OPEN_GALLERY = 759;

    public static final int WEB_TIMEOUT = 12000;
    /**
     * The short and long splash timeouts hold the same value, 1000, so picking one over the other
     * changes nothing while they stay equal.
     */
    public static final int SPLASH_SHORT_TIMEOUT = 1000;
    public static final int SPLASH_LONG_TIMEOUT = 1000;

    public static final String HOMEPATH = "file:///android_asset/homepage/home.html";

    public static final int CUSTOMIZE_GRAPHIC_SIGN = 1234;
    public static final String GRAPHSIGN_INTENT_ID = "graphometric_signature";
    public static final String CADES_FILE_FORMAT = "CADES";
    public static final String PADES_FILE_FORMAT = "PADES";
    public static final String XADES_FILE_FORMAT = "XADES";
    public static final String CADES_FILE_FORMAT_LABEL = "CAdES";
    public static final String PADES_FILE_FORMAT_LABEL = "PAdES";
    public static final String XADES_FILE_FORMAT_LABEL = "XAdES";
    public static final String GRAPHSIGN_GETFULLSIGNATURE = "DrawFullSignature";
    public static final String GRAPHSIGN_GETINITIALSSIGNATURE = "DrawInitialsSignature";
    public static final String M7M = ".m7m";
    public static final String PDF = ".pdf";
    public static final String P7M = ".p7m";
    public static final String TSR = ".tsr";
    public static final String TSD = ".tsd";
    public static final String TST = ".tst";
    public static final String XML = ".xml";
    public static final String PNG = ".png";
    public static final int GET_SIGNATURE_DRAWER_GRAPH = 123;
    public static final String GRAPH_INITIALS_DELETED = "com.belvovio.digitaldnang.GRAPH_INITIALS_DELETED";
    public static final String GRAPH_SIGN_DELETED = "com.belvovio.digitaldnang.GRAPH_SIGN_DELETED";

    public static final String BROADCAST_ACTION_DOWNLOAD_LINKS = "BROADCAST_ACTION_DOWNLOAD_LINKS";
    public static final String INTENT_ACTION_UPDATE_WIDGETS = "com.belvovio.actions.widgets_update";
    public static final String INTENT_ACTION_AUTH_SESSION_EXPIRED = "com.belvovio. bit4id.actions.widgets_update";
    public static final String NOTIFICATION_CHANNEL_ID = "notification_Channel";
    public static final String CERTIFICATE = "certificate";
    public static final String MIMETYPE = "mime_type";

    public static final String BACK_TO_HOME = "backtohome";
    public static final String SIGNED_FILE_PATH = "signed_file_path";
    public static final String DOWNLOAD_LINKS_FINISHED = "DOWNLOAD_LINKS_FINISHED";
    public static final String DOWNLOAD_LINKS_TAG_STATUS = "DOWNLOAD_LINKS_TAG_STATUS";

    //in Millisecond!
    public static final int FINDME_TIMEOUT = 5000;

    //Timeout for forcing TurnOff after FindMe
    public static final int TURNOFF_TIMEOUT_IN_HOUR_MAX = 12;
    /**
     * 12 * 60 = 720, the hour limit TURNOFF_TIMEOUT_IN_HOUR_MAX times 60; with TURNOFF_TIMEOUT_MIN
     * of 1 the range runs from 1 to 720.
     */
    public static final int TURNOFF_TIMEOUT_MAX = 12 * 60;
    public static final int TURNOFF_TIMEOUT_MIN = 1;

    public static final String EDIT_ACTION = "edit";
    public static final String EXTERNAL_ACTIVITY_CALLED = "external_activity_called";

    public static final String BEACON_UUID = "B1741D00-D191-7A10-D9A0-000000000001";

    public static final String BLUETOOTH_DEVICE_DISCOVERED_ACTION = "device_discovered_act";
    public static final String BLUETOOTH_DEVICE_PARAM = "device_param";
    public static final String BLUETOOTH_DEVICE_LOST_ACTION = "device_lost_act";
    public static final String BLUETOOTH_NOTIFY_PHONE_FOUND_ACTION = "notify_phone_found_action";
    public static final String BLUETOOTH_STOP_PLAYER_ACTION = "stop_player_action";

    public static final String BLUETOOTH_START_SCAN_ACTION = "start_scan_action";
    public static final String BLUETOOTH_STOP_SCAN_ACTION = "stop_scan_action";
    public static final String BLUETOOTH_REGION_MATCHED_ACTION = "region_matched_action";

    public static final String BLUETOOTH_UPDATE_REGIONS_ACTION = "update_regions_action";

    public static final String BLUETOOTH_START_SCAN_NOTIFICATION_ACTION = "start_scan_notification_action";
    public static final String BLUETOOTH_STOP_SCAN_NOTIFICATION_ACTION = "stop_scan_notification_action";

    public static final int REQUEST_CODE_LOCATION_SETTING = 2017;

    /**
     * Prefixed with the same text as PACKAGE_NAME; both parts are literals, so the result is still
     * a compile-time constant inlined at each use.
     */
    public static final String LOCATION_DATA_EXTRA = "com.belvovio.ddna" + ".LOCATION_DATA_EXTRA";
    public static final String RESULT_DATA_KEY = "com.belvovio.ddna" + ".RESULT_DATA_KEY";
    public static final String RECEIVER = "com.belvovio.ddna" + ".RECEIVER";
    public static final String PACKAGE_NAME = "com.belvovio.ddna";

    public static final String SERVICE_START_FOREGROUND = "service_start_foreground";
    public static final String SERVICE_STOP_FOREGROUND = "service_stop_foreground";

    /**
     * Shares the value 666 with SIGN_GETPIN, so a handler comparing result codes by value treats
     * the two alike.
     */
    public static final int PIN_SUBMITTED = 666;
    public static final int SIGN_GETPIN = 666;
    public static final int SIGN_FROM_OTHER_APP_NOT_LOGGED = 1010;

    public static final String SIGNATURE_CONFIGURATION = "signature_configuration";
    public static final String CUSTOM_LOGO = "custom_logo";
    public static final String SELECTED_PROFILE = "SELECTED_PROFILE";
    public static final String DDNA_PREFERENCES = "bit4idddna";

    public static final String DDNA_KEY = "DigitalDNA-";
    public static final String DDNA_KEY2 = "DigitalDNA Key";
    public static final String BIT4ID_LECTOR = "BIT4IDBT-S1-";
    public static final String ACR_TOKEN = "ACR3901U-S1-";

    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    public static final int AUTHENTICATION_REQUEST_CODE = 130;

    public static final String POWERON_SCHEDULING_PARAM = "scheduling";
    public static final String DEVICE_CONFIGURATION_PARAM = "device_configuration";
    public static final int DAYS_TO_AUTO_UPDATE_CERTIFICATES = 90;

    public static final int POWERON_SCHEDULING_CONFIG_REQUEST = 131;
    public static final int ENERGY_PROFILE_CONFIG_REQUEST = 132;
    public static final int DEVICE_AUDIO_CONFIG_REQUEST = 133;
    public static final int POWERON_SCHEDULING_ADD_REQUEST = 135;
    public static final int POWERON_SCHEDULING_EDIT_REQUEST = 136;
    public static final int MAX_POWER_ON_INTERVALS = 2;
    public static final String HOUR_PARAM = "hour";
    public static final String MINUTE_PARAM = "minute";
    public static final String NOTIFICATION_DATE_FORMAT = "dd/MM/yyyy - HH:mm";

    /**
     * 8 * 60 = 480; with FREQUENT_ENERGY_PROFILE at 0 and OCCASIONAL_ENERGY_PROFILE at 5, the
     * three energy profile values are distinct.
     */
    public static final int USUAL_ENERGY_PROFILE = 8 * 60;

    // Request code for Request to show message on device
    public static final int SHOW_MESSAGE_REQUEST_CODE = 139;

    public static final int FREQUENT_ENERGY_PROFILE = 0;
    public static final int OCCASIONAL_ENERGY_PROFILE = 5;

    public static final String P7M_MIMETYPE = "application/pkcs7-mime";
    public static final String XP7M_MIMETYPE = "application/x-pkcs7-mime";
    public static final String PDF_MIMETYPE = "application/pdf";
    public static final String XML_MIMETYPE = "text/xml";

    public static final String CONTENT_SCHEME = "content";
    /**
     * FILE_SCHEME already ends with the separator while CONTENT_SCHEME holds only the scheme name,
     * so one fits a prefix test on a string and the other a comparison with a Uri's scheme.
     */
    public static final String FILE_SCHEME = "file://";
    private static final String SCHEME_MIDDLE = "://";
    public static final String FILENAME = "filename";

    public static final String EXTERNAL_APP = "external_app";

    public static final long DOUBLE_BACK_PRESS_PERIOD = 2000;
    /**
     * Non-final and static, so a write from any caller is seen process-wide; it starts at 0.
     */
    public static long BACK_PRESSED_TIME = 0;

    /**
     * Boxed and non-final, so any code may reassign these; SIGN_REQUEST_CODE and OPERATION_SUCCESS
     * both hold 0. The values 0 to -6 lie in the Integer cache range, so autoboxing yields shared
     * instances and == agrees with equals for them.
     */
    public static Integer SIGN_REQUEST_CODE   =  0;
    public static Integer OPERATION_SUCCESS   =  0;
    public static Integer OPERATION_CANCELED  = -1;
    public static Integer FILE_READ_ERROR     = -2;
    public static Integer SIGN_ERROR          = -3;
    public static Integer LOW_SPACE_ERROR     = -4;
    public static Integer UNKNOWN_ERROR       = -5;
    public static Integer NO_PROFILE_ERROR    = -6;

    /**
     * 200 * 1024 * 1024 = 209,715,200 is computed in int arithmetic, below Integer.MAX_VALUE, and
     * then widened to long; a product above 2,147,483,647 would overflow before the widening.
     */
    public static final long MINIMUM_FREE_SPACE = 200 * 1024 * 1024;


    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;

    //AFirma deep links
    public static final String AFIRMA_INTENT_SCHEME = "intent://sign?";
    public static final String AFIRMA_SIGN_SCHEME = "afirma://sign?";
    public static final String DDNA_HTTP_SCHEME = "ddnang+http://";
    public static final String DDNA_HTTPS_SCHEME = "ddnang+https://";
    public static final String DDNA_SIGN_SCHEME = "ddnasign";

    public static final String POSTFIX_USER_AGENT = " - DigitalDNA-App";

    /**
     * Built from the enum names, so it holds "TSR" and "TST", matching TIMESTAMP_FORMAT_TSR and
     * TIMESTAMP_FORMAT_TST. Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> TIMESTAMPS_DETATCHED = Arrays.asList(Type.TSR.name(), Type.TST.name());

    /**
     * Mixes operations such as PIN change, PIN unlock, profile change and SSL authentication with
     * document and timestamp types in a single enum.
     */
    public enum Type {
        CHANGEPIN,
        UNLOCKPIN,
        CHANGE_PROFILE, PDF, P7M, XML,
        SSLAUTH, TSR, TSD, M7M, TST;

        /**
         * Returns true for the four timestamp kinds TSR, TSD, M7M and TST and false for every
         * other constant, for example PDF; TIMESTAMPS_DETATCHED lists only TSR and TST of these
         * four.
         */
        public boolean isTimestampType() {
            switch (this) {
                case TSR:
                case TSD:
                case M7M:
                case TST:
                    return true;
                default:
                    return false;
            }
        }
    }

    public static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 129;
    public static final int FAILURE_RESULT = 1;
    public static final int SUCCESS_RESULT = 0;
    public static final int MILLISECONDS_IN_SECOND = 1000;
    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MINUTES_IN_HOUR = 60;
    public static final int GO_BACK_WEBVIEW = 800;

    public static final String TIMESTAMPS_FOLDER_NAME = "Timestamps";
    public static final String TIMESTAMP_FORMAT_TSR = "TSR";
    public static final String TIMESTAMP_FORMAT_TSD = "TSD";
    public static final String TIMESTAMP_FORMAT_M7M = "M7M";
    public static final String TIMESTAMP_FORMAT_TST = "TST";

    public static final String CACHE_FILE_PREFIX = "ddna-";

    // Size units
    public static final String KB = "KB";
    public static final String MB = "MB";
    public static final String B = "B";

    //Size values in bytes
    public static final int KBValue = 1024;
    /**
     * 1024 * 1024 and 1024 * 1024 * 1024; GBValue, 1,073,741,824, is about half of
     * Integer.MAX_VALUE, so multiplying it by 2 or more in int arithmetic overflows.
     */
    public static final int MBValue = 1048576;
    public static final int GBValue = 1073741824;

    public static final int LOCATION_UPDATE_INTERVAL = 5000;

    /**
     * Private; callers go through gnr, which turns the returned char array into a String.
     */
    private static native char[] nativeGnr();

    public static native String nativeVolUsername();

    public static native String nativeVolUrl();

    /**
     * new String(char[]) copies the characters; if the native side returns null the constructor
     * throws NullPointerException, and since BuildConfig.VOL_PASSWORD calls this during
     * BuildConfig's initialization, that would surface there as ExceptionInInitializerError.
     */
    public static String gnr() {
        return new String(nativeGnr());
    }

    public enum Command {
        SIGN, VERIFY
    }

    //Names of the extension for MS office formats
    public enum MS_OFFICE_EXTENSIONS {
        doc, dot, docx, dotx, docm, dotm, xls, xlt, xla, xlsx, xltx, xlsm, xltm, xlam, xlsb, ppt, pot, pps, ppa, pptx,
        potx, ppsx, ppam, pptm, potm, ppsm
    }
}
