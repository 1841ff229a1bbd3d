/*
 * Runs on the UI thread, posted by BleDevice.connect2, to open a GATT connection to one scanned
 * device and store it as that device's mGatt. Scanning is stopped first. A connection that comes
 * back after mGatt was already set, or after the address was cleared, is closed instead of stored.
 */
package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

final class GattConnectTask implements Runnable {
    final BleDevice mBleDevice;
    private final BluetoothDevice mBluetoothDevice;

    GattConnectTask(BleDevice bleDevice, BluetoothDevice bluetoothDevice) {
        this.mBleDevice = bleDevice;
        this.mBluetoothDevice = bluetoothDevice;
    }

    public final void run() {
        // Stopping first means no more scan results reach connect2 during this attempt.
        this.mBleDevice.stopScanImpl();
        BluetoothGatt gatt = this.mBluetoothDevice.connectGatt(this.mBleDevice.mContext, false, this.mBleDevice.mBluetoothGattCallback);
        // If connectGatt failed or mGatt was set meanwhile, the new GATT is closed, STATE_CONNECT_ERROR is
        // reported and processDisconnect tears down the device's current link.
        if (gatt == null || this.mBleDevice.mGatt != null) {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            synchronized (this) {
                if (this.mBleDevice.mDeviceCallback != null) {
                    this.mBleDevice.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_ERROR);
                }
            }
            this.mBleDevice.processDisconnect();
            if (this.mBleDevice.mIsDebug) {
                Log.i(BleDevice.TAG, "call connectGatt() failed, devAddr = " + this.mBleDevice.mDevAddress);
            }
            return;
        }
        // The GATT is kept only while a target address (length above 1) is still set; otherwise it
        // is disconnected and closed so the client is released.
        synchronized (this) {
            if (this.mBleDevice.mDevAddress.length() > 1) {
                this.mBleDevice.mGatt = gatt;
                if (this.mBleDevice.mIsDebug) {
                    Log.i(BleDevice.TAG, "call connectGatt() success, devAddr = " + this.mBleDevice.mDevAddress);
                }
                return;
            }
            gatt.disconnect();
            gatt.close();
        }
    }
}
