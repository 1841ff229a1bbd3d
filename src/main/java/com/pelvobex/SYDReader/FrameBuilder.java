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
	 * @param paramCommandFrame
	 *            命令帧
	 * @param paramArrayOfByte
	 *            组帧结果的输出缓冲
	 * @param paramType
	 *            1 使用 FrameParser 组帧，0 使用 PduCodec 组帧
	 * @param deviceId
	 *            传给 PduCodec 的参数
	 * @return 组帧后的长度，类型未知时为0
	 */
	public static int buildFrame(CommandFrame paramCommandFrame,
			byte[] paramArrayOfByte, int paramType, String deviceId) {
		int n = 0;
		// 帧头5字节 + 帧尾3字节
		byte[] arrayOfByte = new byte[paramCommandFrame.getDataLength() + 8];

		arrayOfByte[(n++)] = paramCommandFrame.getHeader();

		arrayOfByte[(n++)] = paramCommandFrame.getCommand();

		arrayOfByte[(n++)] = paramCommandFrame.getParameter();

		arrayOfByte[(n++)] = (byte) (paramCommandFrame.getDataLength() & 0xFF);

		arrayOfByte[(n++)] = (byte) (paramCommandFrame.getDataLength() >> 8);
		if (paramCommandFrame.getDataLength() > 0) {
			System.arraycopy(paramCommandFrame.getData(), 0, arrayOfByte, n,
					paramCommandFrame.getDataLength());
			n += paramCommandFrame.getDataLength();
		}
		arrayOfByte[(n++)] = (byte) (paramCommandFrame.getChecksum() & 0xFF);

		arrayOfByte[(n++)] = (byte) (paramCommandFrame.getChecksum() >> 8);

		arrayOfByte[(n++)] = paramCommandFrame.getTail();

		int i = 0;
		if (1 == paramType)
			i = FrameParser.pack(arrayOfByte, n, paramArrayOfByte);
		else if (paramType == 0) {
			i = PduCodec.encode(arrayOfByte, n,
					SYDReaderHelper.getstaticDeviceId(), paramArrayOfByte,
					deviceId, true);
		}
		return i;
	}
}
