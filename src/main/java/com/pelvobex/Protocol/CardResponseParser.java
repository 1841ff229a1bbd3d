package com.pelvobex.Protocol;

/** The ID card read command (0A 04) and replies of the form [status, length (2, LE), data]. */
public final class CardResponseParser {

	public static void packReadCard(byte[] out, int[] outLen) {
		outLen[0] = FrameEncoder.encode((byte) 0x0A, (byte) 0x04, new byte[0], 0, out);
	}

	/** Copies the card's answer to data and its length to readLen[0]; 0 when the status is 00. */
	public static int unpackReadCard(byte[] body, int bodyLen, short[] readLen, byte[] data) {
		if (bodyLen < 3 || body[0] != 0) return -1;
		int len = (body[1] & 0xFF) | (body[2] & 0xFF) << 8;
		if (len + 3 > bodyLen || len > data.length) return -1;
		System.arraycopy(body, 3, data, 0, len);
		readLen[0] = (short) len;
		return 0;
	}

	/** Copies the data part to out and its length to outLen[0]; 0 when the status is 00. */
	public static int unpackData(byte[] body, byte[] out, int[] outLen) {
		if (body[0] != 0) return -1;
		int len = (body[1] & 0xFF) | (body[2] & 0xFF) << 8;
		if (len > out.length || len + 3 > body.length) return -1;
		System.arraycopy(body, 3, out, 0, len);
		outLen[0] = len;
		return 0;
	}
}
