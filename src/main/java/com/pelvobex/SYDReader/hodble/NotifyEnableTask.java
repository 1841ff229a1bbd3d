/*
 * Middle step of the connect sequence: it enables indication on the device's notify characteristic
 * through the stored GATT, then schedules ConnectedNotifyTask 1000 ms later on the same
 * mVerifyHandler.
 */
package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothGatt;

final class NotifyEnableTask implements Runnable {

    NotifyEnableTask(BleGattCallback callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        callback.device.setCharacteristicIndiacation(gatt, callback.device.mNotifyCharacteristic, true);
        callback.device.mVerifyHandler.postDelayed(new ConnectedNotifyTask(this), 1000);
    }

    final BleGattCallback callback;
    /**
     * The GATT instance passed in from onServicesDiscovered, kept so the delayed call acts on that
     * same connection.
     */
    private final BluetoothGatt gatt;
}
