/*
 * Carries a numeric error code and turns it into an Android string resource for display. A caller
 * builds the exception from one of the public code constants, then reads getErrorCode for program
 * logic or getMessageId for the text to show; getMessage reuses getMessageId. Codes starting 0x82
 * cover token steps such as initialisation, slots, sessions, PIN/PUK and objects, and codes
 * starting 0x84 cover document signing and timestamping. One shared static map links each code to
 * its resource.
 */
package com.belvovio.bit4signtool.exceptions;

import com.belvovio.bit4signtool.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A checked exception, so each method that can raise it must declare or catch it. The code is its
 * only state and is fixed at construction.
 */
public class CryptokiException extends Exception {

    /**
     * These run in sequence from 0x82000001 to 0x8200000F, and each one has a map entry below.
     * With the high bit set, they print as negative numbers in decimal. They are boxed Integers,
     * so map lookups compare them by value.
     */
    public static Integer UNKNOWN_ERROR = 0x82000001;
    public static Integer INITIALIZE_FAILED = 0x82000002;
    public static Integer SLOTS_UNAVAILABLE = 0x82000003;
    public static Integer TOKEN_NOT_INSERTED = 0x82000004;
    public static Integer OPEN_SESSION_FAILED = 0x82000005;
    public static Integer PIN_WRONG = 0x82000006;
    public static Integer PIN_LOCKED = 0x82000007;
    public static Integer PIN_ALERT = 0x82000008;
    public static Integer OBJECT_NOT_FOUND = 0x82000009;
    public static Integer CERTIFICATE_READ_ERROR = 0x8200000A;
    public static Integer PUK_LOCKED = 0x8200000B;
    public static Integer CERTIFICATE_NOT_FOUND = 0x8200000C;
    public static Integer AUTHENTICATION_FAILED = 0x8200000D;
    public static Integer KEY_NOT_FOUND = 0x8200000E;
    public static Integer PUK_WRONG = 0x8200000F;

    /**
     * These run upward from 0x84000001. ARRS_BASE at 0x84100000 stands apart from that run but is
     * still looked up as one exact key, so a code such as 0x84100001 falls back to the
     * unexpected-error text.
     */
    public static Integer QDIGITSIGN_ERROR_UNEXPECTED = 0x84000001;
    public static Integer QDIGITSIGN_ERROR_FILE_NOT_FOUND = 0x84000002;
    public static Integer QDIGITSIGN_ERROR_DETACHED_PKCS7 = 0x84000003;
    public static Integer QDIGITSIGN_ERROR_CERT_REVOKED = 0x84000004;
    public static Integer QDIGITSIGN_ERROR_INVALID_FILE = 0x84000005;
    public static Integer QDIGITSIGN_ERROR_INVALID_P11 = 0x84000006;
    public static Integer QDIGITSIGN_ERROR_INVALID_ALIAS = 0x84000007;
    public static Integer QDIGITSIGN_ERROR_INVALID_SIGOPT = 0x84000008;
    public static Integer QDIGITSIGN_ERROR_ARRS_BASE = 0x84100000;
    public static Integer QDIGITSIGN_ERROR_CERT_INVALID = 0x84000009;
    public static Integer QDIGITSIGN_ERROR_CERT_EXPIRED = 0x8400000A;
    public static Integer QDIGITSIGN_ERROR_CACERT_NOTFOUND = 0x8400000B;
    public static Integer QDIGITSIGN_ERROR_CERT_NOTFOUND = 0x8400000C;
    public static Integer QDIGITSIGN_ERROR_NETWORK = 0x8400000D;
    public static Integer QDIGITSIGN_ERROR_SERVER_ERROR = 0x8400000E;
    public static Integer QDIGITSIGN_ERROR_INVALID_OTP = 0x8400000F;
    public static Integer QDIGITSIGN_ERROR_INVALID_X509 = 0x84000010;
    public static Integer QDIGITSIGN_ERROR_ENCRYPTED_FILE = 0x84000011;
    public static Integer QDIGITSIGN_ERROR_INVALID_TSOPT = 0x84000012;
    public static Integer QDIGITSIGN_ERROR_INVALID_TS_RESPONSE = 0x84000013;
    public static Integer QDIGITSIGN_ERROR_INVALID_TS_TOKEN = 0x84000014;
    public static Integer QDIGITSIGN_ERROR_TS_ENVELOPING = 0x84000015;
    public static Integer QDIGITSIGN_ERROR_INVALID_VERIFY_SERVER_RESPONSE = 0x84000016;

    public static Integer QDIGITSIGN_ERROR_INVALID_FILE_TYPE = 0x84000017;

    /**
     * Filled through an anonymous HashMap subclass's initializer when the class loads, using the
     * field values at that moment. Because the code fields are public and not final, later
     * assigning one a new value leaves its old key here. Some codes share a resource:
     * INVALID_TS_RESPONSE and INVALID_VERIFY_SERVER_RESPONSE both map to
     * timestamp_error_server_response_invalid.
     */
    private static Map<Integer, Integer> messageMap = new HashMap<Integer, Integer>(){{
        put(UNKNOWN_ERROR, R.string.cryptoki_unknown_error);
        put(INITIALIZE_FAILED, R.string.cryptoki_pkcs11init_error);
        put(SLOTS_UNAVAILABLE, R.string.cryptoki_noslot_error);
        put(TOKEN_NOT_INSERTED, R.string.cryptoki_notoken_error);
        put(OPEN_SESSION_FAILED, R.string.cryptoki_session_error);
        put(PIN_WRONG, R.string.cryptoki_pin_wrong);
        put(PIN_LOCKED, R.string.cryptoki_pin_locked);
        put(PIN_ALERT, R.string.cryptoki_pin_invalid);
        put(OBJECT_NOT_FOUND, R.string.cryptoki_noobject_error);
        put(CERTIFICATE_READ_ERROR, R.string.cryptoki_certificate_error);
        put(PUK_WRONG, R.string.cryptoki_puk_wrong);
        put(PUK_LOCKED, R.string.cryptoki_puk_locked);
        put(CERTIFICATE_NOT_FOUND, R.string.cryptoki_certificate_not_found);
        put(AUTHENTICATION_FAILED, R.string.cryptoki_authentication_failed);
        put(KEY_NOT_FOUND, R.string.cryptoki_key_not_found);

        put(QDIGITSIGN_ERROR_UNEXPECTED, R.string.qdigitsign_error_unexpected);
        put(QDIGITSIGN_ERROR_FILE_NOT_FOUND, R.string.qdigitsign_error_file_not_found);
        put(QDIGITSIGN_ERROR_DETACHED_PKCS7, R.string.qdigitsign_error_detached_pkcs7);
        put(QDIGITSIGN_ERROR_CERT_REVOKED, R.string.qdigitsign_error_cert_revoked);
        put(QDIGITSIGN_ERROR_INVALID_FILE, R.string.qdigitsign_error_invalid_file);
        put(QDIGITSIGN_ERROR_INVALID_P11, R.string.qdigitsign_error_invalid_p11);
        put(QDIGITSIGN_ERROR_INVALID_ALIAS, R.string.qdigitsign_error_invalid_alias);
        put(QDIGITSIGN_ERROR_INVALID_SIGOPT, R.string.qdigitsign_error_invalid_sigopt);
        put(QDIGITSIGN_ERROR_ARRS_BASE, R.string.qdigitsign_error_arrs_base);
        put(QDIGITSIGN_ERROR_CERT_INVALID, R.string.qdigitsign_error_cert_invalid);
        put(QDIGITSIGN_ERROR_CERT_EXPIRED, R.string.qdigitsign_error_cert_expired);
        put(QDIGITSIGN_ERROR_CACERT_NOTFOUND, R.string.qdigitsign_error_cacert_notfound);
        put(QDIGITSIGN_ERROR_CERT_NOTFOUND, R.string.qdigitsign_error_cert_notfound);
        put(QDIGITSIGN_ERROR_NETWORK, R.string.qdigitsign_error_network);
        put(QDIGITSIGN_ERROR_SERVER_ERROR, R.string.qdigitsign_error_server_error);
        put(QDIGITSIGN_ERROR_INVALID_OTP, R.string.qdigitsign_error_invalid_otp);
        put(QDIGITSIGN_ERROR_INVALID_X509, R.string.qdigitsign_error_invalid_x509);
        put(QDIGITSIGN_ERROR_ENCRYPTED_FILE, R.string.qdigitsign_error_encrypted_file);
        put(QDIGITSIGN_ERROR_INVALID_TSOPT, R.string.timestamp_error_incorrect_parameters);
        put(QDIGITSIGN_ERROR_INVALID_TS_RESPONSE, R.string.timestamp_error_server_response_invalid);
        put(QDIGITSIGN_ERROR_INVALID_TS_TOKEN, R.string.timestamp_error_timestamp_token_invalid);
        put(QDIGITSIGN_ERROR_TS_ENVELOPING, R.string.timestamp_error_on_writing_timestamp_file);
        put(QDIGITSIGN_ERROR_INVALID_VERIFY_SERVER_RESPONSE, R.string.timestamp_error_server_response_invalid);
        put(QDIGITSIGN_ERROR_INVALID_FILE_TYPE, R.string.timestamp_error_filetype_invalid);
    }};

    /**
     * The only constructor overwrites this default, so the field holds whatever was passed, null
     * included.
     */
    private Integer error = UNKNOWN_ERROR;

    public CryptokiException(Integer error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        // Embeds the numeric resource id, not localized text, because the class holds no Context
        // to resolve it. Callers that need readable text resolve getMessageId through their own
        // Context.
        return "Cryptoki exception occurred [" + getMessageId() + "]";
    }

    public Integer getErrorCode() {
        return this.error;
    }

    public int getMessageId() {
        // For example, a PIN_WRONG (0x82000006) exception yields R.string.cryptoki_pin_wrong. An
        // unmapped code such as 0x84000018 yields qdigitsign_error_unexpected, and so does a null
        // code, which HashMap.containsKey reports as absent.
        return messageMap.containsKey(this.error) ? messageMap.get(this.error) : R.string.qdigitsign_error_unexpected;
    }
}
