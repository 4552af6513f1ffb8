/*
 * Encrypts and decrypts with AES in CBC mode. aesEncrypt draws a fresh 16-byte IV from
 * SecureRandom and returns the IV followed by the cipher text, and aesDecrypt splits that same
 * layout apart again. The string helpers wrap both directions with UTF-8 and lower-case hex, so
 * encryptString and decryptString are inverses for the same key.
 */
package zentera.application.configuration;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding keyed by the bytes of the 32-character key from activation (AES-256).
 * A random IV is put in front of each cipher text. Text travels as lower-case hex.
 */
public class MCrypt {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final String mKey;

	// The key is checked only when used: callers build an MCrypt before activation too.
	public MCrypt(String key) {
		mKey = key;
	}

	public byte[] aesEncrypt(byte[] plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] crypted = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
		// copyOf keeps the IV as the first 16 bytes and sizes the result at the same time. For 5
		// plain bytes, the padded cipher text is 16 bytes, giving 32 in all.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + crypted.length);
		System.arraycopy(crypted, 0, result, IV_LENGTH, crypted.length);
		return result;
	}

	public byte[] aesDecrypt(Context context, byte[] crypted) throws Exception {
		// Input of 16 bytes or fewer holds at most an IV, with no cipher block to decrypt.
		if (crypted == null || crypted.length <= IV_LENGTH)
			throw new IllegalArgumentException("Cipher text too short");
		return getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(crypted, IV_LENGTH))
				.doFinal(crypted, IV_LENGTH, crypted.length - IV_LENGTH);
	}

	public byte[] decryptHEX(String hex) throws Exception {
		// Whitespace around the hex is trimmed before it is decoded.
		return aesDecrypt(null, hexToBytes(hex.trim()));
	}

	public String encryptString(String text) throws Exception {
		return bytesToHex(aesEncrypt(text.getBytes("UTF-8")));
	}

	public String decryptString(String hex) throws Exception {
		return new String(decryptHEX(hex), "UTF-8");
	}

	private Cipher getCipher(int mode, byte[] iv) throws Exception {
		// Each of the 32 key characters becomes one US-ASCII byte, giving a 256-bit key. A null
		// key or one of any other length is refused here, at first use.
		if (mKey == null || mKey.length() != 32)
			throw new IllegalStateException("Invalid key");
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(mKey.getBytes("US-ASCII"), "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd hex length");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
