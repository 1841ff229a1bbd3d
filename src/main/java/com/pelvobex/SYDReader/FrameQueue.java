package com.pelvobex.SYDReader;

/**
 * The receive buffer of a reader transport: bytes of whole link frames (from the 0x04 on) come in
 * one by one, take hands back one whole frame.
 */
final class FrameQueue {
	private final byte[] buf = new byte[16384];
	private int len;

	synchronized void append(byte b) {
		if (len < buf.length) buf[len++] = b;
		notifyAll();
	}

	synchronized void clear() {
		len = 0;
	}

	/** Waits up to timeoutMs for one whole frame, moves it to out and returns its length; 0 on timeout. */
	synchronized int take(byte[] out, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			int n = len >= 3 ? ((buf[1] & 0xFF) | (buf[2] & 0xFF) << 8) + 4 : Integer.MAX_VALUE;
			if (n <= len) {
				n = Math.min(n, out.length);
				System.arraycopy(buf, 0, out, 0, n);
				System.arraycopy(buf, n, buf, 0, len - n);
				len -= n;
				return n;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) return 0;
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 0;
			}
		}
	}
}
