package com.pelvobex.Protocol;

/** Request data of the PSAM APDU (03 04 / 03 16) and version (00 02) commands. */
public final class ApduEncoder {

	/** [slot][length (2, LE)][apdu]. */
	public static void packApdu(byte slot, byte[] apdu, char apduLen, byte[] out, int[] outLen) {
		int n = 0;
		out[n++] = slot;
		out[n++] = (byte) apduLen;
		out[n++] = (byte) (apduLen >> 8);
		System.arraycopy(apdu, 0, out, n, apduLen);
		outLen[0] = n + apduLen;
	}

	/** [type]: 'D', 'A', 'B', 'H', 'P' for a version text, 'F' for the device information. */
	public static void packVersion(byte type, byte[] out, int[] outLen) {
		out[0] = type;
		outLen[0] = 1;
	}
}
