/*
 * Serializes a CommandFrame as header, command, parameter, data length, data, checksum and tail,
 * with both 16-bit values written low byte first. The result is then wrapped into out by
 * FrameParser.pack for type 1 or by PduCodec.encode for type 0. The checksum is copied from the
 * frame, not computed here.
 */
package com.pelvobex.SYDReader;

import com.pelvobex.codec.PduCodec;

public final class FrameBuilder {
	FrameParser sender = null;

	public FrameBuilder() {
		this.sender = new FrameParser();
	}

	/**
	 * 组帧
	 * 
	 * @param frame
	 *            命令帧
	 * @param out
	 *            组帧结果的输出缓冲
	 * @param type
	 *            1 使用 FrameParser 组帧，0 使用 PduCodec 组帧
	 * @param communicaId
	 *            传给 PduCodec 的参数
	 * @return 组帧后的长度，类型未知时为0
	 */
	public static int buildFrame(CommandFrame frame,
			byte[] out, int type, String communicaId) {
		int n = 0;
		// 帧头5字节 + 帧尾3字节
		byte[] inner = new byte[frame.getDataLength() + 8];

		inner[n++] = frame.getHeader();

		inner[n++] = frame.getCommand();

		inner[n++] = frame.getParameter();

		inner[n++] = (byte) (frame.getDataLength() & 0xFF);

		// The cast keeps bits 8–15 of the length; a length of 300 is written as 0x2C then 0x01.
		inner[n++] = (byte) (frame.getDataLength() >> 8);
		if (frame.getDataLength() > 0) {
			System.arraycopy(frame.getData(), 0, inner, n,
					frame.getDataLength());
			n += frame.getDataLength();
		}
		inner[n++] = (byte) (frame.getChecksum() & 0xFF);

		inner[n++] = (byte) (frame.getChecksum() >> 8);

		inner[n++] = frame.getTail();

		// Any type other than 0 or 1 leaves out untouched and returns 0.
		int len = 0;
		if (1 == type)
			len = FrameParser.pack(inner, n, out);
		else if (type == 0) {
			len = PduCodec.encode(inner, n,
					SYDReaderHelper.getstaticDeviceId(), out,
					communicaId, true);
		}
		return len;
	}
}
