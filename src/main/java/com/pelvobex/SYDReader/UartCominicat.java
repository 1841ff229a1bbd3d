/*
 * Talks to a reader through a serial device file, with one stream for writing and one for a
 * receive thread. That thread scans the byte stream for frames and queues each valid one in a
 * FrameQueue. recvServer takes frames from that queue with a timeout, and the listener is told as
 * each frame arrives. openDevice opens the file and starts the thread, and closeDevice closes both
 * streams.
 */
package com.pelvobex.SYDReader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A reader on a serial port (UART pass-through), through its device file such as /dev/ttyS1. A
 * receive thread finds the link frames (55 x 8, 04, L, ..., 06) for recvServer.
 */
public class UartCominicat {
	private final String path;
	private final FrameQueue rx = new FrameQueue();
	private volatile DataListener listener;
	private InputStream in;
	private OutputStream out;
	private Thread receiver;

	public UartCominicat(String devicePath) {
		this.path = devicePath;
	}

	/**
	 * The file is opened only when out is null, so a second call reuses the open streams and only
	 * makes sure the receive thread runs. Any failure closes whatever was opened and returns
	 * false.
	 */
	public boolean openDevice() {
		try {
			if (out == null) {
				in = new FileInputStream(path);
				out = new FileOutputStream(path);
			}
			startRecvThread_uart();
			return true;
		} catch (IOException e) {
			Logger.error("UartCominicat", "open " + path + " failed: " + e);
			closeDevice();
			return false;
		}
	}

	public void setmListener(DataListener listener) {
		this.listener = listener;
	}

	public boolean send(byte[] b, int off, int len) {
		try {
			out.write(b, off, len);
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** One whole frame (from its 0x04) into buf; its length, or 0 when none came within timeoutMs. */
	public int recvServer(byte[] buf, int timeoutMs) {
		return rx.take(buf, timeoutMs);
	}

	/** Starts the receive thread unless it runs. */
	public synchronized void startRecvThread_uart() {
		// No-op while the previous thread is alive or before the device is open. This keeps the
		// service to one reader per stream.
		if (receiver != null && receiver.isAlive() || in == null) {
			return;
		}
		final InputStream stream = in;
		receiver = new Thread("UartCominicat") {
			public void run() {
				receive(stream);
			}
		};
		receiver.start();
	}

	/**
	 * Hunts for at least eight 0x55 bytes followed by 0x04. A frame is 04, a little-endian length
	 * L in two bytes, L payload bytes and a final byte, len + 4 in all. Example: 04 02 00 AA BB 06
	 * has len 2 and is taken when pos reaches 6. Only frames whose last byte is 0x06 are queued;
	 * others are dropped and the hunt restarts.
	 */
	private void receive(InputStream stream) {
		byte[] frame = new byte[8192];
		int sync = 0;
		int pos = -1;
		int len = 0;
		try {
			int b;
			while ((b = stream.read()) != -1) {
				if (pos < 0) {
					if (b == 0x55) {
						sync++;
					} else if (b == 0x04 && sync >= 8) {
						pos = 0;
						frame[pos++] = 0x04;
						sync = 0;
					} else {
						sync = 0;
					}
					continue;
				}
				frame[pos++] = (byte) b;
				if (pos == 3) {
					len = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
					// A length that would not fit the 8192-byte buffer drops the frame at once
					// instead of overrunning it.
					if (len + 4 > frame.length) pos = -1;
				} else if (pos > 3 && pos == len + 4) {
					if (b == 0x06) {
						for (int i = 0; i < pos; i++) rx.append(frame[i]);
						DataListener l = listener;
						if (l != null) l.OnRecUsbData();
					}
					pos = -1;
				}
			}
		} catch (IOException e) {
			Logger.info("UartCominicat", "receive ended: " + e.getMessage());
		}
	}

	public void closeDevice() {
		try {
			if (in != null) in.close();
			if (out != null) out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		in = null;
		out = null;
	}
}
