package com.pelvobex.Protocol;

/** The printer's two queues of bytes waiting for Pro_PrintStart: text (with markers) and images. */
public final class PrinterBuffer {
	private static final int SIZE = 64 * 1024;
	private static final byte[] text = new byte[SIZE];
	private static int textHead, textCount;
	private static final byte[] image = new byte[SIZE];
	private static int imageHead, imageCount;

	public static synchronized void clearTextBuffer() {
		textHead = textCount = 0;
	}

	public static synchronized void clearImageBuffer() {
		imageHead = imageCount = 0;
	}

	public static synchronized int imageFreeSpace() {
		return SIZE - imageCount;
	}

	public static synchronized boolean putImage(byte b) {
		if (imageCount == SIZE) return false;
		image[(imageHead + imageCount++) % SIZE] = b;
		return true;
	}

	public static synchronized boolean putText(byte b) {
		if (textCount == SIZE) return false;
		text[(textHead + textCount++) % SIZE] = b;
		return true;
	}

	/** Takes the next text byte into out[0]; when the queue is empty out[0] becomes the 0x12 end marker. */
	public static synchronized boolean getText(byte[] out) {
		if (textCount == 0) {
			out[0] = 0x12;
			return false;
		}
		out[0] = text[textHead];
		textHead = (textHead + 1) % SIZE;
		textCount--;
		return true;
	}

	public static synchronized boolean getImage(byte[] out) {
		if (imageCount == 0) return false;
		out[0] = image[imageHead];
		imageHead = (imageHead + 1) % SIZE;
		imageCount--;
		return true;
	}
}
