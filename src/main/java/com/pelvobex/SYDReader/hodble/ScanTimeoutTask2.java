/*
 * Scan timeout task: when a target address is set, no GATT exists yet and a callback is
 * registered, it searches the scanned device list for that address and reports STATE_BLE_NODEVICE
 * if it is absent. It then stops the scan in every case.
 */
package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothDevice;

import java.util.TimerTask;

final class ScanTimeoutTask2 extends TimerTask {
    ScanTimeoutTask2(BleDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        synchronized (this) {
            // An address of one character or fewer skips the lookup, so no "no device" report is
            // made.
            if (device.mDevAddress.length() > 1 &&
                    device.mGatt == null &&
                    device.mDeviceCallback != null) {

                boolean found = false;

                // Addresses are matched with exact, case-sensitive string equality.
                for (BluetoothDevice dev : device.mDevList) {
                    if (dev.getAddress().equals(device.mDevAddress)) {
                        found = true;
                        break;
                    }
                }

                if (!found &&
                        device.mDeviceCallback != null) {
                    device.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_NODEVICE);
                }
            }
        }

        device.stopScanImpl();
    }

    final BleDevice device;
}
