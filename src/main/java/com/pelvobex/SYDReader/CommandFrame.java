package com.pelvobex.SYDReader;

/**
 * The inner "module" frame tunnelled to the reader and through the decode server:
 * header | module | sub | length (2, LE) | data | checksum (2, LE) | tail (FrameBuilder lays it out).
 */
public final class CommandFrame {
	public static final byte HEADER = 0x69;
	public static final byte TAIL = 0x16;

	private byte header;
	private byte command;
	private byte subCommand;
	private int length;
	private byte[] data = new byte[0];
	private int checksum;
	private byte tail;

	public void init() {
		header = HEADER;
		tail = TAIL;
		length = 0;
		data = new byte[0];
		checksum = 0;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public void setSubCommand(byte subCommand) {
		this.subCommand = subCommand;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setTotalLength(int length) {
		this.length = length;
		if (data.length < length) {
			byte[] grown = new byte[length];
			System.arraycopy(data, 0, grown, 0, data.length);
			data = grown;
		}
	}

	public int getLength() {
		return length;
	}

	/** Computes the checksum: CRC-16/XMODEM over module, sub, length and data. */
	public void pack() {
		byte[] b = new byte[4 + length];
		b[0] = command;
		b[1] = subCommand;
		b[2] = (byte) length;
		b[3] = (byte) (length >> 8);
		System.arraycopy(data, 0, b, 4, length);
		checksum = CrcUtil.calc(b, 0, b.length, 0);
	}

	public byte getHeader() {
		return header;
	}

	public byte getCommand() {
		return command;
	}

	public byte getParameter() {
		return subCommand;
	}

	public int getDataLength() {
		return length;
	}

	public byte[] getData() {
		return data;
	}

	public int getChecksum() {
		return checksum;
	}

	public byte getTail() {
		return tail;
	}
}
