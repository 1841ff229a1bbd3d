package com.evberia.plugin.cardreader.strategy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

/**
 * What every reader make does, each answering through "CardReader/..." events, and the Bluetooth
 * work they share.
 */
public abstract class CardReaderBluetoothAdapter {

    protected BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    private BroadcastReceiver mDiscoveryReceiver = null;

    /** Only the makes that scan for their readers override this. */
    public void scan(ReadableMap options, Promise promise) {
    }

    public abstract void connect(ReadableMap options, Promise promise);

    public abstract void readIdCard(ReadableMap options, Promise promise);

    public abstract void readSimIccid(ReadableMap options, Promise promise);

    public abstract void writeSimCard(ReadableMap options, Promise promise);

    public void turnOnBluetooth() {
        if (!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }
    }

    /**
     * Hands the devices found and the end of the discovery to listener, and starts the discovery.
     * Returns whether it started. A new discovery replaces the receiver of the previous one.
     */
    public boolean startDiscovery(Context context, final BluetoothListener listener) {
        if (mDiscoveryReceiver != null) {
            context.unregisterReceiver(mDiscoveryReceiver);
        }
        mDiscoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    listener.onBluetoothDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                } else {
                    listener.onBluetoothDiscoveryFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mDiscoveryReceiver, filter);

        turnOnBluetooth();
        return mBtAdapter.startDiscovery();
    }

    /** Unpairs the device at address; BluetoothDevice.removeBond is hidden, so it is called reflectively. */
    public void removeBond(String address) {
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        try {
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
