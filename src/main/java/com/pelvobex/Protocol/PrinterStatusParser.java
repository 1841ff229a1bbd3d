package com.pelvobex.Protocol;

/** Replies of the printer and PSAM APDU commands; each starts with its status byte (0 = OK). */
public final class PrinterStatusParser {

	/** [status, length (2, LE), response ending with SW1 SW2] to out; 0 when the status is 00. */
	public static int parseApduResponse(byte[] body, byte[] out, int[] outLen) {
		if (body[0] != 0) return body[0];
		int len = (body[1] & 0xFF) | (body[2] & 0xFF) << 8;
		if (len < 2 || len > out.length || len + 3 > body.length) return -1;
		System.arraycopy(body, 3, out, 0, len);
		outLen[0] = len;
		return 0;
	}

	public static int parseDensityResult(byte[] body) {
		return body[0];
	}

	public static int parseStringResult(byte[] body) {
		return body[0];
	}

	public static int parseBitmapResult(byte[] body) {
		return body[0];
	}

	public static int parseStatus(byte[] body) {
		return body[0];
	}
}
