package com.pelvobex.SYDReader;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pelvobex.mid.UsbChannel;

import java.io.InputStream;

/**
 * A reader on USB (Android USB host): bulk OUT to send link frames, and a UsbReader thread on bulk
 * IN that finds the frames for recvServer.
 */
public class UsbHost {
	/** 1: UsbReader reads through UsbChannel; 0: through stream. */
	static int mode = 1;

	int pendingLen;
	byte[] pending = new byte[3];
	volatile boolean receiving;
	volatile boolean stopRequested;
	InputStream stream;
	volatile DataListener listener;

	private final FrameQueue rx = new FrameQueue();
	private final UsbManager manager;
	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint out;

	/** Starts receiving from the device (the app must hold the USB permission for it). */
	public UsbHost(Context context, UsbDevice device) {
		this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		this.device = device;
		new UsbReader(this).start();
	}

	/** Opens the device and claims its first interface with a bulk IN and a bulk OUT endpoint. */
	void initPort() {
		connection = manager.openDevice(device);
		if (connection == null) {
			Logger.error("UsbHost", "open failed");
			stopRequested = true;
			return;
		}
		UsbEndpoint in = null;
		for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
			UsbInterface itf = device.getInterface(i);
			for (int j = 0; j < itf.getEndpointCount(); j++) {
				UsbEndpoint ep = itf.getEndpoint(j);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
				else out = ep;
			}
			if (in != null && out != null) {
				usbInterface = itf;
				connection.claimInterface(itf, true);
			}
		}
		UsbChannel.open(connection, in);
		stream = new InputStream() {
			public int read() {
				byte[] one = new byte[1];
				return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
			}

			public int read(byte[] b, int off, int len) {
				byte[] part = new byte[len];
				int n = UsbChannel.read(part);
				if (n > 0) System.arraycopy(part, 0, b, off, n);
				return Math.max(n, 0);
			}
		};
	}

	public void setmListener(DataListener listener) {
		this.listener = listener;
	}

	public boolean send(byte[] b, int off, int len) {
		UsbDeviceConnection c = connection;
		return c != null && out != null && c.bulkTransfer(out, b, off, len, 3000) == len;
	}

	/** One whole frame (from its 0x04) into buf; its length, or 0 when none came within timeoutMs. */
	public int recvServer(byte[] buf, int timeoutMs) {
		return rx.take(buf, timeoutMs);
	}

	void dispatchByte(byte b) {
		rx.append(b);
	}

	public void close() {
		stopRequested = true;
		UsbChannel.open(null, null);
		if (connection != null) {
			if (usbInterface != null) connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}
}
