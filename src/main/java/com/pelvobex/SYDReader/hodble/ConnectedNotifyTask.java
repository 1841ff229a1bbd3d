/*
 * Final step of the connect sequence: it runs 1000 ms after indication is enabled and reports
 * STATE_CONNECT_SUCCESS, if a device callback is set.
 */
package com.pelvobex.SYDReader.hodble;

final class ConnectedNotifyTask implements Runnable {

    @Override
    public final void run() {
        if (task.callback.device.mDeviceCallback != null) {
            task.callback.device.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_SUCCESS);
        }
    }

    final NotifyEnableTask task;

    ConnectedNotifyTask(NotifyEnableTask task) {
        this.task = task;
    }
}
