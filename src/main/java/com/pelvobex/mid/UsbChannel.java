package com.pelvobex.mid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/** The bulk IN endpoint of the open USB reader, read in turns by UsbReader. */
public final class UsbChannel {
	private static UsbDeviceConnection connection;
	private static UsbEndpoint endpoint;

	public static synchronized void open(UsbDeviceConnection c, UsbEndpoint in) {
		connection = c;
		endpoint = in;
	}

	/** Bytes read into buf (waiting at most 100 ms); 0 or less when nothing came. */
	public static int read(byte[] buf) {
		UsbDeviceConnection c;
		UsbEndpoint e;
		synchronized (UsbChannel.class) {
			c = connection;
			e = endpoint;
		}
		return c == null ? 0 : c.bulkTransfer(e, buf, buf.length, 100);
	}
}
