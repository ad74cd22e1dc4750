package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

/**
 * Static entry point: holds option keys, file types and error codes, and creates one
 * DigitSignAction per operation. Not instantiable.
 */
public class DigitSign {
	/**
	 * Constants used to set the digital signature options.
	 */
	public static final int DIGITSIGN_OPT_PKCS11 = 1;
	public static final int DIGITSIGN_OPT_SLOT = 2;
	public static final int DIGITSIGN_OPT_PIN = 3;
	public static final int DIGITSIGN_OPT_ALIAS = 4;
	public static final int DIGITSIGN_OPT_CADES = 5;
	public static final int DIGITSIGN_OPT_DETACHED = 6;
	public static final int DIGITSIGN_OPT_INPUTFILE = 7;
	public static final int DIGITSIGN_OPT_OUTPUTFILE = 8;
	public static final int DIGITSIGN_OPT_INPUTFILE_TYPE = 9;
	public static final int DIGITSIGN_OPT_TSA_URL = 10;
	public static final int DIGITSIGN_OPT_TSA_USERNAME = 11;
	public static final int DIGITSIGN_OPT_TSA_PASSWORD = 12;
	public static final int DIGITSIGN_OPT_VERIFY_REVOCATION = 13;
	public static final int DIGITSIGN_OPT_LOG_LEVEL = 14;
	public static final int DIGITSIGN_OPT_LOG_FILE = 15;
	public static final int DIGITSIGN_OPT_INPUTFILE_PLAINTEXT = 16;
	public static final int DIGITSIGN_OPT_LTV = 17;
	public static final int DIGITSIGN_OPT_PDF_SUBFILTER = 18;
	public static final int DIGITSIGN_OPT_CONFIG_FILE = 19;
	public static final int DIGITSIGN_OPT_PROXY = 20;
	public static final int DIGITSIGN_OPT_PROXY_PORT = 21;
	public static final int DIGITSIGN_OPT_PROXY_USRPASS = 22;
	public static final int DIGITSIGN_OPT_OID_MAP_FILE = 23;
	public static final int DIGITSIGN_OPT_TCP_TIMEOUT = 24;
	/**
	 * Option keys are not contiguous and not grouped by line number; the third-line value is 25
	 * while the other PDF line keys are 26 and up, so match values exactly rather than by range.
	 */
	public static final int DIGITSIGN_OPT_PDF_FIRST_LINE_VALUE = 26;
	public static final int DIGITSIGN_OPT_PDF_FOURTH_LINE_VALUE = 27;
	public static final int DIGITSIGN_OPT_PDF_PAGE = 28;
	public static final int DIGITSIGN_OPT_PDF_LEFT = 29;
	public static final int DIGITSIGN_OPT_PDF_BOTTOM = 30;
	public static final int DIGITSIGN_OPT_PDF_WIDTH = 31;
	public static final int DIGITSIGN_OPT_PDF_HEIGHT = 32;
	public static final int DIGITSIGN_OPT_PDF_IMAGEPATH = 33;
	public static final int DIGITSIGN_OPT_PDF_DESCRIPTION = 38;
	public static final int DIGITSIGN_OPT_PDF_IMAGEPOSITION = 40;
	public static final int DIGITSIGN_OPT_PDF_LINESPACE = 41;
	public static final int DIGITSIGN_OPT_PDF_FONTSIZE = 42;
	public static final int DIGITSIGN_OPT_PDF_FIRST_LINE_LABEL = 51;
	public static final int DIGITSIGN_OPT_PDF_THIRD_LINE_LABEL = 52;
	public static final int DIGITSIGN_OPT_PDF_FOURTH_LINE_LABEL = 53;
	public static final int DIGITSIGN_OPT_PDF_THIRD_LINE_VALUE = 25;
	public static final int DIGITSIGN_OPT_X509 = 64;
	public static final int DIGITSIGN_OPT_PDF_FONT_NAME = 67;
	public static final int DIGITSIGN_OPT_PDF_FONT_PATH = 68;
	public static final int DIGITSIGN_OPT_PDF_SECOND_LINE_LABEL = 69;
	public static final int DIGITSIGN_OPT_PDF_SECOND_LINE_VALUE = 70;
	public static final int DIGITSIGN_OPT_PDF_FIFTH_LINE_LABEL = 71;
	public static final int DIGITSIGN_OPT_PDF_FIFTH_LINE_VALUE = 72;
	public static final int DIGITSIGN_OPT_TSA_OID = 73;
	public static final int DIGITSIGN_OPT_VOL_URL = 74;
	public static final int DIGITSIGN_OPT_VOL_USERNAME = 75;
	public static final int DIGITSIGN_OPT_VOL_PASSWORD = 76;
	public static final int DIGITSIGN_OPT_PDF_FULL_IMAGEPATH = 78;

	/* Constants that specifies the type of PDF SUBFILTER.  */
	public static final String DIGITSIGN_PDF_SUBFILTER_PKCS_DETACHED = "adbe.pkcs7.detached";
	public static final String DIGITSIGN_PDF_SUBFILTER_ETSI_CADES = "ETSI.CAdES.detached";

	/**
	 * Constants that specifies the type of the file that must be
	 * signed.
	 */
	public static final int DIGITSIGN_FILETYPE_AUTO = 0x08;
	public static final int DIGITSIGN_FILETYPE_P7M = 0x01;
	public static final int DIGITSIGN_FILETYPE_PDF = 0x02;
	public static final int DIGITSIGN_FILETYPE_M7M = 0x03;
	public static final int DIGITSIGN_FILETYPE_TSD = 0x06;
	public static final int DIGITSIGN_FILETYPE_TST = 0x05;
	public static final int DIGITSIGN_FILETYPE_TSR = 0x04;
	public static final int DIGITSIGN_FILETYPE_XML = 0x07;
	public static final int DIGITSIGN_FILETYPE_PLAINTEXT = 0x00;

	/**
	 * Constants used to set in which algorithm you want digest the sign.
	 */
	public static final int DIGITSIGN_ALGO_SHA1 = 0x01;
	public static final int DIGITSIGN_ALGO_SHA256 = 0x02;
	public static final int DIGITSIGN_ALGO_SHA512 = 0x03;
	public static final int DIGITSIGN_ALGO_MD5 = 0x04;

	/**
	 * Constants used to set the log type severity.
	 */
	public static final int LOG_TYPE_ERROR = 0x01;
	public static final int LOG_TYPE_WARNING = 0x02;
	public static final int LOG_TYPE_MESSAGE = 0x03;
	public static final int LOG_TYPE_DEBUG = 0x04;

	/**
	 * These constants are used for retrieving a CRL or OCSP file.
	 */
	public static final int TYPE_OCSP = 0x01;
	public static final int TYPE_CRL = 0x02;

	/*!
	 * \enum qDigitSign_Option
	 * Constants values used to set some options.
	 */
	public static final int DIGITSIGN_OPT_CIPHER_ALGO = 0x4D;


	/**
	 * Every SDK error is this base plus a small offset, so errors stay distinct from other return
	 * values. Example: UNEXPECTED = -2080374784 + 1 = -2080374783.
	 */
	private static final long 	DIGITSIGN_ERROR_BASE = -2080374784;				/*!< It is an internal codification to distinguish SDK errors. */

	/**
	 * Offsets are not in declaration order and some (6, 8, 11) are unused here; check the offset,
	 * not the position, when adding a code.
	 */
	public static final long 	DIGITSIGN_ERROR_UNEXPECTED = (DIGITSIGN_ERROR_BASE + 1);				/*!< It is returned when an internal unexpected error is occured. */
	public static final long 	DIGITSIGN_ERROR_INVALID_ALIAS = (DIGITSIGN_ERROR_BASE + 7);				/*!< It is returned when you have loaded a pkcs11 module but
                                                          the list of provided devices is empty. */

	public static final long 	DIGITSIGN_ERROR_CERT_EXPIRED = (DIGITSIGN_ERROR_BASE + 10);				/*!< It is returned when the certificate used is expired. */
	public static final long 	DIGITSIGN_ERROR_CERT_INVALID = (DIGITSIGN_ERROR_BASE + 9);				/*!< It is returned when the certificate used is invalid. */
	public static final long 	DIGITSIGN_ERROR_CERT_REVOKED = (DIGITSIGN_ERROR_BASE + 4);				/*!< It is returned when the certificate used is revoked. */
	public static final long 	DIGITSIGN_ERROR_DETACHED_PKCS7 = (DIGITSIGN_ERROR_BASE + 3);				/*!< It is returned when a file p7m is expected as unique input file but a pkcs7
                                                               detached is provided. */

	public static final long 	DIGITSIGN_ERROR_FILE_NOT_FOUND = (DIGITSIGN_ERROR_BASE + 2);				/*!< It is returned when a file specified as input in not found. */

	public static final long 	DIGITSIGN_ERROR_INVALID_FILE = (DIGITSIGN_ERROR_BASE + 5);				/*!< It is returned when a file included into a p7m or m7m is not valid. */
	public static final long 	DIGITSIGN_ERROR_CERT_NOTFOUND = (DIGITSIGN_ERROR_BASE + 12);				/*!< Trying to sign, but valid certs of the user where not found */

    public static final long 	DIGITSIGN_ERROR_NETWORK = (DIGITSIGN_ERROR_BASE + 13);				/*!< There was an error with the network in order to perform the action requested */
    public static final long 	DIGITSIGN_ERROR_SERVER_ERROR = (DIGITSIGN_ERROR_BASE + 14);				/*!< The signature server had some problems while trying to perform the requested operation */
    public static final long 	DIGITSIGN_ERROR_INVALID_OTP = (DIGITSIGN_ERROR_BASE + 15);				/*!< The signature server didn't recognize the OTP */
    public static final long 	DIGITSIGN_ERROR_INVALID_X509 = (DIGITSIGN_ERROR_BASE + 16);				/*!< The X509 file name, contains in it a string not comply with the requirements */
    public static final long 	DIGITSIGN_ERROR_ENCRYPTED_FILE = (DIGITSIGN_ERROR_BASE + 17);				/*!< The File seems to be encrypted */
    public static final long 	DIGITSIGN_ERROR_INVALID_TSOPT = (DIGITSIGN_ERROR_BASE + 18);				/*!< The TSA Options string, contains in it a string not comply with the requirements */
    public static final long 	DIGITSIGN_ERROR_INVALID_VERIFY_SERVER_RESPONSE = (DIGITSIGN_ERROR_BASE + 22);				/*!< The Verify operation returned a not valid response */
    public static final long 	DIGITSIGN_ERROR_INVALID_FILE_TYPE = (DIGITSIGN_ERROR_BASE + 23);				/*!< The used activator requires a specific file type  */
    public static final long 	DIGITSIGN_ERROR_NO_DETACHED_FILE = (DIGITSIGN_ERROR_BASE + 24);				/*!< The used activator requires a detached file  */
    public static final long 	DIGITSIGN_ERROR_INVALID_TS_RESPONSE = (DIGITSIGN_ERROR_BASE + 19);				/*!< The timestamp server produced a not valid response  */
    public static final long 	DIGITSIGN_ERROR_INVALID_TS_TOKEN = (DIGITSIGN_ERROR_BASE + 20);				/*!< The timestamp server produced a not valid token */
    public static final long 	DIGITSIGN_ERROR_TS_ENVELOPING = (DIGITSIGN_ERROR_BASE + 21);				/*!< The activator requires and enveloped timestamp */



	/**
	 * Native Interface methods
	 */

	public static long setOption(int optID, String data) {
		return QDigitSignWrapper.qdigitsign_set_string(optID, data);
	}
        
	/**
	 * Releases global native state; any action created before it should already have been
	 * deinitialised.
	 */
	public static void cleanup() {
		QDigitSignWrapper.qdigitsign_cleanup();
	}

	/* Protect the constructor because the class is a wrapper*/
	private DigitSign() { }

	/**
	 * The mode is sent to native code by its ordinal, so reordering SignerMode constants changes
	 * which provider is chosen.
	 */
	public static DigitSignAction getSigner(SignerMode mode, AssetManager am) {
		return new Signer(mode, am);
	}

	/**
	 * Same as the other overload with SignerMode.DEFAULT_PROVIDER.
	 */
	public static DigitSignAction getSigner(AssetManager am) {
		return new Signer(am);
	}

	public static DigitSignAction getVerifier(AssetManager am) {
		return new Verifier(am);
	}

	public static DigitSignAction getTimeStamper(AssetManager am) {
		return new TimeStamper(am);
	}

	public static DigitSignAction getUnWrapper(AssetManager am) {
		return new UnWrapper(am);
	}

	public static DigitSignAction getDecipher(AssetManager am) {
		return new Decipher(am);
	}

	public static DigitSignAction getCipher(AssetManager am) {
		return new Cipher(am);
	}
}
