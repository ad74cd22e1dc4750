package com.belvovio.ble;

import com.dranotor.reader2.util.Hex;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects messages with the AESCodec transform and a 4-byte tag cut from HMAC-SHA256. Both
 * directions key the codec and the MAC with the same key and the current nonce, MACing the nonce
 * bytes then the plaintext, so the peers must keep matching nonce state; every call advances
 * counter2 afterwards.
 */
class msg_t {

	private static final int MIC_SIZE = 4;

  /**
   * Returns the transformed message followed by the tag, or null on any exception. Afterwards n_in
   * takes n_out's incremented counter2 as its counter1, with its own counter2 reset.
   */
  public byte[] encrypt(final nonce_t n_out, nonce_t n_in, byte[] key, byte[] message) {
		try {
			AESCodec codec = new AESCodec();
			ByteBuffer plain_buf = ByteBuffer.allocate(message.length + MIC_SIZE);
			byte[] res;

			// Message Authentication Code generation
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
			sha256_HMAC.init(secret_key);
			sha256_HMAC.update(n_out.toByteArray());
			sha256_HMAC.update(message);
			res = sha256_HMAC.doFinal();

			// Encryption
			codec.init(key, n_out);
      plain_buf.put(codec.codec(message));
			plain_buf.put(Arrays.copyOfRange(res, 0, MIC_SIZE));

			n_out.incCounter2();
			n_in.counter1 = n_out.counter2;
			n_in.resetCounter2();

			return plain_buf.array();
		} catch (Exception e) {
      e.printStackTrace();
			return null;
		}
	}

	public byte[] decrypt(final nonce_t n_in, byte[] key, byte[] buffer) {
    try{
			AESCodec codec = new AESCodec();
      // Layout is a length byte, len data bytes, then the tag; anything after is ignored.
      int len=buffer[0]&0xff;
			byte[] cipher_data;
      byte[] mac;
      byte[] plain_data;
      byte[] mac_computed;

			if(buffer.length<(1+len+MIC_SIZE)) {
				System.out.println("decrypt error: invalid len, buffer="+Hex.encodeToString(buffer));
				return null;
			}
			cipher_data = Arrays.copyOfRange(buffer,1,1+len);
			mac = Arrays.copyOfRange(buffer,1+len,1+len+MIC_SIZE);

			codec.init(key, n_in);

      plain_data = codec.codec(cipher_data);
			// Message Authentication Code generation
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
			sha256_HMAC.init(secret_key);
			sha256_HMAC.update(n_in.toByteArray());
			sha256_HMAC.update(plain_data);
      mac_computed = sha256_HMAC.doFinal();

			// Advances even when the tag mismatches, in which case null is returned.
			n_in.incCounter2();
			if(Arrays.equals(mac, Arrays.copyOfRange(mac_computed,0,MIC_SIZE))) {
        return plain_data;
      }
		} catch (Exception e) {
			System.out.println("decrypt error: buffer="+Hex.encodeToString(buffer));
			e.printStackTrace();
		}
		return null;
	}
}
