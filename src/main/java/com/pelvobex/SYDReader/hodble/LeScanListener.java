/*
 * Receives BLE scan results for BleDevice. Each named device is added once per address to
 * mDevList, reported through onDiscoverDevice with a distance class, and handed to connect2.
 * Devices without a name are skipped.
 */
package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final BleDevice mBleDevice;

    LeScanListener(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
    }

    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i("mLeScanCallback", "扫描到设备--" + device.getAddress());
        if (device != null && !TextUtils.isEmpty(device.getName())) {
            String devName = device.getName();
            String devAddr = device.getAddress();
            synchronized (this) {
                boolean found = false;
                // A scan reports the same device many times, so a search by address keeps one
                // entry per device.
                Iterator<BluetoothDevice> it = this.mBleDevice.mDevList.iterator();
                while (it.hasNext()) {
                    if (it.next().getAddress().equals(devAddr)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.mBleDevice.mDevList.add(device);
                    if (this.mBleDevice.mDeviceCallback != null) {
                        // RSSI -40 gives IMMEDIATE, -50 NEAR, -65 MIDDLE and -80 FAR; the borders
                        // -45, -60 and -70 fall into the nearer class.
                        int distanceType = BleDevice.BLE_DISTANCE_IMMEDIATE;
                        if (rssi < -45) {
                            if (rssi >= -60) {
                                distanceType = BleDevice.BLE_DISTANCE_NEAR;
                            } else {
                                distanceType = rssi >= -70 ? BleDevice.BLE_DISTANCE_MIDDLE : BleDevice.BLE_DISTANCE_FAR;
                            }
                        }
                        this.mBleDevice.mDeviceCallback.onDiscoverDevice("BLE", devName, devAddr, distanceType);
                        if (this.mBleDevice.mIsDebug) {
                            Log.i(BleDevice.TAG, "扫描到设备--" + devAddr);
                        }
                    }
                    // Called even with no callback registered; connect2 decides whether to
                    // connect.
                    this.mBleDevice.connect2(device);
                }
            }
        }
    }
}
