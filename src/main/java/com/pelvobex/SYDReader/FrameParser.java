package com.pelvobex.SYDReader;

import com.pelvobex.Protocol.FrameEncoder;

/**
 * Link frames between phone and reader: [55 x 8] 04 | L (2, LE) | X | cmd | sub | body | CRC (2, LE) | 06.
 * parse hands back the body; pack wraps an inner frame in a 0D 01 pass-through frame.
 */
public final class FrameParser {

	/**
	 * Reads one frame, with or without its leading 0x55 sync, and copies its body (the bytes after
	 * X, cmd and sub, before the CRC) to out. Returns 0, or -1 when the frame is short, cut or its
	 * CRC is wrong.
	 */
	public static int parse(byte[] in, int inLen, byte[] out, int[] outLen) {
		int p = 0;
		while (p < inLen && in[p] == 0x55) p++;
		if (inLen - p < 9 || in[p] != 0x04) return -1;
		int len = (in[p + 1] & 0xFF) | (in[p + 2] & 0xFF) << 8;
		if (len < 5 || p + len + 4 > inLen || in[p + len + 3] != 0x06) return -1;
		int crc = (in[p + len + 1] & 0xFF) | (in[p + len + 2] & 0xFF) << 8;
		if (crc != CrcUtil.calc(in, p + 1, len, 0)) return -1;
		outLen[0] = len - 5;
		System.arraycopy(in, p + 6, out, 0, outLen[0]);
		return 0;
	}

	/** Wraps an inner frame for the reader; returns the link frame's length. */
	public static int parse(byte[] inner, int innerLen, byte[] out) {
		return pack(inner, innerLen, out);
	}

	public static int pack(byte[] inner, int innerLen, byte[] out) {
		return FrameEncoder.encode((byte) 0x0D, (byte) 0x01, inner, innerLen, out);
	}
}
