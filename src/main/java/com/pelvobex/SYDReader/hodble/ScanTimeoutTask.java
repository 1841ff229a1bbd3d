/*
 * Stops the scan that scan() started, when posted 30 seconds later.
 */
package com.pelvobex.SYDReader.hodble;

final class ScanTimeoutTask implements Runnable {
    final BleDevice mBleDevice;

    ScanTimeoutTask(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
    }

    public final void run() {
        this.mBleDevice.stopScanImpl();
    }
}
