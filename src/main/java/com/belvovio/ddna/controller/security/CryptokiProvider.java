/*
 * Wraps the PKCS#11 library in one shared instance that reads, deletes and signs with objects on
 * the first token slot and manages its PINs. Most operations create their own library instance and
 * initialize it. They then find the token through getToken(), open a serial read-write session,
 * and close the session and finalize the instance in finally. Signing instead uses a long-lived
 * session held in authSession and authCryptoki: openSession(Context) must run first, setPin()
 * supplies the PIN, and sign() logs in and out around each signature. openSession, closeSession
 * and sign share the instance lock, and closeSession() releases the old objects on a background
 * thread.
 */
package com.belvovio.ddna.controller.security;

import android.content.Context;

import com.belvovio.android.mwlibrary.Constants;
import com.belvovio.android.mwlibrary.CryptokiAttribute;
import com.belvovio.android.mwlibrary.CryptokiObject;
import com.belvovio.android.mwlibrary.CryptokiObjects;
import com.belvovio.android.mwlibrary.JPkcs11;
import com.belvovio.android.mwlibrary.Key;
import com.belvovio.android.mwlibrary.Mechanism;
import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.android.mwlibrary.Pkcs11Factory;
import com.belvovio.android.mwlibrary.PrivateKey;
import com.belvovio.android.mwlibrary.Session;
import com.belvovio.android.mwlibrary.Slot;
import com.belvovio.android.mwlibrary.SlotList;
import com.belvovio.android.mwlibrary.Token;
import com.belvovio.android.mwlibrary.X509Certificate;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.core.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CryptokiProvider {

	/**
	 * Result of getCertificatesIfNeeded(): the token serial that was read, plus the certificates,
	 * which default to an empty array rather than null.
	 */
	public class CertificateResult {
		public String serialNumber;
		public CryptokiCertificate[] certificates = new CryptokiCertificate[0];
	}

	/**
	 * PIN that sign() uses for its login on the long-lived session; replaced by setPin() and kept
	 * for the life of the shared instance.
	 */
	private String _cachedPin = "";

	private static CryptokiProvider _instance;
	/**
	 * Count argument passed to each find() call that returns a list of objects.
	 */
	private static final int MAX_OBJECT_COUNT = 256;

	/**
	 * Long-lived session for sign(), paired with authCryptoki. Both are set in
	 * openSession(Context) and cleared together in closeSession(), and whenever authSession is
	 * non-null, authCryptoki is too.
	 */
	private Session authSession = null;
	private JPkcs11 authCryptoki = null;

	private CryptokiProvider() {


	}

	/**
	 * Lazily creates the shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static CryptokiProvider getInstance() {
		if (_instance == null) {
			_instance = new CryptokiProvider();
		}
		return _instance;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

	}

	// session constants
	private static final int CKF_SERIAL_SESSION    = (1<<2);
	/**
	 * Flags combined for every session opened here: 4 | 2 = 6, a serial read-write session.
	 */
	private static final int CKF_RW_SESSION        = (1<<1);

	/**
	 * Opens the long-lived session used by sign(). Does nothing when no device is configured.
	 * Because the inner check repeats the outer one, an existing session is kept only while a
	 * reader connection is pending; otherwise the current ones are closed and a new library
	 * instance and session replace them.
	 */
	public synchronized void openSession(Context context) throws CryptokiException {


		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> openSession() called: " + Thread.currentThread().getName());

		if (!PreferencesManager.hasDevice()) {
			return;
		}

		boolean hasPendingConnection = BTReaderNG.getPendingConnection(PreferencesManager.getCurrentDevice().getName()) != null;

		// reuse the existing session while a reader connection is pending
		if (authSession != null) {
			if (authSession == null || hasPendingConnection) {
				// Binds the library instance to the calling thread before reuse, as sign() also
				// does before each use.
				authCryptoki.AttachToCurrentThread();
				return;
			}
		}
		// Hands any current session and library off to a background close, so both fields are null
		// before the new ones are assigned.
		closeSession(context);

		// The instance is assigned before the session is opened. If initialize() or getToken()
		// throws, the exception propagates and authSession stays null, so a later sign() reports
		// ERROR_AUTHENTICATION_FAILED.
		authCryptoki = Pkcs11Factory.CreateJPkcs11(context);
		authCryptoki.initialize();
		authSession = getToken(authCryptoki).openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION);

		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> openSession() called: " + Thread.currentThread().getName());
	}

	/**
	 * Returns at once; the fields are cleared here and the old session and library are closed
	 * later on another thread, which touches only those old objects.
	 */
	public synchronized void closeSession(final Context context) {


		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> closeSession() called authSession is null: "  + (authSession == null) + " " + Thread.currentThread().getName());

		if (authSession != null) {
			// close the session and release the library on a background thread
			final Session session = authSession;
			final JPkcs11 cryptoki = authCryptoki;
			// The old objects are copied into locals first so the thread can release them. The
			// fields are cleared under the lock, so a following openSession() or sign() sees no
			// session.
			authSession = null;
			authCryptoki = null;

			new Thread(new Runnable() {
				@Override
				public void run() {

					Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Thread run() called authSession is null: " + (authSession == null) + " " + Thread.currentThread().getName());

					// The worker thread binds itself to the library before closing the session,
					// then finalizes the instance.
					cryptoki.AttachToCurrentThread();
					session.close();
					cryptoki.finalize(null);

					Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ end of Thread run() authSession is null: " + (authSession == null) + " " + Thread.currentThread().getName());

				}
			}).start();

		}



		Logger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< openSession() called: " + Thread.currentThread().getName());
	}

	/**
	 * Logs in as the user with oldPIN through openSession(Token, String), then changes it. On a
	 * failed login the helper closes the session itself and leaves session null here, so the
	 * finally block only finalizes the library.
	 */
	public void changePin(Context context, String oldPIN, String newPIN) throws CryptokiException {
		JPkcs11 cko = null;
		Session session = null;
		try {
			// initialize
			cko = Pkcs11Factory.CreateJPkcs11(context);
			cko.initialize();
			// open session with old pin
			session = openSession(getToken(cko), oldPIN);
			session.setPIN(oldPIN, newPIN);
		} finally {
			if (session != null) {
				session.close();
			}
			if (cko != null) {
				cko.finalize(null);
			}
		}
	}

	/**
	 * Reads the serial from the token info without opening any session, so no PIN is needed.
	 */
	public String getSerialNumber(Context context) throws CryptokiException {
		JPkcs11 cko = null;
		try {
			// initialize
			cko = Pkcs11Factory.CreateJPkcs11(context);
			cko.initialize();
			// get serial number (without pin)
			return getToken(cko).getInfo().getSerialNumber();
		} finally {
			if (cko != null) {
				cko.finalize(null);
			}
		}
	}

	/**
	 * Returns ERROR_SMARTCARD_NOT_CHANGED when the token serial equals lastSerialNumber, so
	 * callers can skip a reload. The library instance is finalized on every path, as in the other
	 * methods. Every non-CryptokiException failure, parsing included, is reported as
	 * ERROR_CERT_NOT_FOUND.
	 */
	public CertificateResult getCertificatesIfNeeded(Context context, String lastSerialNumber) throws CryptokiException {
		CertificateResult ret = new CertificateResult();
		JPkcs11 cko = null;
		Session session = null;
		try {
			// initialize
			cko = Pkcs11Factory.CreateJPkcs11(context);
			cko.initialize();
			Token token = getToken(cko);
			// Stored before the comparison. A null lastSerialNumber never equals it, so the
			// certificates are always loaded in that case.
			ret.serialNumber = token.getInfo().getSerialNumber();
			// compare with last serial number
			if (ret.serialNumber.equals(lastSerialNumber)) {
				// Caught by the CryptokiException clause below and rethrown with the same code
				// after cleanup.
				throw new CryptokiException(ErrorMessage.ERROR_SMARTCARD_NOT_CHANGED);
			}
			// open session without pin
			session = token.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION);

			CryptokiObjects objects = session.getObjects();
			List<CryptokiObject> certList;
			List<CryptokiObject> privateKeyList;
			List<CryptokiAttribute> attrList = new ArrayList<>();

			// get all X.509 certificates (CKA_CLASS = CKO_CERTIFICATE)
			attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 1));
			certList = objects.find(attrList, MAX_OBJECT_COUNT);

			// get all private keys (CKA_CLASS = CKO_PRIVATE_KEY)
			attrList.clear();
			attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 3));
			privateKeyList = objects.find(attrList, MAX_OBJECT_COUNT);

			// get all certificates subjects
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// One entry per certificate object, in the order find() returned them.
			ret.certificates = new CryptokiCertificate[certList.size()];
			for (int i = 0; i < certList.size(); i++) {
				CryptokiCertificate certificate;
				X509Certificate o = (X509Certificate) certList.get(i);
				InputStream decodeInputStream = new ByteArrayInputStream(o.getValue());
				// A certificate whose bytes fail to parse ends the whole call with
				// ERROR_CERT_NOT_FOUND rather than being skipped.
				java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate) cf.generateCertificate(decodeInputStream);
				// signing capability (associated private key)
				boolean findPrivateKey = false;
				// Linear search by CKA_ID that stops at the first key whose ID bytes equal the
				// certificate's. Example: a certificate with ID {1} and keys with IDs {2} and {1}
				// gives true on the second key. Arrays.equals also treats two null IDs as equal.
				for (int j = 0; j < privateKeyList.size() && !findPrivateKey; j++) {
					PrivateKey key = (PrivateKey) privateKeyList.get(j);
					if (Arrays.equals(key.getID(), o.getID())) {
						findPrivateKey = true;
					}
				}
				certificate = new CryptokiCertificate(o.getLabel(),
						o.getID(),
						x509Certificate,
						findPrivateKey);
				ret.certificates[i] = certificate;
			}
		} catch (CryptokiException e) {
			throw new CryptokiException(e.getErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
			throw new CryptokiException(ErrorMessage.ERROR_CERT_NOT_FOUND);
		}
		finally {
			if (session != null) {
				session.close();
			}
			if (cko != null) {
				cko.finalize(null);
			}
		}
		return ret;
	}

	public CryptokiCertificate[] getCertificates(Context context, String pin) throws CryptokiException {
		// Created outside the try, so a failure here propagates unchanged and is not logged to
		// CrashHandler.
		JPkcs11 cko = Pkcs11Factory.CreateJPkcs11(context);
		Session session = null;
		CryptokiCertificate[] certificateList;
		try {
			// initialize and open session
			cko.initialize();
			Token token = getToken(cko);
			// A null pin opens a session without logging in. Any other value logs in as the user,
			// and a failed login throws with the returned code.
			if (pin == null) {
				session = token.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION);
			}
			else {
				session = openSession(token, pin);
			}

			CryptokiObjects objects = session.getObjects();
			// get all X.509 certificates (CKA_CLASS = CKO_CERTIFICATE)
			List<CryptokiAttribute> attrList = new ArrayList<>();
			attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 1));
			List<CryptokiObject> certList = objects.find(attrList, MAX_OBJECT_COUNT);
			// get all private keys (CKA_CLASS = CKO_PRIVATE_KEY)
			attrList.clear();
			attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 3));
			List<CryptokiObject> privateKeyList = objects.find(attrList, MAX_OBJECT_COUNT);
			// get all certificates subjects
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificateList = new CryptokiCertificate[certList.size()];

			for (int i = 0; i < certList.size(); i++) {
				CryptokiCertificate certificate;
				X509Certificate o = (X509Certificate) certList.get(i);
				InputStream decodeInputStream = new ByteArrayInputStream(o.getValue());
				java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate) cf.generateCertificate(decodeInputStream);
				// signing capability (associated private key)
				boolean findPrivateKey = false;
				for (int j = 0; j < privateKeyList.size() && !findPrivateKey; j++) {
					PrivateKey key = (PrivateKey) privateKeyList.get(j);
					if (Arrays.equals(key.getID(), o.getID())) {
						findPrivateKey = true;
					}
				}
				certificate = new CryptokiCertificate(o.getLabel(),
						o.getID(),
						x509Certificate,
						findPrivateKey);
				certificateList[i] = certificate;
			}
		}
		catch (CryptokiException e) {
			// Errors are logged to CrashHandler before being rethrown, unlike in the other listing
			// methods.
			CrashHandler.logException(e);
			throw new CryptokiException(e.getErrorCode());
		}
		catch (Exception e) {
			CrashHandler.logException(e);
			e.printStackTrace();
			throw new CryptokiException(ErrorMessage.ERROR_CERT_NOT_FOUND);
		}
		finally {
			if (session != null) {
				session.close();
			}
			if (cko != null) {
				cko.finalize(null);
			}
		}

		return certificateList;
	}

	/**
	 * Lists certificates without any login, using the same certificate-to-key matching as
	 * getCertificates(Context, String).
	 */
	public CryptokiCertificate[] getCertificates(Context context) throws CryptokiException {
		JPkcs11 cko = null;
		Session session = null;
		try {
			// initialize and open session
			cko = Pkcs11Factory.CreateJPkcs11(context);
			cko.initialize();
			Token token = getToken(cko);
			session = token.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION);

			CryptokiObjects objects = session.getObjects();
			// get all X.509 certificates (CKA_CLASS = CKO_CERTIFICATE)
			List<CryptokiAttribute> attrList = new ArrayList<>();
			attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 1));
			List<CryptokiObject> certList = objects.find(attrList, MAX_OBJECT_COUNT);
			// get all private keys (CKA_CLASS = CKO_PRIVATE_KEY)
			attrList.clear();
			attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 3));
			List<CryptokiObject> privateKeyList = objects.find(attrList, MAX_OBJECT_COUNT);
			// get all certificates subjects
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			CryptokiCertificate[] certificateList = new CryptokiCertificate[certList.size()];

			for (int i = 0; i < certList.size(); i++) {
				CryptokiCertificate certificate;
				X509Certificate o = (X509Certificate) certList.get(i);
				InputStream decodeInputStream = new ByteArrayInputStream(o.getValue());
				java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate) cf.generateCertificate(decodeInputStream);
				// signing capability (associated private key)
				boolean findPrivateKey = false;
				for (int j = 0; j < privateKeyList.size() && !findPrivateKey; j++) {
					PrivateKey key = (PrivateKey) privateKeyList.get(j);
					if (Arrays.equals(key.getID(), o.getID())) {
						findPrivateKey = true;
					}
				}
				certificate = new CryptokiCertificate(o.getLabel(),
						o.getID(),
						x509Certificate,
						findPrivateKey);
				certificateList[i] = certificate;
			}
			return certificateList;
		}
		catch (CryptokiException e) {
			throw new CryptokiException(e.getErrorCode());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CryptokiException(ErrorMessage.ERROR_CERT_NOT_FOUND);
		}
		finally {
			if (session != null) {
				session.close();
			}
			if (cko != null) {
				cko.finalize(null);
			}
		}
	}

	/**
	 * Logs in with pin and finds the first certificate whose RSA modulus, as lowercase hex from
	 * BigInteger.toString(16), equals modulus, then destroys it and its private key. Example: a
	 * modulus of 255 must be passed as "ff", with no leading zeros or prefix. Only
	 * CertificateException is mapped to ERROR_CERT_NOT_FOUND; other exceptions propagate after
	 * cleanup.
	 */
	public void deleteCertificate(Context context, String pin, String modulus) throws CryptokiException {

		JPkcs11 cko = null;
		Session session = null;
		try {
			cko = Pkcs11Factory.CreateJPkcs11(context);
			cko.initialize();
			session = openSession(getToken(cko), pin);

			boolean deleted = false;
			CryptokiObjects objects = session.getObjects();
			List<CryptokiObject> certList;
			List<CryptokiAttribute> attrList = new ArrayList<>();
			// CKA_CLASS = CKO_CERTIFICATE
			attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 1));
			certList = objects.find(attrList, MAX_OBJECT_COUNT);

			// get all certificates subjects
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (CryptokiObject o : certList) {
				X509Certificate cert = (X509Certificate) o;
				InputStream decodeInputStream = new ByteArrayInputStream(cert.getValue());
				java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate) cf.generateCertificate(decodeInputStream);
				// A non-RSA public key makes this cast throw ClassCastException, which is not
				// mapped to an error code.
				RSAPublicKey publicK =  (RSAPublicKey)x509Certificate.getPublicKey();
				String localC = publicK.getModulus().toString(16);
				if (localC.equals(modulus)) {
					// private key (CKA_CLASS = CKO_PRIVATE_KEY, CKA_ID = certificate id)
					attrList.clear();
					attrList.add(new CryptokiAttribute(Constants.CKA_CLASS, 3));
					// The key is destroyed before the certificate, and a missing key is tolerated.
					attrList.add(new CryptokiAttribute(Constants.CKA_ID, cert.getID()));
					// Single-object find() matching both class and ID; the code treats a null
					// result as no key.
					CryptokiObject privateKey = objects.find(attrList);
					// delete
					if (privateKey != null) {
						objects.destroy(privateKey);
					}
					// delete
					objects.destroy(cert);
					deleted = true;
					// Only the first matching certificate is deleted.
					break;
				}
			}
			// if modulus not found raise error
			if (!deleted) {
				throw new CryptokiException(ErrorMessage.ERROR_CERT_NOT_FOUND);
			}
		}
		catch (CertificateException e) {
			CrashHandler.logException(e);
			throw new CryptokiException(ErrorMessage.ERROR_CERT_NOT_FOUND);
		}
		finally {
			if (session != null) {
				session.close();
			}
			if (cko != null) {
				cko.finalize(null);
			}
		}
	}

	/**
	 * Always uses the first slot. An empty slot list gives ERROR_SLOT_UNAVAILABLE, and a null
	 * first slot or one without a token gives ERROR_TOKEN_NOT_INSERTED.
	 */
	private Token getToken(JPkcs11 cko) throws CryptokiException {
		SlotList slotList = cko.getSlots();
		if (slotList.size() == 0) {
			throw new CryptokiException(ErrorMessage.ERROR_SLOT_UNAVAILABLE);
		}
		else {
			Slot selectedSlot = slotList.get(0);
			if (selectedSlot == null || !selectedSlot.isTokenPresent()) {
				throw new CryptokiException(ErrorMessage.ERROR_TOKEN_NOT_INSERTED);
			}
			return selectedSlot.getToken();
		}
	}

	/**
	 * Opens a serial read-write session and logs in as the user. A null session gives
	 * ERROR_SESSION_OPEN_FAILED. A nonzero login result closes the session and is thrown as the
	 * error code, so callers only ever receive a logged-in session.
	 */
	private Session openSession(Token token, String pin) throws CryptokiException {
		Session session = token.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION);
		if (session == null) {
			throw new CryptokiException(ErrorMessage.ERROR_SESSION_OPEN_FAILED);
		}
		// CKU_USER
		int rv = session.login(1, pin);
		if (rv != 0) {
			session.close();
			throw new CryptokiException(rv);
		}
		return session;
	}


	/**
	 * Finds one object by class and CKA_ID, and throws ERROR_OBJECT_NOT_FOUND rather than
	 * returning null.
	 */
	private CryptokiObject getObject(Session session, int classKey, byte[] id) throws CryptokiException {
		CryptokiObjects objects = session.getObjects();

		// CKA_CLASS and CKA_ID
		List<CryptokiAttribute> attributeList = new ArrayList<>();
		attributeList.add(new CryptokiAttribute(Constants.CKA_CLASS, classKey));
		attributeList.add(new CryptokiAttribute(Constants.CKA_ID, id));
		CryptokiObject object = objects.find(attributeList);
		if (object == null) {
			throw new CryptokiException(ErrorMessage.ERROR_OBJECT_NOT_FOUND);
		}
		return object;
	}

	/**
	 * Logs in with the PUK as the security officer, then sets a new user PIN with initPIN().
	 */
	public void unlockPin(Context context, String puk, String newPin) throws CryptokiException {
		JPkcs11 cko = null;
		Session apduSession = null;
		try {
			// init cryptoki
			cko = Pkcs11Factory.CreateJPkcs11(context);
			cko.initialize();

			// open apdu session
			apduSession = getToken(cko).openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION);
			// login with puk (CKU_SO)

			int rv = apduSession.login(0, puk);
			// A failed PUK login throws the returned code, and the finally block still closes the
			// session.
			if (rv != 0) {
				throw new CryptokiException(rv);
			}
			// init pin
			apduSession.initPIN(newPin);
		}
		finally {
			if (apduSession != null) {
				// Logs out only when the login succeeded, then closes the session.
				if (apduSession.isLoggedIn()) {
					apduSession.logout();
				}
				apduSession.close();
			}
			if (cko != null) {
				cko.finalize(null);
			}
		}
	}

	// fn sign() --------------------------------------------

	public synchronized byte[] sign(Context context, byte[] toBeSigned, byte[] id) throws CryptokiException {

		// Signs toBeSigned with the private key whose CKA_ID is id, using the long-lived session,
		// so openSession(Context) and setPin() must have been called first. Each call logs in with
		// the cached PIN and logs out in finally, so the session is not left logged in between
		// calls. The lock keeps closeSession() from clearing the fields during a signature.
		byte[] result = null;

		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> sign() called authSession is null: " + (authSession == null) + " " + Thread.currentThread().getName());




			try {
				// A missing session, either never opened or cleared by closeSession(), fails as
				// ERROR_AUTHENTICATION_FAILED and notifies the error listener.
				if (authSession == null) {
					throw new CryptokiException(ErrorMessage.ERROR_AUTHENTICATION_FAILED);
				}

				Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ authSession is not null " + Thread.currentThread().getName());
				// Binds the library to the calling thread, which may differ from the thread that
				// opened the session.
				authCryptoki.AttachToCurrentThread();
				Logger.debug(getClass().getName(), "PRIMA DI LOGIN");
				// CKU_USER
				int rv = authSession.login(1, _cachedPin);

				// A nonzero login result becomes the error code and also reaches the listener.
				if (rv != 0) {
					throw new CryptokiException(rv);
				}

				// CKO_PRIVATE_KEY
				CryptokiObject key = getObject(authSession, 3, id);
				if (key == null) {
					throw new CryptokiException(ErrorMessage.ERROR_KEY_NOT_FOUND);
				}
				Logger.debug(getClass().getName(), "PRIMA DI SIGNINIT");
				// CKM_RSA_PKCS
				authSession.signInit(new Mechanism(1, null), (Key) key);
				Logger.debug(getClass().getName(), "PRIMA DI SIGN");
				result = authSession.sign(toBeSigned);

				Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ end authSession is not null " + Thread.currentThread().getName());

			} catch (Pkcs11Exception cke) {
				// Thrown from a catch clause, so it skips the CryptokiException clause below, and
				// the listener is not notified for library exceptions.
				throw new CryptokiException(cke.getCKR());
			}
			catch (CryptokiException e) {

				// Read once into a local, so a concurrent setErrorListener(null) cannot clear it
				// between the check and the call.
				CryptokiProviderErrorListener listener = _errorListener;
				if (listener != null) {
					listener.onError();
				}

				throw e;
			}
			finally {

				if (authSession != null)
				authSession.logout();
			}


		Logger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< sign() called: " + Thread.currentThread().getName());
		return result;
	}

	/**
	 * Stores the PIN for later sign() calls; it is not checked here.
	 */
	public void setPin(String pin) {
		_cachedPin = pin;
	}

	/**
	 * Called by sign() before it rethrows a CryptokiException; when null, no one is notified.
	 */
	private static CryptokiProviderErrorListener _errorListener;

	public void setErrorListener(CryptokiProviderErrorListener listener) {
		_errorListener = listener;
	}
}
