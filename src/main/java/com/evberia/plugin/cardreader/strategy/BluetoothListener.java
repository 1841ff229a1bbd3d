package com.evberia.plugin.cardreader.strategy;

import android.bluetooth.BluetoothDevice;

/** What a discovery started by CardReaderBluetoothAdapter.startDiscovery reports. */
public interface BluetoothListener {
    void onBluetoothDeviceFound(BluetoothDevice device);

    void onBluetoothDiscoveryFinished();

    void OnBlueConnectOkListener();
}
