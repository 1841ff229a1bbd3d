package com.pelvobex.SYDReader;

/** CRC-16/XMODEM (poly 0x1021, MSB first), the link frame's CRC, from a given start value. */
public final class CrcUtil {
	public static int calc(byte[] src, int start, int len, int initialCrc) {
		int crc = initialCrc & 0xFFFF;
		for (int i = start; i < start + len; i++) {
			crc ^= (src[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
