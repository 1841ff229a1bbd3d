package com.pelvobex.mid.apdu;

import com.pelvobex.SYDReader.Commen;

/** Hex text of APDUs and the nibble-swapped (BCD) digits of SIM files. */
public final class HexUtil {
	public static byte[] hexToBytes(String hex) {
		return Commen.hexstr2byte(hex);
	}

	public static String bytesToHex(byte[] b) {
		return Commen.byteArrayToString(b);
	}

	/** The characters [from, to) of hex, the two of each pair swapped: "0849" gives "8094". */
	public static String swapDigits(String hex, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i + 1 < to; i += 2) {
			s.append(hex.charAt(i + 1)).append(hex.charAt(i));
		}
		return s.toString();
	}
}
