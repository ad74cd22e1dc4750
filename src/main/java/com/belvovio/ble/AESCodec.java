/*
 * Produces a keystream by AES-encrypting the nonce in ECB mode, then re-encrypting each keystream
 * block to get the next one, and XORs data with it. Because XOR undoes itself, codec both encrypts
 * and decrypts. init must run before codec, and the keystream position carries over from one codec
 * call to the next.
 */
package com.belvovio.ble;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AESCodec {
	
	private Cipher cipher;
	private byte[] curStream; 
	/**
	 * Count of unused keystream bytes left at the end of curStream; the next byte to use sits at
	 * curStream.length minus this count.
	 */
	private int curStreamSize = 0;
	private nonce_t mNonce;
	
	public void init(byte[] key, nonce_t nonce) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		byte[] nonceBytes = nonce.toByteArray();
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		cipher = Cipher.getInstance("AES/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		mNonce = nonce;
		curStream = encryptECB(nonceBytes);
		curStreamSize = curStream.length;
	}
	
	public byte[] encryptECB(byte[] in) {
		try {
			return cipher.update(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public byte[] codec(byte data[]) {
		// Any exception, including the one caused when encryptECB returns null, makes codec return
		// null.
		try {
			byte[] ret = new byte[data.length];		
			for (int i=0; i<data.length; i++) {
				// Example with a 16-byte block: a 5-byte call uses keystream bytes 0-4; a
				// following 20-byte call uses bytes 5-15, then re-encrypts the block and uses
				// bytes 0-8 of the new one.
				if (curStreamSize == 0) {
					curStream = encryptECB(curStream);
					curStreamSize = curStream.length;
				}
				ret[i] = (byte)((data[i] ^ curStream[curStream.length-curStreamSize])&0xFF);
				curStreamSize--;
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
