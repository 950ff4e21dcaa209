/*
 * Encodes and decodes text with AES-GCM, taking both the 128-bit key and the nonce from the
 * SHA-256 digest of the key string, so either direction needs only that string.
 */
package com.zaltevio.TMT.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under a key derived from a string of any length. The same text and key always give the
 * same bytes, and decoding with any other key throws.
 */
public class Encryption {

	private static Cipher cipher(int mode, String key) throws Exception {
		// The 32-byte digest supplies the key from bytes 0–15 and the 12-byte nonce from bytes
		// 16–27; the GCM tag is 128 bits and is checked on decryption.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
				new GCMParameterSpec(128, Arrays.copyOfRange(digest, 16, 28)));
		return c;
	}

	public static byte[] AESEncodeMe(String text, String key) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String AESDecodeMe(byte[] data, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
	}

	/** Encodes under the factor and the key together. */
	public static byte[] Factor2AESEncodeMe(String text, String factor, String key) throws Exception {
		// The factor is prefixed to the key, so the result decodes with AESDecodeMe(data, factor +
		// key).
		return AESEncodeMe(text, factor + key);
	}
}
