/*
 * Encrypts a text under a password and returns the result as hex. A 256-bit AES key is first
 * derived from the password with PBKDF2. The text is then encrypted with AES in CBC mode, and the
 * IV is placed in front of the cipher text before the bytes are hex encoded. encrypt calls
 * deriveKey, aesEncrypt and toHex in that order, and the class keeps no state besides the hex
 * digit table, so each call stands alone.
 */
package com.privilia.android.chinadriving;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	// Encrypt with PBKDF2 key derived from password and AES cipher, and return
	// the result (the random IV, then the cipher text) as a hex string
	public static String encrypt(String initPassword, String clearText)
			throws java.security.InvalidKeyException,
			java.security.NoSuchAlgorithmException,
			java.security.spec.InvalidKeySpecException,
			javax.crypto.BadPaddingException,
			javax.crypto.IllegalBlockSizeException,
			javax.crypto.NoSuchPaddingException {	
		
		// The salt bytes are the same on every call, so the derived key depends only on the
		// password.
		byte salt[] = "SALT_PLACEHOLDER".getBytes();
		// Derive the key from a password
		byte[] key = deriveKey(initPassword.toCharArray(), salt);
		// The returned array holds the 16-byte IV followed by the cipher text, so a reader must
		// split off the first 16 bytes as the IV.
		byte cipherText[] = aesEncrypt(key, clearText.getBytes());
		// Each byte becomes two hex digits. For example, 16 IV bytes plus 16 cipher bytes give a
		// 64-character string.
		return toHex(cipherText);
	}

	// Generate a 256 bit key for "AES" algorithm
	private static byte[] deriveKey(final char[] password, final byte[] salt)
			throws java.security.NoSuchAlgorithmException,
			java.security.spec.InvalidKeySpecException {
		// Number of PBKDF2 hardening rounds to use.
		final int iterations = 1024 + 3;

		// Requests 256 bits of PBKDF2 output over the given number of rounds. getEncoded then
		// returns them as 32 raw bytes, which AES accepts as a 256-bit key.
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
		SecretKeyFactory factory = SecretKeyFactory
				.getInstance("PBKDF2WithHmacSHA1");
		return factory.generateSecret(spec).getEncoded();
	}

	// Encrypt the clear bytes with an AES cipher (CBC, a new random IV each call) built from the
	// key; the IV comes first in the result
	private static byte[] aesEncrypt(final byte[] key, final byte[] clear)
			throws java.security.InvalidKeyException,
			java.security.NoSuchAlgorithmException,
			javax.crypto.BadPaddingException,
			javax.crypto.IllegalBlockSizeException,
			javax.crypto.NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// No IV is passed, so the cipher makes a random one during init, and getIV can only be
		// read after this call.
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] iv = cipher.getIV();
		// PKCS5 padding always adds 1 to 16 bytes, so the output is the next multiple of 16 above
		// the input length. For example, 20 clear bytes give 32, and 0 clear bytes give 16.
		byte[] encrypted = cipher.doFinal(clear);
		// copyOf enlarges the IV array to the full length with a zero-filled tail, which arraycopy
		// then fills with the cipher text.
		byte[] result = java.util.Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	/**
	 * Maps a nibble value 0 to 15 to its upper-case hex character.
	 */
	final private static String digits = "0123456789ABCDEF";

	// Returns a string representation of a byte array. There are two digits per
	// byte.
	// for example, byte array {0x00, 0x15, 0x7e} produces the string
	// "00157E".
	public static String toHex(byte[] bytes) {
		// A null array gives an empty string instead of an exception.
		if (bytes == null)
			return "";
		// The capacity is the exact output length, two characters per byte.
		StringBuffer hexString = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// append one byte
			appendHexByte(hexString, bytes[i]);
		}
		return hexString.toString();
	}

	// Utility routine for toHex().
	private static void appendHexByte(StringBuffer hexString, byte b) {
		// The shift is arithmetic, so a negative byte carries sign bits into the result, and the
		// mask keeps only the upper nibble. For example, 0x9A (-102) >> 4 is -7, and & 0x0f gives
		// 9; the next line gives 0x9A & 0x0f = 10, or 'A'.
		hexString.append(digits.charAt((b >> 4) & 0x0f));
		hexString.append(digits.charAt(b & 0x0f));
	}
}
