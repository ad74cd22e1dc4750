/*
 * Maps numeric error codes from several sources to localized message resources and shows them to
 * the user. A static table keyed by Integer holds entries for this class's own ERROR_ constants,
 * small PKCS#11 return values, CLOUD_ codes and further literal codes; it is filled once in the
 * static initializer and only read afterwards. getErrorMessage turns a code into text through the
 * application context, falling back to an unknown-error string. showError resolves a code against
 * a calling Activity and hands the text to showErrorMessage, which opens ShowMessageActivity on
 * the UI thread.
 */
package com.belvovio.ddna.controller.exception;

import android.app.Activity;
import android.content.Intent;

import com.belvovio.ddna.core.BaseBit4idApplication;
import com.belvovio.ddna.core.R;
import com.belvovio.ddna.view.ShowMessageActivity;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessage {

    /**
     * Base for the ERROR_ family: each following constant adds a small offset to it. The constants
     * are boxed Integer, so code outside the map should compare them with equals, because == on
     * Integer objects outside the small cached range compares references.
     */
    public static final Integer ERROR_GENERIC = -2113929216;
    public static final Integer ERROR_UNEXPECTED = ERROR_GENERIC + 1;
    public static final Integer ERROR_FILE_NOT_FOUND = ERROR_GENERIC + 2;
    public static final Integer ERROR_DETACHED_PKCS7 = ERROR_GENERIC + 3;
    public static final Integer ERROR_CERT_REVOKED = ERROR_GENERIC + 4;
    public static final Integer ERROR_INVALID_FILE = ERROR_GENERIC + 5;
    public static final Integer ERROR_INVALID_P11 = ERROR_GENERIC + 6;
    public static final Integer ERROR_INVALID_ALIAS = ERROR_GENERIC + 7;
    public static final Integer ERROR_INVALID_SIGOPT = ERROR_GENERIC + 8;
    /**
     * The 0x100000 offset puts this code far above the +1 to +24 run, so it cannot collide with
     * those entries; the static block maps it to the same unexpected-error text as
     * ERROR_UNEXPECTED.
     */
    public static final Integer ERROR_ARRS_BASE = ERROR_GENERIC + 0x100000;
    public static final Integer ERROR_CERT_INVALID = ERROR_GENERIC + 9;
    public static final Integer ERROR_CERT_EXPIRED = ERROR_GENERIC + 10;
    public static final Integer ERROR_CACERT_NOT_FOUND = ERROR_GENERIC + 11;
    public static final Integer ERROR_CERT_NOT_FOUND = ERROR_GENERIC + 12;
    public static final Integer ERROR_NETWORK = ERROR_GENERIC + 13;
    public static final Integer ERROR_SERVER_ERROR = ERROR_GENERIC + 14;
    public static final Integer ERROR_INVALID_OTP = ERROR_GENERIC + 15;
    public static final Integer ERROR_INVALID_X509 = ERROR_GENERIC + 16;


    public static final Integer ERROR_ENCRYPTED_FILE =  ERROR_GENERIC + 17;

    public static final Integer ERROR_KEY_NOT_FOUND =  ERROR_GENERIC + 18;
    public static final Integer ERROR_OBJECT_NOT_FOUND =  ERROR_GENERIC + 19;

    /**
     * Offsets 20 to 24 are declared out of numeric order. Each offset must stay unique: two
     * constants with the same value would share one map key, and the later put in the static block
     * would silently replace the earlier message.
     */
    public static final Integer ERROR_AUTHENTICATION_FAILED =  ERROR_GENERIC + 22;
    public static final Integer ERROR_SMARTCARD_NOT_CHANGED =  ERROR_GENERIC + 20;
    public static final Integer ERROR_TOKEN_NOT_INSERTED =  ERROR_GENERIC + 21;
    public static final Integer ERROR_SLOT_UNAVAILABLE =  ERROR_GENERIC + 23;
    public static final Integer ERROR_SESSION_OPEN_FAILED =  ERROR_GENERIC + 24;

    /**
     * CLOUD_ codes are fixed literals, not offsets from ERROR_GENERIC, and are not contiguous;
     * none of them equals any other key in the map, so their entries replace no other message.
     */
    public static final Integer CLOUD_GENERIC_ERROR = -1342177279;
    public static final Integer CLOUD_INVALID_CREDENTIALS = -1342176878;
    public static final Integer CLOUD_PIN_INVALID = -1342176874;
    public static final Integer CLOUD_TOKEN_NOT_FOUND = -1342176875;
    public static final Integer CLOUD_TOKEN_LOCKED = -1342176873;
    public static final Integer CLOUD_OTP_INVALID = -1342176870;
    public static final Integer CLOUD_OTP_MAX_ATTEMPTS = -1342176869;
    public static final Integer CLOUD_AUTHENTICATION_REFUSED = -1342176855;
    public static final Integer CLOUD_MISSING_PARAMETER = -1342176862;
    public static final Integer CLOUD_INTERNAL_SERVER_ERROR = -1342176524;
    public static final Integer CLOUD_SERVICE_UNAVAILABLE = -1342176521;
    public static final Integer CLOUD_JSON_REQUEST_ERROR = -1342176256;
    public static final Integer CLOUD_JSON_RESPONSE_ERROR = -1342176255;
    public static final Integer CLOUD_SERVER_CONNECTION_SETUP_FAILED = -1342176254;


    /**
     * Key is the numeric code, value is an Android string resource id. It is written only during
     * class initialization, which the JVM completes before any static method here runs, so later
     * concurrent reads see the full table without locking.
     */
    private static Map<Integer, Integer> errorMap = new HashMap<Integer, Integer>();

    static {

        // Order of puts matters only for repeated keys, where the last one wins; distinct codes
        // may share a message id, as ERROR_SERVER_ERROR and CLOUD_JSON_RESPONSE_ERROR both use
        // invalid_server_response.
        errorMap.put(ERROR_CERT_NOT_FOUND, R.string.DigitalSignatureCertificateNotFound);
        errorMap.put(ERROR_FILE_NOT_FOUND, R.string.DigitalSignaturePrivateKey);
        errorMap.put(ERROR_DETACHED_PKCS7, R.string.error_detached_pkcs7);
        errorMap.put(ERROR_CERT_REVOKED, R.string.revoked);
        errorMap.put(ERROR_INVALID_FILE, R.string.invalid_input_file);
        errorMap.put(ERROR_INVALID_P11, R.string.invalid_p11);
        errorMap.put(ERROR_INVALID_ALIAS, R.string.invalid_alias);
        errorMap.put(ERROR_INVALID_SIGOPT, R.string.invalid_sigopt);
        errorMap.put(ERROR_CERT_INVALID, R.string.invalid_cert);
        errorMap.put(ERROR_CERT_EXPIRED, R.string.expired_cert);
        errorMap.put(ERROR_CACERT_NOT_FOUND, R.string.cacert_not_found);
        errorMap.put(ERROR_NETWORK, R.string.network_error);
        errorMap.put(ERROR_SERVER_ERROR, R.string.invalid_server_response);
        errorMap.put(ERROR_INVALID_OTP, R.string.invalid_otp);
        errorMap.put(ERROR_INVALID_X509, R.string.invalid_x509);
        errorMap.put(ERROR_UNEXPECTED, R.string.DigitalSignatureUnexpected);

        errorMap.put(ERROR_ARRS_BASE, R.string.DigitalSignatureUnexpected);

        errorMap.put(ERROR_ENCRYPTED_FILE, R.string.DigitalSignatureEncryptedFile);
        errorMap.put(ERROR_KEY_NOT_FOUND, R.string.cryptoki_smartcard_keynotfound);
        errorMap.put(ERROR_OBJECT_NOT_FOUND, R.string.cryptoki_noobject_error);

        errorMap.put(ERROR_AUTHENTICATION_FAILED, R.string.cryptoki_authentication_failed);
        errorMap.put(ERROR_SMARTCARD_NOT_CHANGED, R.string.cryptoki_smartcard_notchanged);
        errorMap.put(ERROR_TOKEN_NOT_INSERTED, R.string.cryptoki_notoken_error);
        errorMap.put(ERROR_SLOT_UNAVAILABLE, R.string.cryptoki_noslot_error);
        errorMap.put(ERROR_SESSION_OPEN_FAILED, R.string.cryptoki_session_error);

        //PKCS11 Error
        errorMap.put(0x5, R.string.cryptoki_general_error);
        // Small positive keys are PKCS#11 return values; only the listed ones have text, so any
        // other value, such as 0x4, reaches the unknown-error fallback in getErrorMessage.
        errorMap.put(0x1, R.string.cryptoki_cancel);
        errorMap.put(0x2, R.string.cryptoki_host_memory);
        errorMap.put(0x3, R.string.cryptoki_slot_id_invalid);
        errorMap.put(0x6, R.string.cryptoki_function_failed);
        errorMap.put(0x7, R.string.cryptoki_arguments_bad);
        errorMap.put(0x8, R.string.cryptoki_no_event);
        errorMap.put(0x9, R.string.cryptoki_need_to_create_threads);
        errorMap.put(0xa, R.string.cryptoki_cant_lock);

        errorMap.put(0x10, R.string.cryptoki_attribute_read_only);
        errorMap.put(0x11, R.string.cryptoki_attribute_sensitive);
        errorMap.put(0x12, R.string.cryptoki_attribute_type_invalid);
        errorMap.put(0x13, R.string.cryptoki_attribute_value_invalid);

        errorMap.put(0x20, R.string.cryptoki_data_invalid);
        errorMap.put(0x21, R.string.cryptoki_data_len_range);

        errorMap.put(0x30, R.string.cryptoki_device_error);
        errorMap.put(0x31, R.string.cryptoki_device_memory);
        errorMap.put(0x32, R.string.cryptoki_device_removed);

        errorMap.put(0x40, R.string.cryptoki_encrypted_data_invalid);
        errorMap.put(0x41, R.string.cryptoki_encrypted_data_len_rang);

        errorMap.put(0x50, R.string.cryptoki_function_canceled);
        errorMap.put(0x51, R.string.cryptoki_function_not_parallel);
        errorMap.put(0x54, R.string.cryptoki_function_not_supported);

        errorMap.put(0x60, R.string.cryptoki_key_handle_invalid);
        errorMap.put(0x62, R.string.cryptoki_key_size_range);
        errorMap.put(0x63, R.string.cryptoki_key_type_inconsistent);
        // 0xA4 is put here rather than beside 0xa0 to 0xa3; HashMap ignores insertion order, so
        // this placement has no effect on lookup.
        errorMap.put(0xA4, R.string.cryptoki_pin_locked);

        errorMap.put(0x64, R.string.cryptoki_key_not_needed);
        errorMap.put(0x65, R.string.cryptoki_key_changed);
        errorMap.put(0x66, R.string.cryptoki_key_needed);
        errorMap.put(0x67, R.string.cryptoki_key_indigistible);
        errorMap.put(0x68, R.string.cryptoki_function_not_permitted);
        errorMap.put(0x69, R.string.cryptoki_key_not_wrappable);
        errorMap.put(0x6a, R.string.cryptoki_key_unextractable);

        errorMap.put(0x70, R.string.cryptoki_mechanism_invalid);
        errorMap.put(0x71, R.string.cryptoki_mechanism_param_invalid);
        errorMap.put(0x82, R.string.cryptoki_object_handle_invalid);

        errorMap.put(0x90, R.string.cryptoki_operation_active);
        errorMap.put(0x91, R.string.cryptoki_operation_not_initialized);

        errorMap.put(0xa0, R.string.cryptoki_pin_incorrect);
        errorMap.put(0xa1, R.string.cryptoki_pin_invalid);
        errorMap.put(0xa2, R.string.cryptoki_pin_len_range);
        errorMap.put(0xa3, R.string.cryptoki_pin_expired);

        errorMap.put(0xb0, R.string.cryptoki_session_closed);
        errorMap.put(0xb1, R.string.cryptoki_session_count);
        errorMap.put(0xb3, R.string.cryptoki_handle_invalid);
        errorMap.put(0xb4, R.string.cryptoki_session_parallel_not_supported);
        errorMap.put(0xb5, R.string.cryptoki_session_read_only);
        errorMap.put(0xb6, R.string.cryptoki_session_exists);
        errorMap.put(0xb7, R.string.cryptoki_session_read_only_exists);
        errorMap.put(0xb8, R.string.cryptoki_session_read_write_so_exists);

        errorMap.put(0xc0, R.string.cryptoki_siganture_invalid);
        errorMap.put(0xc1, R.string.cryptoki_siganture_len_range);

        errorMap.put(0xd0, R.string.cryptoki_template_incomplete);
        errorMap.put(0xd1, R.string.cryptoki_template_inconsistent);

        errorMap.put(0xe0, R.string.cryptoki_token_not_present);
        errorMap.put(0xe1, R.string.cryptoki_token_not_recognized);
        errorMap.put(0xe2, R.string.cryptoki_token_write_protected);

        errorMap.put(0xf0, R.string.cryptoki_unwrapping_key_handle_invalid);
        errorMap.put(0xf1, R.string.cryptoki_unwrapping_key_size_range);
        errorMap.put(0xf2, R.string.cryptoki_unwrapping_key_type_inconsistent);

        errorMap.put(0x100, R.string.cryptoki_user_already_logged_in);
        errorMap.put(0x101, R.string.cryptoki_user_not_logged_in);
        errorMap.put(0x102, R.string.cryptoki_user_pin_not_initialized);
        errorMap.put(0x103, R.string.cryptoki_user_type_invalid);
        errorMap.put(0x104, R.string.cryptoki_user_another_already_logged_in);
        errorMap.put(0x105, R.string.cryptoki_user_too_many_types);

        errorMap.put(0x110, R.string.cryptoki_wrapped_key_invalid);
        errorMap.put(0x112, R.string.cryptoki_wrapped_key_len_range);
        errorMap.put(0x113, R.string.cryptoki_wrapping_key_handle_invalid);
        errorMap.put(0x114,R.string.cryptoki_wrapping_key_size_range);
        errorMap.put(0x115, R.string.cryptoki_wrapping_key_type_inconsistent);

        errorMap.put(0x120, R.string.cryptoki_random_seed_not_supported);
        errorMap.put(0x121, R.string.cryptoki_random_no_rng);

        errorMap.put(0x130, R.string.cryptoki_domain_params_invalid);

        errorMap.put(0x150,R.string.cryptoki_buffer_too_small);
        errorMap.put(0x160,R.string.cryptoki_saved_state_invalid);
        errorMap.put(0x170,R.string.cryptoki_information_sensitive);
        errorMap.put(0x180,R.string.cryptoki_state_unsaveable);

        errorMap.put(0x190, R.string.cryptoki_not_initialized);
        errorMap.put(0x191, R.string.cryptoki_already_initialized);

        errorMap.put(0x1a0, R.string.cryptoki_mutex_bad);
        errorMap.put(0x1a1, R.string.cryptoki_mutex_not_locked);


        //CLOUD ERROR REQUESTS
        errorMap.put(CLOUD_GENERIC_ERROR, R.string.cryptoki_general_error);
        // The generic and service-unavailable cloud codes reuse the same general error text as
        // PKCS#11 code 0x5, so the user cannot tell these three apart from the message alone.
        errorMap.put(CLOUD_SERVICE_UNAVAILABLE, R.string.cryptoki_general_error);
        errorMap.put(CLOUD_INVALID_CREDENTIALS, R.string.invalid_credentials);
        errorMap.put(CLOUD_PIN_INVALID, R.string.pin_invalid);
        errorMap.put(CLOUD_TOKEN_LOCKED, R.string.token_locked);
        errorMap.put(CLOUD_TOKEN_NOT_FOUND, R.string.token_not_found);
        errorMap.put(CLOUD_OTP_INVALID, R.string.the_entered_otp_is_invalid);
        errorMap.put(CLOUD_OTP_MAX_ATTEMPTS, R.string.otp_the_maximum_number_of_attempts_has_been_reached);
        errorMap.put(CLOUD_AUTHENTICATION_REFUSED, R.string.authentication_refused);
        errorMap.put(CLOUD_MISSING_PARAMETER, R.string.missing_parameter);
        errorMap.put(CLOUD_INTERNAL_SERVER_ERROR, R.string.internal_server_error);
        errorMap.put(CLOUD_JSON_REQUEST_ERROR, R.string.invalid_input_json);
        errorMap.put(CLOUD_JSON_RESPONSE_ERROR, R.string.invalid_server_response);
        errorMap.put(CLOUD_SERVER_CONNECTION_SETUP_FAILED, R.string.server_connection_setup_failed);

        // Literal codes with no named constant. Values inside this run that are not listed, such
        // as -2080374778, have no entry and follow the same fallback paths as any unknown code.
        errorMap.put(-2080374783, R.string.qdigitsign_error_unexpected);
        errorMap.put(-2080374782, R.string.qdigitsign_error_file_not_found);
        errorMap.put(-2080374781, R.string.qdigitsign_error_detached_pkcs7);
        errorMap.put(-2080374780, R.string.qdigitsign_error_cert_revoked);
        errorMap.put(-2080374779, R.string.qdigitsign_error_invalid_file);
        errorMap.put(-2080374777, R.string.qdigitsign_error_invalid_alias);
        errorMap.put(-2080374775, R.string.qdigitsign_error_cert_invalid);
        errorMap.put(-2080374774, R.string.qdigitsign_error_cert_expired);
        errorMap.put(-2080374772, R.string.qdigitsign_error_cert_notfound);
        errorMap.put(-2080374771, R.string.qdigitsign_error_network);
        errorMap.put(-2080374770, R.string.qdigitsign_error_server_error);
        errorMap.put(-2080374769, R.string.qdigitsign_error_invalid_otp);
        errorMap.put(-2080374768, R.string.qdigitsign_error_invalid_x509);
        errorMap.put(-2080374767, R.string.qdigitsign_error_encrypted_file);

        //timestamp special
        errorMap.put(-2080374766, R.string.timestamp_error_incorrect_parameters);
        errorMap.put(-2080374765, R.string.timestamp_error_server_response_invalid);
        errorMap.put(-2080374764, R.string.timestamp_error_timestamp_token_invalid);
        errorMap.put(-2080374763, R.string.timestamp_error_on_writing_timestamp_file);
        // Shares its message with -2080374765, so both codes show the same timestamp text.
        errorMap.put(-2080374762, R.string.timestamp_error_server_response_invalid);
        errorMap.put(-2080374761, R.string.timestamp_error_filetype_invalid);

    }

    /**
     * Converts a code to user text through the application-wide context from BaseBit4idApplication
     * rather than an Activity, so it needs no screen at hand; unmapped codes return the
     * cryptoki_unknown_error string. A null errCode throws NullPointerException when unboxed.
     */
    public static String getErrorMessage(Long errCode) {
        String error_to_be_showed = "";
        // The long is narrowed to int, keeping only its low 32 bits, so any long with matching low
        // bits hits the same entry: 4294967301L narrows to 5 and returns the PKCS#11 general-error
        // text. containsKey and get repeat the same cast, so they agree on the key.
        if (errorMap.containsKey((int) errCode.longValue()) == false) {
            error_to_be_showed = BaseBit4idApplication.getAppContext().getString( R.string.cryptoki_unknown_error);
        } else
            error_to_be_showed = BaseBit4idApplication.getAppContext().getString(errorMap.get((int) errCode.longValue()));

        return error_to_be_showed;

    }

    /**
     * Resolves err and displays it through showErrorMessage using the given Activity's resources;
     * unlike getErrorMessage it takes an Integer directly with no narrowing, and every failure
     * ends in the generic cloud message rather than the unknown-error text.
     */
    public static void showError(final Activity context, final Integer err) {
        try {

            // For an unmapped or null err, the fallback key -1 has no entry, so get returns null;
            // unboxing that null for getString throws NullPointerException, which the catch turns
            // into the CLOUD_GENERIC_ERROR message.
            showErrorMessage(context, context.getString(errorMap.containsKey(err) ? errorMap.get(err) : errorMap.get(-1)));
        } catch (Exception e) {

            // Also catches any exception from getString or showErrorMessage, such as a missing
            // resource; this fallback call has no guard of its own, so an exception here
            // propagates to the caller.
            showErrorMessage(context, context.getString(errorMap.get(ErrorMessage.CLOUD_GENERIC_ERROR)));
        }
    }

    /**
     * Can be called from any thread: runOnUiThread runs the Runnable at once when already on the
     * main thread and otherwise queues it there. The message is captured as a final parameter for
     * use inside the Runnable.
     */
    public static void showErrorMessage(final Activity context, final String message) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(context, ShowMessageActivity.class);
                // Extra names are fixed literals; whatever reads this intent must use "ERROR" and
                // "MESSAGE" exactly, and ERROR is always true on this path.
                intent.putExtra("ERROR", true);
                intent.putExtra("MESSAGE", message);
                context.startActivity(intent);
            }
        });
    }


}
