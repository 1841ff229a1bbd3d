package com.pelvobex.SYDReader;

import android.bluetooth.BluetoothDevice;

/** Discovery and connection callbacks of BluetoothClient. */
public interface BluetoothListener {
	void onBluetoothDiscoveryFinished();

	void onBluetoothDeviceFound(BluetoothDevice device);

	void OnBlueConnectOkListener();
}
