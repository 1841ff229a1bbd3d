/*
 * Passes each command to the wrapped BleDevice's transmitApdu and returns its reply, logging a
 * fixed info line first.
 */
package com.pelvobex.SYDReader.hodble;

import android.util.Log;

public class BleChannel {
	protected BleDevice mDevice = null;

	protected boolean mIsClose = false;

	public BleChannel(BleDevice device) {
		mDevice = device;
	}

	public byte[] transmit(byte[] command) {
		Log.i("BleChannel","T_1");
		return mDevice.transmitApdu(command);
	}

}
