package com.pelvobex.Protocol;

/** A 2-byte little-endian length field. */
public final class ShortCodec {
	public static int decode(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
	}
}
