/*
 * Converts byte arrays to and from hexadecimal, two characters per byte, with decode strict about
 * length and characters.
 */
package com.zaltevio.TMT.util.crypto;

/**
 * Hexadecimal encoding of byte arrays.
 */
public class Hex {

	private static final byte[] DIGITS = "0123456789abcdef".getBytes();

	/** Lower-case hex characters, two for each byte, as bytes. */
	public static byte[] encode(byte[] data) {
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The high nibble comes first, and the mask undoes sign extension: byte 0xA5 (-91)
			// shifts to -6, which masks to 10 and gives 'a', and its low nibble gives '5'.
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = DIGITS[data[i] & 0x0f];
		}
		return out;
	}

	/** Accepts upper and lower case; throws IllegalArgumentException on anything else. */
	public static byte[] decode(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd hex length");
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit returns -1 for any character that is not a hex digit, which the
			// check below turns into an exception.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not hex: " + hex);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
