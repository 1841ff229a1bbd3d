package com.pelvobex.SYDReader;

/** Opens a decode session: the reader's card-search answer as the first message to the server. */
public final class FrameBuffer {

	/**
	 * Puts status 00 and the dataLen bytes of the search answer back in an inner 06 01 frame and
	 * encodes it as a session's first server message (item "0101"). Returns the message length.
	 */
	public int assemble(int dataLen, byte[] data, byte[] out, String communicaId) {
		CommandFrame cmd = new CommandFrame();
		cmd.init();
		cmd.setCommand((byte) 0x06);
		cmd.setSubCommand((byte) 0x01);
		cmd.setTotalLength(dataLen + 1);
		System.arraycopy(data, 0, cmd.getData(), 1, dataLen);
		cmd.pack();
		return FrameBuilder.buildFrame(cmd, out, 0, communicaId);
	}
}
