/*
 * Unchecked exception that carries a PKCS#11 return code, together with the named int codes that
 * code can be compared against. The codes include the standard CKR_ values, the range from
 * CKR_VENDOR_DEFINED upward, and two further groups of values with bit 31 set. Each constructor
 * stores the raw code, which getCKR returns. Each constructor also builds the message from the
 * code written as eight hex digits and the text that errorToString finds in the shared ERROR_NAMES
 * table. Because it extends RuntimeException, callers may throw it without declaring it.
 */
package com.belvovio.android.mwlibrary;

import java.util.Map;

/**
 * PKCS#11 Exception
 *
 */
public class Pkcs11Exception extends RuntimeException {	
	private static final long serialVersionUID = 2900844401524452235L;
	
	/**
	 * Shared by every instance and filled once, when the class is initialized, by passing this
	 * class object. The int codes below are compile-time constants, so they already hold their
	 * values while this initializer runs, even though they are declared after it.
	 */
	private static final Map<Integer, String> ERROR_NAMES = C.createI2SMap(Pkcs11Exception.class);
	/**
	 * Holds the raw code passed to a constructor. It is assigned only in the two constructors and
	 * no setter is shown, so it stays fixed for the life of the exception.
	 */
	private int ckr;
	
	/**
	 * CKR_OK (zero) is the success value, so a thrown instance normally holds some other code. The
	 * low values up to 0x0A are general failures not tied to an object or operation.
	 */
	public static final int CKR_OK                          = 0x00000000;
	public static final int CKR_CANCEL                      = 0x00000001;
	public static final int CKR_HOST_MEMORY                 = 0x00000002;
	public static final int CKR_SLOT_ID_INVALID             = 0x00000003;
	public static final int CKR_FLAGS_INVALID               = 0x00000004;
	public static final int CKR_GENERAL_ERROR               = 0x00000005;
	public static final int CKR_FUNCTION_FAILED             = 0x00000006;
	public static final int CKR_ARGUMENTS_BAD               = 0x00000007;

	public static final int CKR_NO_EVENT                    = 0x00000008;
	public static final int CKR_NEED_TO_CREATE_THREADS      = 0x00000009;
	public static final int CKR_CANT_LOCK                   = 0x0000000A;

	/**
	 * The standard codes that follow are grouped by their second hex digit: 0x1x for attributes,
	 * 0x2x for data, 0x3x for the device, 0x4x for encrypted input and 0x5x for function state.
	 */
	public static final int CKR_ATTRIBUTE_READ_ONLY         = 0x00000010;
	public static final int CKR_ATTRIBUTE_SENSITIVE         = 0x00000011;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID      = 0x00000012;
	public static final int CKR_ATTRIBUTE_VALUE_INVALID     = 0x00000013;
	public static final int CKR_DATA_INVALID                = 0x00000020;
	public static final int CKR_DATA_LEN_RANGE              = 0x00000021;
	public static final int CKR_DEVICE_ERROR                = 0x00000030;
	public static final int CKR_DEVICE_MEMORY               = 0x00000031;
	public static final int CKR_DEVICE_REMOVED              = 0x00000032;
	public static final int CKR_ENCRYPTED_DATA_INVALID      = 0x00000040;
	public static final int CKR_ENCRYPTED_DATA_LEN_RANGE    = 0x00000041;
	public static final int CKR_FUNCTION_CANCELED           = 0x00000050;
	public static final int CKR_FUNCTION_NOT_PARALLEL       = 0x00000051;
	public static final int CKR_FUNCTION_PARALLEL           = 0x00000052;

	public static final int CKR_FUNCTION_NOT_SUPPORTED      = 0x00000054;

	public static final int CKR_KEY_HANDLE_INVALID          = 0x00000060;
	public static final int CKR_KEY_SENSITIVE               = 0x00000061;

	public static final int CKR_KEY_SIZE_RANGE              = 0x00000062;
	public static final int CKR_KEY_TYPE_INCONSISTENT       = 0x00000063;

	public static final int CKR_KEY_NOT_NEEDED              = 0x00000064;
	public static final int CKR_KEY_CHANGED                 = 0x00000065;
	public static final int CKR_KEY_NEEDED                  = 0x00000066;
	public static final int CKR_KEY_INDIGESTIBLE            = 0x00000067;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED  = 0x00000068;
	public static final int CKR_KEY_NOT_WRAPPABLE           = 0x00000069;
	public static final int CKR_KEY_UNEXTRACTABLE           = 0x0000006A;

	public static final int CKR_KEY_PARAMS_INVALID          = 0x0000006B;

	/**
	 * The 0x7x codes cover mechanisms, 0x8x objects and 0x9x operation state, for example a second
	 * init call while an operation is already running.
	 */
	public static final int CKR_MECHANISM_INVALID           = 0x00000070;
	public static final int CKR_MECHANISM_PARAM_INVALID     = 0x00000071;

	public static final int CKR_OBJECT_CLASS_INCONSISTENT   = 0x00000080;
	public static final int CKR_OBJECT_CLASS_INVALID        = 0x00000081;
	public static final int CKR_OBJECT_HANDLE_INVALID       = 0x00000082;
	public static final int CKR_OPERATION_ACTIVE            = 0x00000090;
	public static final int CKR_OPERATION_NOT_INITIALIZED   = 0x00000091;

	/**
	 * The PIN codes run from 0xA0 to 0xA4, so a caller can test a failed login with getCKR() ==
	 * CKR_PIN_INCORRECT or CKR_PIN_LOCKED.
	 */
	public static final int CKR_PIN_INCORRECT               = 0x000000A0;
	public static final int CKR_PIN_INVALID                 = 0x000000A1;
	public static final int CKR_PIN_LEN_RANGE               = 0x000000A2;
	public static final int CKR_PIN_EXPIRED                 = 0x000000A3;
	public static final int CKR_PIN_LOCKED                  = 0x000000A4;

	public static final int CKR_SESSION_CLOSED              = 0x000000B0;
	public static final int CKR_SESSION_COUNT               = 0x000000B1;
	public static final int CKR_SESSION_HANDLE_INVALID      = 0x000000B3;
	public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED  = 0x000000B4;
	public static final int CKR_SESSION_READ_ONLY           = 0x000000B5;
	public static final int CKR_SESSION_EXISTS              = 0x000000B6;
	/**
	 * The session codes are not listed in numeric order: this 0xB2 value sits between 0xB6 and
	 * 0xB7, so look a value up by name, not by its position.
	 */
	public static final int CKR_SESSION_EXCLUSIVE_EXISTS    = 0x000000B2;
	public static final int CKR_SESSION_READ_ONLY_EXISTS    = 0x000000B7;
	public static final int CKR_SESSION_READ_WRITE_SO_EXISTS    = 0x000000B8;


	public static final int CKR_SIGNATURE_INVALID           = 0x000000C0;
	public static final int CKR_SIGNATURE_LEN_RANGE         = 0x000000C1;
	public static final int CKR_TEMPLATE_INCOMPLETE         = 0x000000D0;
	public static final int CKR_TEMPLATE_INCONSISTENT       = 0x000000D1;
	public static final int CKR_TOKEN_NOT_PRESENT           = 0x000000E0;
	public static final int CKR_TOKEN_NOT_RECOGNIZED        = 0x000000E1;
	public static final int CKR_TOKEN_WRITE_PROTECTED       = 0x000000E2;

	public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID   = 0x000000F0;
	public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE       = 0x000000F1;
	public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;

	/**
	 * The user and login codes run from 0x100 to 0x105, and the wrapping-key codes after them
	 * start at 0x110.
	 */
	public static final int CKR_USER_ALREADY_LOGGED_IN  = 0x00000100;
	public static final int CKR_USER_NOT_LOGGED_IN      = 0x00000101;
	public static final int CKR_USER_PIN_NOT_INITIALIZED  = 0x00000102;
	public static final int CKR_USER_TYPE_INVALID       = 0x00000103;

	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN    = 0x00000104;
	public static final int CKR_USER_TOO_MANY_TYPES     = 0x00000105;

	public static final int CKR_WRAPPED_KEY_INVALID     = 0x00000110;

	public static final int CKR_WRAPPED_KEY_LEN_RANGE   = 0x00000112;
	public static final int CKR_WRAPPING_KEY_HANDLE_INVALID  = 0x00000113;
	public static final int CKR_WRAPPING_KEY_SIZE_RANGE      = 0x00000114;
	public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT   = 0x00000115;


	public static final int CKR_RANDOM_SEED_NOT_SUPPORTED    = 0x00000120;
	public static final int CKR_RANDOM_NO_RNG               = 0x00000121;
	public static final int CKR_DOMAIN_PARAMS_INVALID       = 0x00000130;
	/**
	 * Some output calls return CKR_BUFFER_TOO_SMALL when the buffer given for the output is
	 * shorter than the result needs.
	 */
	public static final int CKR_BUFFER_TOO_SMALL            = 0x00000150;
	public static final int CKR_SAVED_STATE_INVALID         = 0x00000160;
	public static final int CKR_INFORMATION_SENSITIVE       = 0x00000170;
	public static final int CKR_STATE_UNSAVEABLE            = 0x00000180;
	public static final int CKR_CRYPTOKI_NOT_INITIALIZED    = 0x00000190;
	public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED    = 0x00000191;
	public static final int CKR_MUTEX_BAD                   = 0x000001A0;
	public static final int CKR_MUTEX_NOT_LOCKED            = 0x000001A1;
	public static final int CKR_FUNCTION_REJECTED               = 0x00000200;
	/**
	 * 0x80000000 equals Integer.MIN_VALUE, so this code and every code below it is negative as a
	 * Java int. Compare them with == and never with < or >. The message still shows 0x80000000,
	 * because %x prints an int's bits as unsigned hex.
	 */
	public static final int CKR_VENDOR_DEFINED                          = 0x80000000;
	
	/**
	 * These two codes start with 0x9, apart from the 0x8 range used by the rest. They are also
	 * negative ints, for example 0x90000001 equals -1879048191.
	 */
	public static final int EXPIRED_EXCEPTION                           = 0x90000001;
	public static final int LICENSE_NOT_VALID                           = 0x90000002;
	
	/**
	 * This group mostly lies in 0x80000100 to 0x80000389 and is not sorted by value. Related codes
	 * are spread apart, for example 0x80000101 is listed before 0x80000100.
	 */
	public static final int ERACOM_PTK_TIME_STAMP 						= 0x80000101;	
	public static final int ERACOM_PTK_ERACOM_ERROR 					= 0x80000100;	
	public static final int ERACOM_PTK_MSG_ERROR						= 0x80000300;
	public static final int ERACOM_PTK_BAD_PROTECTION					= 0x80000385;
	public static final int ERACOM_PTK_BAD_REPLY_SIGNATURE 				= 0x80000383;	
 	public static final int ERACOM_PTK_BAD_REPLY		 				= 0x80000388;	
 	public static final int ERACOM_PTK_DEVICE_RESET		 				= 0x80000386;	
 	public static final int ERACOM_PTK_BAD_REQ_SIGNATURE 				= 0x80000382;	
 	public static final int ERACOM_PTK_CANNOT_DERIVE_KEYS 				= 0x80000381;	
 	public static final int ERACOM_PTK_KEY_ROLLOVER 					= 0x80000389;	
 	public static final int ERACOM_PTK_V_CONFIG 						= 0x80000105;	
 	public static final int ERACOM_PTK_NEED_IV_UPDATE 					= 0x80000310;
 	public static final int ERACOM_PTK_DUPLICATE_IV_FOUND 				= 0x80000311;
 	public static final int ERACOM_PTK_NO_SESSION_KEYS 					= 0x80000387;	 	
 	public static final int ERACOM_PTK_SMS_ERROR 						= 0x80000384;		
 	public static final int ERACOM_PTK_OPERATION_NOT_PERMITTED 			= 0x80000131; 
 	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_SAFEBAG_TYPE 	= 0x80000133;	
 	public static final int ERACOM_PTK_PKCS12_DECODE				 	= 0x80000132;	
 	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_PRIVACY_MODE 	= 0x80000134;	
 	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_INTEGRITY_MODE= 0x80000135;	
	 public static final int ERACOM_PTK_AUTHENTICATION_REQUIRED 		 = 0x80000130; 	
	 public static final int ERACOM_PTK_REMOTE_SERVER_ERROR 			 = 0x8000010A; 	
	 public static final int ERACOM_PTK_CSA_HW_ERROR 					 = 0x8000010B; 
	 public static final int ERACOM_PTK_EVENT_LOG_NOT_FULL 			 = 0x80000113; 
	 public static final int ERACOM_PTK_CERT_NOT_VALIDATED 			 = 0x80000107; 	 	 	
	 public static final int ERACOM_PTK_SO_NOT_LOGGED_IN 				 = 0x80000106; 	 	 	
	 public static final int ERACOM_PTK_ACCESS_DENIED 				 = 0x80000102; 	 	 	
	 public static final int ERACOM_PTK_PIN_ALREADY_INITIALIZED 		 = 0x80000108; 	 	 	
	 public static final int ERACOM_PTK_CRYPTOKI_UNUSABLE 		 		 = 0x80000103; 
	 public static final int ERACOM_PTK_ENCODE_ERROR 				 	 = 0x80000104; 
	 public static final int ERACOM_PTK_NO_CHALLENGE 					 = 0x80000110; 
	 public static final int ERACOM_PTK_RESPONSE_INVALID 				 = 0x80000111; 
	 public static final int ERACOM_PTK_OBJECT_READ_ONLY 				 = 0x80000114;
	 public static final int ERACOM_PTK_NOT_ADMIN_TOKEN 				 = 0x80000117;
	 public static final int ERACOM_PTK_TOKEN_NOT_INITIALIZED 			 = 0x80000116;
	 public static final int ERACOM_PTK_TOKEN_READ_ONLY 				 = 0x80000115;
 	 /**
 	  * This host code, 0x80001000, begins a separate range that the packing and request codes
 	  * further down continue.
 	  */
 	 public static final int ERACOM_PTK_HOST_ERROR 						 = 0x80001000;
	 public static final int ERACOM_PTK_VALUE_NOT_ODD_PARITY 			 = 0x80000140;
	 // Messaggi di errore relativi al WLD Config
	 public static final int ERACOM_PTK_WLD_ERROR                    = 0x80002000;
	 /**
	  * The configuration codes from 0x80002001 to 0x80002010 are listed out of order. For example,
	  * 0x80002003 comes after 0x80002006.
	  */
	 public static final int ERACOM_PTK_WLD_CONFIG_NOT_FOUND         = 0x80002001;
	 public static final int ERACOM_PTK_WLD_CONFIG_TOKEN_LABEL_LEN   = 0x80002004;
	 public static final int ERACOM_PTK_WLD_CONFIG_TOKEN_SERIAL_NUM_LEN = 0x80002005;
	 public static final int ERACOM_PTK_WLD_CONFIG_SLOT_DESCRIPTION_LEN = 0x80002006;
	 public static final int ERACOM_PTK_WLD_CONFIG_NO_TOKEN_LABEL    = 0x80002003;
	 public static final int ERACOM_PTK_WLD_CONFIG_ITEM_READ_FAILED  = 0x80002002;
	 public static final int ERACOM_PTK_WLD_CONFIG_ITEM_FORMAT_INVALID = 0x80002007;
	 public static final int ERACOM_PTK_WLD_LOGIN_CACHE_INCONSISTENT = 0x80002010;
	 public static final int ERACOM_PTK_HIMK_NOT_FOUND               = 0x80001400;
	 public static final int ERACOM_PTK_EXTERN_DCP_ERROR             = 0x80001386;
	 
	 /**
	  * These four codes are listed as 0x80001004, 0x80001002, 0x80001003 and 0x80001001, which
	  * fills the range above ERACOM_PTK_HOST_ERROR.
	  */
	 public static final int ERACOM_PTK_BAD_PARAM_PACKING             = 0x80001004;
	 public static final int ERACOM_PTK_BAD_ATTRIBUTE_PACKING         = 0x80001002;
	 public static final int ERACOM_PTK_BAD_ATTRIBUTE_COUNT           = 0x80001003;
	 public static final int ERACOM_PTK_BAD_REQUEST                   = 0x80001001;
	
	
	/**
	 * Looks up the text for ckr in ERROR_NAMES. Both constructors call it, so the text it returns
	 * becomes part of every message this class builds.
	 */
	public static final String errorToString(int ckr) {
		return C.i2s(ERROR_NAMES, "", ckr);	
	}
		
	/**
	 * Builds the message as "0x" plus eight zero-padded lowercase hex digits, a colon, then the
	 * looked-up text. For example, 0xA0 gives "0x000000a0: " followed by the text for that code.
	 */
	public Pkcs11Exception(int ckr) {
		super(String.format("0x%08x: %s", ckr, errorToString(ckr)));
		this.ckr = ckr;
	}

    /**
     * Adds the caller's message after the code and its text, separated by " : ". For example,
     * ("login", 0xA0) gives "0x000000a0: <text> : login".
     */
    public Pkcs11Exception(String message, int ckr){
        super(String.format("0x%08x: %s : %s", ckr, errorToString(ckr), message));
        this.ckr = ckr;
    }
	
	/**
	 * Returns the code unchanged, including a negative int for codes with bit 31 set. Callers test
	 * it against the constants above, not the message string.
	 */
	public int getCKR() {
		return ckr;
	}
}
