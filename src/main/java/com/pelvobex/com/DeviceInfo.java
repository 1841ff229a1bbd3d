package com.pelvobex.com;

import java.nio.charset.Charset;

/** The reader's device information (00 02 with type 'F'): its text, as GB2312. */
public class DeviceInfo {
	public String info;

	public static DeviceInfo getDeviceInfo(byte[] data) {
		int n = 0;
		while (n < data.length && data[n] != 0) n++;
		if (n == 0) return null;
		DeviceInfo d = new DeviceInfo();
		d.info = new String(data, 0, n, Charset.forName("GB2312"));
		return d;
	}

	@Override
	public String toString() {
		return info;
	}
}
