/*
 * Handles the GATT events for one BleDevice and drives its connect sequence. A successful
 * connection starts service discovery. Discovery stores the service's notify and write
 * characteristics on the device and, 1000 ms later, runs NotifyEnableTask. That task enables
 * indication and, after another 1000 ms, ConnectedNotifyTask reports STATE_CONNECT_SUCCESS. While
 * connected, notification bytes go to device.mCmd.parseCommand and write completions set
 * mWriteFinish. Other callbacks only log when mIsDebug is set.
 */
package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

final class BleGattCallback extends BluetoothGattCallback {

    /**
     * Shared with the delayed tasks, which reach the device through this field as callback.device.
     */
    final BleDevice device;

    BleGattCallback(BleDevice device) {
        this.device = device;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is taken once, before any branch, so the debug log and the parser see the same
        // bytes.
        byte[] data = characteristic.getValue();

        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onCharacteristicChanged,读到数据：" + BleDevice.byteArrayToString(data));
        }

        synchronized (this) {
            // With no command object set, incoming data is dropped; it is only logged in debug
            // mode.
            if (device.mCmd != null) {
                device.mCmd.parseCommand(data);
            } else if (device.mIsDebug) {
                Log.e(BleDevice.TAG, "cmd is null!");
            }
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onCharacteristicRead，状态：" + status);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status) {

        // This is set whatever the status is, so a failed write is also marked finished.
        device.mWriteFinish = true;

        if (device.mIsDebug) {
            byte[] data = characteristic.getValue();
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onCharacteristicWrite，状态：" + status + ",写出的数据：" + BleDevice.byteArrayToString(data));
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        if (device.mIsDebug) {
            String str = "";

            // Only the four listed states get a label; any other value leaves str empty in the
            // log.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    str = "连接上了";
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    str = "连接中……";
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    str = "断开了";
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    str = "断开连接中……";
                    break;

                default:
                    break;
            }

            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onConnectionStateChange，状态：" + status + ", 连接状态：" + str);
        }

        // Only CONNECTED and DISCONNECTED lead to action; CONNECTING and DISCONNECTING are just
        // logged.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A connect that ends with a non-success status reports STATE_CONNECT_ERROR here but
            // does not call disconnect2 on this path.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                synchronized (this) {
                    if (device.mDeviceCallback != null) {
                        device.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_ERROR);
                    }
                }
            } else {
                // The result of discovery arrives later in onServicesDiscovered. A false return
                // means the request was not started, so the error is reported and the link is
                // dropped straight away.
                if (gatt.discoverServices()) {
                    if (device.mIsDebug) {
                        Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "call gatt.discoverServices() success ...");
                    }
                } else {
                    if (device.mIsDebug) {
                        Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "call gatt.discoverServices() failed ...");
                    }

                    synchronized (this) {
                        if (device.mDeviceCallback != null) {
                            device.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_ERROR);
                        }
                    }

                    device.disconnect2();
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Every disconnect is reported as STATE_CONNECT_ERROR, even one that follows an
            // earlier error, and then disconnect2 runs.
            synchronized (this) {
                if (device.mDeviceCallback != null) {
                    device.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_ERROR);
                }
            }

            device.disconnect2();
        }

    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt,
                                       BluetoothGattDescriptor descriptor, int status) {
        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onDescriptorRead，状态：" + status);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt,
                                        BluetoothGattDescriptor descriptor, int status) {
        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onDescriptorWrite，状态：" + status);
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onMtuChanged，状态：" + status);
        }
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onReadRemoteRssi，状态：" + status + ",信号：" + rssi);
        }
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onReliableWriteCompleted，状态：" + status);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service;

        if (device.mIsDebug) {
            Log.i(BleDevice.TAG, gatt.getDevice().getAddress() + "进入了方法：onServicesDiscovered，状态：" + status);
        }

        // A failed discovery finds no service: STATE_CONNECT_ERROR is reported and the link dropped below.
        service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")) : null;
        synchronized (this) {
            // If the service is missing, both characteristic fields keep whatever values they
            // already held before the check below.
            if (service != null) {
                device.mNotifyCharacteristic = service.getCharacteristic(UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"));
                device.mWriteCharacteristic = service.getCharacteristic(UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"));
            }
            // Both characteristics are needed, one to receive and one to send. If either is
            // missing, both are cleared before the error is reported and the connection is closed.
            if (device.mWriteCharacteristic == null ||
                    device.mNotifyCharacteristic == null) {

                device.mWriteCharacteristic = null;
                device.mNotifyCharacteristic = null;
                if (device.mDeviceCallback != null) {
                    device.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_ERROR);
                }
                device.disconnect2();
                return;
            }

            // Indication is enabled 1000 ms after discovery, and success is reported 1000 ms after
            // that, so the app hears of the connection about 2 s after services are found.
            device.mVerifyHandler.postDelayed(new NotifyEnableTask(this, gatt), 1000);
        }
    }
}
