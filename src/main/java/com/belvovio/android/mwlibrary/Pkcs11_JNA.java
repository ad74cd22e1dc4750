package com.belvovio.android.mwlibrary;

import android.content.Context;
import android.content.res.AssetManager;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * PKCS#11 JNA Interface
 *
 */
@SuppressWarnings("restriction")
class Pkcs11_JNA {
    /**
     * Build-time switch. When true, license.conf from the assets is handed to the native
     * initialization; when false, an empty array is passed instead.
     */
    private final static boolean ENABLE_DATE_RESTRICTION = BuildConfig.ENABLE_DATE_RESTRICTION;

    /**
	 * default version to load library
	 */
	static void loadLibrary(Context context) {
        // Uses the same library name that JniConfiguration loads, so the JNA bindings and the JNI
        // configuration calls resolve to one library.
        Pkcs11_JNA.loadLibrary(context, "mwlibrary", context.getAssets());
	}

	/**
	 * version to load library with given name
     * @param context
     * @param libName
     * @param asset
     */
	static void loadLibrary(Context context,String libName, AssetManager asset) {
        // The native configuration is initialized before Native.register binds the C_ functions
        // below. Until registration completes, calling any of them throws UnsatisfiedLinkError.
        if(Pkcs11_JNA.ENABLE_DATE_RESTRICTION){
            String configuration = new String();
            try{
                // A missing asset or a read error is only printed. Loading then continues with
                // whatever text was read, possibly none.
                InputStream            is  = asset.open("license.conf", AssetManager.ACCESS_BUFFER);
                BufferedReader         br  = new BufferedReader(new InputStreamReader(is));
                // readLine strips the line terminator, so each line is rejoined with "\n". A file
                // whose last line has no newline still ends with one here.
                for(String l;(l=br.readLine())!=null;configuration+=l+"\n");
                is.close();
            }catch(IOException e){
                e.printStackTrace();
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[]  config    = configuration.getBytes();
            // One extra byte holds a terminating zero, so the native side receives a
            // NUL-terminated string. For 12 bytes of text the array is 13 long with index 12 set
            // to 0; for empty text it is a single zero byte.
            byte[]  finalByte = new byte[config.length+1];
            for(int i=0;i<config.length;i++){
                finalByte[i] = config[i];
            }
            // A new byte array is already zero-filled; this store makes the terminator explicit.
            finalByte[finalByte.length-1]=0;
            JniConfiguration.NativeInitialize(context, asset, finalByte);
        } else {
            // Unlike the enabled branch, this passes length 0 with no terminator byte.
            JniConfiguration.NativeInitialize(context, asset, new byte[0]);
        }
        // Binds every native method of this class to libName. NativeInitialize above has already
        // triggered JniConfiguration's static loader, so "mwlibrary" is loaded by this point.
        Native.register(Pkcs11_JNA.class, libName);
	}
	
	/**
	 * Teardown runs in the reverse order of loadLibrary: unbind the JNA methods first, then
	 * release the native configuration. An IllegalStateException from unregister is printed and
	 * does not stop the release.
	 */
	static void unloadLibrary() {
        try {
            Native.unregister(Pkcs11_JNA.class);
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
        JniConfiguration.NativeRelease();
	}
	
	/**
	 * Enumerations functions
	 */

	/**
	 * FUNCTION	| C_GetSlotList  : Obtains a list of slots in the system.
	 * @param tokenPresent : only slots with tokens?
	 * @param slotList : receives list of slot IDs
	 * @param ulCount : receives number of slots. If no slotList 
	 * 				    supplied, receives no other output.
	 * @return 
	 */
	static native int C_GetSlotList(byte tokenPresent, LongArray slotList, LongRef ulCount);

	/**
	 * FUNCTION	| C_GetMechanismList  : Gets a list of mechanisms (types) supported by a token.
	 * @param slotID : the slot's ID
	 * @param mechanismList : gets mech. array
     * @param ulCount : gets # of mechs.
	 * @return
	 */
	static native int C_GetMechanismList(NativeLong slotID, LongArray mechanismList, LongRef ulCount);

	
	/**
	 * Initialization and finalization functions
	 */

	/**
	 * FUNCTION	| C_Initialize  : Initializes the cryptoki library.
	 * @param init_args : the initialization arguments
     * @return CKR
     */
	static native int C_Initialize(CK_C_INITIALIZE_ARGS init_args);
	
	/**
	 * FUNCTION	| C_Finalize  : General function indicating cryptoki library is finished and can perform any final housekeeping
	 * @param reserved : reserved. Should be NULL_PTR
	 * @return
	 */
	static native int C_Finalize(Pointer reserved);
	
	/**
	 * Information functions
	 */

	/**
	 * FUNCTION	| C_GetInfo  : Returns general information about cryptoki.
	 * @param info: a CK_INFO struct (return value)
     * @return CKR
     */
	static native int C_GetInfo(CryptokiInfo info);
	
	/**
	 * Slot/token management functions
	 */

	/**
	 * FUNCTION	| C_GetSlotInfo  : Obtains information about a particular slot in
	 *							 the system.
	 * @param slotID: the ID of the slot
	 * @param info: receives the slot information
	 * @return CKR
	 */
	static native int C_GetSlotInfo(NativeLong slotID, SlotInfo info);

	/**
	 * FUNCTION	| C_GetTokenInfo  : Obtains information about a particular token in
	 *							 the system.
	 * @param slotID: ID of the token's slot
	 * @param info: receives the token information
     * @return CKR
     */
	static native int C_GetTokenInfo(NativeLong slotID, TokenInfo info);
	
	/**
	 * FUNCTION	| C_GetMechanismInfo  : Obtains information about a particular mechanism
	 *	 						   possibly supported by a token.
	 * @param slotID: ID of the token's slot
	 * @param type: type of mechanism
	 * @param info: receives mechanism info
	 * @return CKR
	 */
	static native int C_GetMechanismInfo(NativeLong slotID, NativeLong type, MechanismInfo info);
	
	/**
	 * Session management functions
	 */

	/**
	 * FUNCTION	| C_OpenSession  : Opens a session between an application and a token in a
	 *							 particular slot.
	 * @param slotID: the slot's ID
	 * @param flags: from CK_SESSION_INFO
	 * @param application: passed to callback
	 * @param notify: notification callback function
	 * @param session: receives new session handle
	 * @return CKR
	 */
	static native int C_OpenSession(NativeLong slotID, NativeLong flags, Pointer application, NotifyCallback notify, LongRef session);
	
	/**
	 * FUNCTION	| C_CloseSession  : Closes a session between an application and a token.
	 * @param session: the session's handle
	 * @return CKR
	 */
	static native int C_CloseSession(NativeLong session);

	/**
	 * FUNCTION	| C_CloseAllSessions  : Closes all sessions with a token.
	 * @param slotID: the token's slot
     * @return CKR
     */
	static native int C_CloseAllSessions(NativeLong slotID);
	
	/**
	 * FUNCTION	| C_GetSessionInfo  : Obtains information about the session.
	 * @param session: the session's handle
	 * @param info: receives session info
     * @return CKR
     */
	static native int C_GetSessionInfo(NativeLong session, SessionInfo info);
	
	/**
	 * Access to cryptoki library fuctions
	 */
	
	/**
	 * FUNCTION	| C_Login  : Logs a user into a token.
	 * @param session: the session's handle
	 * @param userType: the user type
	 * @param pin: the user's PIN
 	 * @param pinLength: the length of the PIN
     * @return CKR
     */
	static native int C_Login(NativeLong session, NativeLong userType, byte[] pin, NativeLong pinLength);

	/**
	 * FUNCTION	| C_Logout  : Logs a user out from a token.
	 * @param session: the session's handle
     * @return CKR
     */
	static native int C_Logout(NativeLong session);

	/**
	 * FUNCTION	| C_SetPIN  : Modifies the PIN of the user that is currently logged in, or the CKU_USER PIN if the session is not logged in.
	 * @param session: the session's handle
	 * @param oldPin: the old PIN
	 * @param oldLength: the length of the old PIN
	 * @param pin: the new PIN
	 * @param pinLength: the length of the new PIN
     * @return CKR
     */
	static native int C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLength, byte[] pin, NativeLong pinLength);
	
	/**
	 * FUNCTION	| C_InitPIN  : Initializes the normal user's PIN.
	 * @param session: the session's handle
	 * @param pin: the normal user's PIN
	 * @param pinLength: length in bytes of the PIN
	 * @return CKR
	 */
	static native int C_InitPIN(NativeLong session, byte[] pin, NativeLong pinLength);
	
	/**
	 * Object management functions
	 */
	
	/**
	 * FUNCTION	| C_FindObjectsInit  : Initializes a search for token and session objects that match a template.
	 * @param session : the session's handle
	 * @param template : attribute values to match
	 * @param count : attrs in search template
     * @return CKR
     */
	static native int C_FindObjectsInit(NativeLong session, Template template, NativeLong count);
	
	/**
	 * FUNCTION	| C_FindObjects  : Continues a search for token and session objects that match a template, obtaining additional object handles.
	 * @param session : session's handle
	 * @param objects :  gets obj. handles
	 * @param maxObjectCount : max handles to get
 	 * @param objectCount : actual # returned
     * @return CKR
     */
	
	static native int C_FindObjects(NativeLong session, LongArray objects, NativeLong maxObjectCount, LongRef objectCount);
	
	/**
	 * FUNCTION	| C_FindObjectsFinal  : Terminates a search for token and session objects.
	 * @param session : session's handle
     * @return CKR
     */
	static native int C_FindObjectsFinal(NativeLong session);

	/**
	 * FUNCTION	| C_GetAttributeValue  : Obtains the value of one or more attributes of an object.
	 * @param session : the sessions handle
	 * @param object : the object's handle
	 * @param template : specifies attrs; gets vals
 	 * @param count : attrs in template
     * @return CKR
     */
	static native int C_GetAttributeValue(NativeLong session, NativeLong object, Template template, NativeLong count);

	/**
	 * FUNCTION	| C_CreateObject  : Creates a new object.
	 * @param session : the sessions handle
	 * @param template : the object's template
	 * @param count : attributes in template
	 * @param object : gets new object's handle.
     * @return CKR
     */
	static native int C_CreateObject(NativeLong session, Template template, NativeLong count, LongRef object);

	/**
	 * FUNCTION	| C_SetAttributeValue  : Modifies the value of one or more attributes of an object.
	 * @param session : the sessions handle
	 * @param object : the object's handle
	 * @param template : specifies attrs and values
 	 * @param count : attrs in template
     * @return CKR
     */
	static native int C_SetAttributeValue(NativeLong session, NativeLong object, Template template, NativeLong count);
	
	/**
	 * FUNCTION	| C_DestroyObject  : Destroys an object.
	 * @param session : the sessions handle
	 * @param object : the object's handle
     * @return CKR
     */
	static native int C_DestroyObject(NativeLong session, NativeLong object);
	
	/**
	 * FUNCTION	| C_GetObjectSize  : Gets the size of an object in bytes.
	 * @param session : the sessions handle
	 * @param object : the objects handle
	 * @param size : receives size of object
     * @return CKR
     */
	static native int C_GetObjectSize(NativeLong session, NativeLong object, LongRef size);
	
	/**
	 * Encryption and decryption functions
	 */

	/**
	 * FUNCTION	| C_EncryptInit  : Initializes an encryption operation.
	 * @param session : the session's handle
	 * @param mechanism : the encryption mechanism
	 * @param key : the encryption key
     * @return CKR
     */
	static native int C_EncryptInit(NativeLong session, Mechanism mechanism, NativeLong key);

	/**
	 * FUNCTION	| C_Encrypt  : Encrypts single-part data
	 * @param session : the session's handle
	 * @param data : the plaintext data
	 * @param imputlen : bytes of plaintext
	 * @param encryptedData : gets ciphertext
 	 * @param encryptedDataLen : gets c-text size
     * @return CKR
     */
	static native int C_Encrypt(NativeLong session, byte[] data, NativeLong imputlen, byte[] encryptedData, LongRef encryptedDataLen);

	/**
	 * FUNCTION	| C_DecryptInit  : Initializes a decryption operation.
	 * @param session : the session's handle
	 * @param mechanism : the decryption mechanism
	 * @param key : the decryption key
     * @return CKR
     */
	static native int C_DecryptInit(NativeLong session, Mechanism mechanism, NativeLong key);
	
	/**
	 * FUNCTION	| C_Decrypt  : Decrypts encrypted data in a single part.
	 * @param session : the sessions handle
	 * @param encryptedData : input ciphertext
	 * @param encryptedDataLen : ciphertext length
	 * @param data : gets plaintext
 	 * @param dataLen : gets plaintext length
     * @return CKR
     */
	static native int C_Decrypt(NativeLong session, byte[] encryptedData, NativeLong encryptedDataLen, byte[] data, LongRef dataLen);
	
	/**
	 * Message digesting functions
	 */

	/**
	 * FUNCTION	| C_DigestInit  : Initializes a message-digesting operation.
	 * @param session : the sessions handle
	 * @param mechanism : the digesting mechanism
     * @return CKR
     */
	static native int C_DigestInit(NativeLong session, Mechanism mechanism);
	
	/**
	 * FUNCTION	| C_Digest  : Digests data in a single part.
	 * @param session : the session's handle
	 * @param data : data to be digested
	 * @param dataLen : bytes of data to be digested
	 * @param digest : gets the message digest
 	 * @param digestLen : gets digest length
     * @return CKR
     */
	static native int C_Digest(NativeLong session, byte[] data, NativeLong dataLen, byte[] digest, LongRef digestLen);
	
	/**
	 * Signing functions
	 */

	/**
	 * FUNCTION	| C_SignInit  : Initializes a signature operation.
	 * @param session : the session's handle
	 * @param mechanism : the signature mechanism
	 * @param key : the signature key
     * @return CKR
     */
	static native int C_SignInit(NativeLong session, Mechanism mechanism, NativeLong key);
	
	/**
	 * FUNCTION	| C_Sign  : Signs data in a single part
	 * @param session : the session's handle
	 * @param data : the data to be signed
	 * @param dataLen : count of bytes to be signed
	 * @param signature : gets the signature
 	 * @param signatureLen : gets signature length
     * @return CKR
     */
	static native int C_Sign(NativeLong session, byte[] data, NativeLong dataLen, byte[] signature, LongRef signatureLen);

	
	/**
	 * Key management functions
	 */

	/**
	 * FUNCTION	| C_GenerateKeyPair  : Generates a public/private key pair, creating new key objects.
	 * @param session : the sessions handle
	 * @param mechanism : key-gen mechanism
	 * @param publicKeyTemplate : template for new public key
	 * @param publicKeyCount : # of attrs in public key template
 	 * @param privateKeyTemplate : template for new priv. key
	 * @param privateKeyCount : # of attrs in priv. key template
	 * @param publicKey : gets new public key handle
     * @param privateKey : gets new private key handle
     * @return CKR
     */
	static native int C_GenerateKeyPair(NativeLong session, Mechanism mechanism,
			Template publicKeyTemplate, NativeLong publicKeyCount,
			Template privateKeyTemplate, NativeLong privateKeyCount,
			LongRef publicKey, LongRef privateKey);

	/**
	 * JNI bindings that set up and release the native middleware configuration
	 */
	static class JniConfiguration {
		static {
			// Runs on first use of JniConfiguration, which is the NativeInitialize call in
			// loadLibrary. If loading fails, the error surfaces from that call, and later uses of
			// the class throw NoClassDefFoundError.
			System.loadLibrary("mwlibrary");
		}

		/**
		 * configuration is either NUL-terminated license text or an empty array. loadLibrary
		 * ignores the returned object.
		 */
		static native Object NativeInitialize(Context context, AssetManager asset, byte[] configuration);

		/**
		 * Private; only unloadLibrary in the enclosing class calls it.
		 */
		private static native Object NativeRelease();
	}

}
