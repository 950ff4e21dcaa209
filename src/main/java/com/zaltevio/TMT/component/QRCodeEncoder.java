/*
 * Turns six ticket fields into a 200-pixel square QR bitmap, and rethrows encoder failures as
 * IllegalArgumentException.
 */
package com.zaltevio.TMT.component;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Renders the ticket's QR code: its fields joined by '~', black modules on white.
 */
public class QRCodeEncoder {

	private static final int SIZE = 200;

	public static Bitmap renderQRCode(String version, String region, String expiry, String ticketClass,
			String token, String msisdn) {
		// The fields must not contain '~', or the six parts can no longer be told apart.
		String contents = version + "~" + region + "~" + expiry + "~" + ticketClass + "~" + token + "~" + msisdn;
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, SIZE, SIZE);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		// The pixels are stored row by row at index y * SIZE + x, which matches the stride of SIZE
		// given to setPixels.
		int[] pixels = new int[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
		return bitmap;
	}
}
