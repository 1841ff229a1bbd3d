package com.pelvobex.Protocol;

import com.pelvobex.SYDReader.CrcUtil;

/** Builds a link frame to the reader (see FrameParser): 55 x 8, 04, L, X, cmd, sub, data, CRC, 06. */
public final class FrameEncoder {
	public static int encode(byte cmd, byte sub, byte[] data, int dataLen, byte[] out) {
		int len = dataLen + 5;
		int n = 0;
		for (int i = 0; i < 8; i++) out[n++] = 0x55;
		out[n++] = 0x04;
		out[n++] = (byte) len;
		out[n++] = (byte) (len >> 8);
		out[n++] = 0x00;
		out[n++] = cmd;
		out[n++] = sub;
		System.arraycopy(data, 0, out, n, dataLen);
		n += dataLen;
		// CRC over the length field and the bytes after it
		int crc = CrcUtil.calc(out, 9, len, 0);
		out[n++] = (byte) crc;
		out[n++] = (byte) (crc >> 8);
		out[n++] = 0x06;
		return n;
	}
}
