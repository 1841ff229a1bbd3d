/*
 * Manages one BLE link to a reader chosen by address and carries request/reply exchanges over it.
 * connect resolves the address in one of three ways: devices the system already holds a GATT
 * connection to, earlier scan results, or a fresh scan. Link events go to the BleGattCallback
 * passed to connectGatt, while GattConnectTask and LeScanListener act back on this object's
 * package fields. sendCommand cuts a request to the length in its header, writes it in pieces of
 * at most 20 bytes and blocks on a BLECommand until a reply or a timeout; transmitApdu and
 * receiveData then read that reply and release the command. Only one BLECommand is pending at a
 * time, kept in mCmd under this object's lock, and initialize must run before any other call.
 */
package com.pelvobex.SYDReader.hodble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.pelvobex.SYDReader.DataListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class BleDevice {
    static String TAG = "com.pelvobex.SYDReader.hodble.BleDevice";
    /**
     * Distance classes passed to onDiscoverDevice, from nearest (1) to farthest (4);
     * LeScanListener picks one from the RSSI.
     */
    public static final int BLE_DISTANCE_FAR = 4;
    public static final int BLE_DISTANCE_IMMEDIATE = 1;
    public static final int BLE_DISTANCE_MIDDLE = 3;
    public static final int BLE_DISTANCE_NEAR = 2;
    public static final int BLE_SPEED_HIGH = 1;
    public static final int BLE_SPEED_LOW = 3;
    public static final int BLE_SPEED_NORMAL = 2;
    /**
     * Internal status codes: CYS_SUCCESS is the only positive one, and connect treats every other
     * value as failure.
     */
    private static final int CYS_BLENOTSUPPORT = -2;
    private static final int CYS_BUSY = -3;
    private static final int CYS_ERROR = -1;
    private static final int CYS_SUCCESS = 1;
    private BleChannel mBleChannel;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    BluetoothGattCallback mBluetoothGattCallback = null;
    BluetoothGattCharacteristic mWriteCharacteristic = null;
    BluetoothGattCharacteristic mNotifyCharacteristic = null;
    Context mContext = null;
    private DataListener mListener;
    private ScanTimeoutTask2 mStopTask;
    BLEDeviceCallback mDeviceCallback;
    /**
     * Devices found in the current scan, one per address; startScan and disconnect2 empty it, and
     * connect3 searches it.
     */
    List<BluetoothDevice> mDevList = new ArrayList<>();
    String mDevAddress = "";
    /**
     * The single pending exchange; non-null means busy, so any path that ends an exchange must set
     * it back to null under this object's lock.
     */
    BLECommand mCmd = null;
    BluetoothGatt mGatt = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private boolean mIsSupportBLE = false;
    boolean mIsDebug = false;
    /**
     * Runs connect3's 20-second scan timeout on the Timer's own background thread, while scan()
     * uses a Handler and a 30-second timeout.
     */
    private Timer mTimer = new Timer();
    private boolean mIsScanning = false;
    /**
     * Gate between packet writes: sendCommand clears it before each packet and waits for it to be
     * true again before the next.
     */
    boolean mWriteFinish = true;
    protected SharedPreferences mConfig = null;
    /**
     * These Handlers bind to the Looper of the thread that constructs BleDevice, so construction
     * needs a thread with a Looper, such as the main thread.
     */
    Handler mVerifyHandler = new Handler();
    private Handler mStopScanHandler = new Handler();

    /**
     * Upper-case hex with two digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; masking with 255
     * keeps a negative byte from becoming eight hex digits.
     */
    public static String byteArrayToString(byte[] src) {
        String ret = "";
        for (int i = 0; i < src.length; i++) {
            String hex = Integer.toHexString(src[i] & 255);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Returns true when connect3 either started a GATT connection or started a scan, so true does
     * not yet mean the link is up.
     */
    public boolean connect(String address) {
        synchronized (this) {
            this.mDevAddress = address;
        }
        return connect3() == CYS_SUCCESS;
    }

    /**
     * Runs for each newly found device and connects only while an address is set (length above 1)
     * and no GATT is held; mContext must be an Activity, because the connection is posted to its
     * UI thread.
     */
    protected void connect2(BluetoothDevice device) {
        boolean isConnect;
        synchronized (this) {
            isConnect = this.mDevAddress.length() > 1 && this.mGatt == null;
        }
        if (isConnect) {
            ((Activity) this.mContext).runOnUiThread(new GattConnectTask(this, device));
        }
    }

    /**
     * Order matters: stop any scan, drop any previous GATT and the command left pending on it,
     * then look for the address among connected devices, then among scan results. Only if both
     * miss is a new scan started, and LeScanListener then hands found devices to connect2.
     */
    protected int connect3() {
        if (!this.mIsSupportBLE) {
            if (this.mDeviceCallback != null) {
                this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_NOTSUPPORT);
            }
            return CYS_BLENOTSUPPORT;
        }
        // A running scan would keep feeding connect2, so it is stopped before the old link is
        // dropped.
        stopScanImpl();
        processDisconnect();
        synchronized (this) {
            // Leaving an old command set would make createCommandObject report busy on the new
            // link.
            this.mCmd = null;
        }
        BluetoothDevice connectDev = null;
        List<BluetoothDevice> conDevs = this.mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (conDevs != null) {
            Iterator<BluetoothDevice> it = conDevs.iterator();
            while (it.hasNext()) {
                BluetoothDevice dev = it.next();
                if (dev.getAddress().equals(this.mDevAddress)) {
                    connectDev = dev;
                    break;
                }
            }
        }
        if (connectDev == null) {
            Iterator<BluetoothDevice> it = this.mDevList.iterator();
            while (it.hasNext()) {
                BluetoothDevice dev = it.next();
                if (dev.getAddress().equals(this.mDevAddress)) {
                    connectDev = dev;
                    break;
                }
            }
        }
        if (connectDev == null) {
            // startScan empties mDevList, so LeScanListener reports every device afresh.
            int retScan = startScan();
            if (retScan != CYS_SUCCESS) {
                processDisconnect();
                return retScan;
            }
            // Kept in mStopTask so that disconnect2 can cancel it.
            this.mStopTask = new ScanTimeoutTask2(this);
            this.mTimer.schedule(this.mStopTask, 20000);
        } else {
            // autoConnect is false, so Android makes a direct connection attempt instead of
            // waiting in the background for the device.
            BluetoothGatt gatt = connectDev.connectGatt(this.mContext, false, this.mBluetoothGattCallback);
            if (gatt == null) {
                processDisconnect();
                if (this.mIsDebug) {
                    Log.i(TAG, "call connectGatt() failed, devAddr = " + this.mDevAddress);
                }
                if (this.mDeviceCallback == null) {
                    return CYS_ERROR;
                }
                this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_ERROR);
                return CYS_ERROR;
            }
            this.mGatt = gatt;
            if (this.mIsDebug) {
                Log.i(TAG, "call connectGatt() success, devAddr = " + this.mDevAddress);
            }
        }
        return CYS_SUCCESS;
    }

    /**
     * Returns a new pending command, or null when the GATT or either characteristic is missing, or
     * when a command is already pending (reported as STATE_BLE_BUSY). The check and the assignment
     * share one lock, so two senders cannot both get a command.
     */
    protected BLECommand createCommandObject() {
        BLECommand command;
        synchronized (this) {
            if (this.mGatt == null || this.mWriteCharacteristic == null || this.mNotifyCharacteristic == null) {
                if (this.mIsDebug) {
                    if (this.mGatt == null) {
                        Log.i(TAG, this.mDevAddress + " mGatt == null");
                    } else {
                        Log.i(TAG, this.mDevAddress + " mWriteCharacteristic == null || mNotifyCharacteristic == null");
                    }
                }
                command = null;
            } else {
                if (this.mCmd == null) {
                    this.mCmd = new BLECommand(this.mListener);
                    if (this.mCmd == null && this.mIsDebug) {
                        Log.i(TAG, this.mDevAddress + " new BLECommand() failed");
                    }
                    command = this.mCmd;
                } else {
                    if (this.mDeviceCallback != null) {
                        this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_BUSY);
                    }
                    if (this.mIsDebug) {
                        Log.i(TAG, this.mDevAddress + " STATE_BLE_BUSY");
                    }
                    command = null;
                }
            }
        }
        return command;
    }

    /**
     * Cancels connect3's scan timeout, closes the link and forgets scan results, so the next
     * connect3 must find the device among connected devices or by scanning again.
     */
    public void disconnect2() {
        if (this.mStopTask != null) {
            this.mStopTask.cancel();
        }
        processDisconnect();
        synchronized (this) {
            this.mDevList.clear();
            if (this.mDeviceCallback != null) {
                this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_CONNECT_DISCONNECT);
            }
        }
    }

    public BleChannel getBleChannel() {
        return this.mBleChannel;
    }

    /**
     * Must run first: it sets the context and callback, probes BLE and creates the BleChannel. If
     * it returns false, later connect and scan calls fail with CYS_BLENOTSUPPORT, because
     * mIsSupportBLE is set only here.
     */
    public boolean initialize(Context context, BLEDeviceCallback callback) {
        this.mContext = context;
        this.mDeviceCallback = callback;
        this.mIsSupportBLE = isBleSupported();
        this.mConfig = context.getSharedPreferences("com.hod.ble.seid_config", Context.MODE_PRIVATE);
        this.mBleChannel = new BleChannel(this);
        return this.mIsSupportBLE;
    }

    /**
     * Three outcomes: no BLE hardware or no BluetoothManager gives STATE_BLE_NOTSUPPORT, a missing
     * or disabled adapter gives STATE_BLE_CLOSE, and only an enabled adapter creates the scan and
     * GATT callbacks that later calls use.
     */
    protected boolean isBleSupported() {
        if (!this.mContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            if (this.mDeviceCallback != null) {
                this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_NOTSUPPORT);
            }
            return false;
        }
        if (this.mBluetoothManager == null) {
            this.mBluetoothManager = (BluetoothManager) this.mContext.getSystemService("bluetooth");
            if (this.mBluetoothManager == null) {
                if (this.mDeviceCallback != null) {
                    this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_NOTSUPPORT);
                }
                return false;
            }
        }
        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        if (this.mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled()) {
            this.mLeScanCallback = new LeScanListener(this);
            this.mBluetoothGattCallback = new BleGattCallback(this);
            return true;
        } else if (this.mDeviceCallback == null) {
            return false;
        } else {
            this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_CLOSE);
            return false;
        }
    }

    /**
     * After close a BluetoothGatt must not be used, so mGatt is nulled; clearing the
     * characteristics makes createCommandObject refuse until new ones are set.
     */
    protected void processDisconnect() {
        synchronized (this) {
            if (this.mGatt != null) {
                this.mGatt.disconnect();
                this.mGatt.close();
                this.mGatt = null;
            }
            this.mWriteCharacteristic = null;
            this.mNotifyCharacteristic = null;
        }
    }

    /**
     * Copies the reply of the command left pending by a successful sendCommand into data and
     * returns its length (a 14-byte reply returns 14), or 0 when there is none. The command is
     * released before the copy, so a buffer shorter than the reply throws inside the try and 0 is
     * returned with that reply lost.
     */
    public int receiveData(byte[] data) {
        int len = 0;
        try {
            byte[] reply = this.mCmd.getResultData();
            synchronized (this) {
                this.mCmd = null;
            }
            if (reply == null) {
                Log.i("BLE_TRANAMIT", "mCmd.getResultData failed");
            } else {
                System.arraycopy(reply, 0, data, 0, reply.length);
                len = reply.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * Returns the pending command's reply, or null when no command is pending or an exception
     * occurs. A reply that matches the continuation pattern keeps mCmd set, so sends stay refused
     * as busy until a later call releases it; any other reply releases it at once.
     */
    public byte[] receiveData() {
        byte[] reply = null;
        try {
            reply = this.mCmd.getResultData();
            if (reply == null) {
                Log.i("BLE_TRANAMIT", "mCmd.getResultData failed");
                synchronized (this) {
                    this.mCmd = null;
                }
            } else {
                try {
                    // more data follows: keep the pending command
                    if (reply[4] == 13 && reply[5] == 1 && reply[7] == 1 && reply[8] == 5) {
                        if (this.mIsDebug) {
                            Log.e(TAG, "data receiver is not over\uff01");
                        }
                        return reply;
                    }
                } catch (Exception e) {
                    // reply too short for the check: treat it as complete
                }
                synchronized (this) {
                    this.mCmd = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return reply;
    }

    /**
     * Starts a scan that ScanTimeoutTask stops 30 seconds later through mStopScanHandler; found
     * devices still reach connect2, which connects only if an address was set.
     */
    public boolean scan() {
        if (startScan() != CYS_SUCCESS) {
            return false;
        }
        this.mStopScanHandler.postDelayed(new ScanTimeoutTask(this), 30000);
        return true;
    }

    /**
     * Blocking: it sleeps between writes and then waits in BLECommand.waitReply, so it should not
     * run on the UI thread. On true the command stays pending for transmitApdu or receiveData to
     * read and release.
     */
    public boolean sendCommand(byte[] command) {
        if (createCommandObject() == null) {
            // No link, or busy: the pending command is another sender's, so it is left alone.
            Log.i("BLE_TRANAMIT", "createCommandObject failed");
            return false;
        } else if (this.mWriteCharacteristic == null || this.mGatt == null) {
            synchronized (this) {
                this.mCmd = null;
            }
            return false;
        } else {
            // The length is a little-endian count in bytes 9 (low) and 10 (high) plus 12: bytes
            // 0x1C and 0x00 give 28 + 12 = 40. command must be at least that long, or arraycopy
            // throws.
            byte[] btSend = new byte[(((command[10] & 255) * 256) + (command[9] & 255) + 12)];
            System.arraycopy(command, 0, btSend, 0, btSend.length);
            if (btSend.length > 20) {
                // send in 20-byte packets
                int length = btSend.length;
                if (this.mIsDebug) {
                    Log.i(TAG, "sendCommand:[" + byteArrayToString(btSend) + "]");
                }
                // A 45-byte request goes out as packets of 20, 20 and 5 bytes, with offset moving
                // 0, 20, 40 and length 45, 25, 5, 0.
                int offset = 0;
                while (length > 0) {
                    byte[] subData;
                    if (length > 20) {
                        subData = new byte[20];
                    } else {
                        subData = new byte[length];
                    }
                    for (int j = 0; j < subData.length; j++) {
                        subData[j] = btSend[j + offset];
                    }
                    length -= subData.length;
                    offset += subData.length;
                    int loopCount = 0;
                    try {
                        // Polls every 5 ms for mWriteFinish to turn true; after 100 polls (about
                        // half a second) it writes anyway.
                        while (!this.mWriteFinish) {
                            Thread.sleep(5);
                            loopCount++;
                            if (loopCount > 100) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.mWriteFinish = false;
                    this.mWriteCharacteristic.setValue(subData);
                    // A refused write abandons the whole request: the command is released and the
                    // gate reopened, so a later send does not stall on it.
                    if (!this.mGatt.writeCharacteristic(this.mWriteCharacteristic)) {
                        synchronized (this) {
                            this.mCmd = null;
                        }
                        this.mWriteFinish = true;
                        if (this.mDeviceCallback != null) {
                            this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_SENDFAILED);
                        }
                        return false;
                    }
                }
            } else {
                if (this.mIsDebug) {
                    Log.i(TAG, "sendCommand:[" + byteArrayToString(btSend) + "]");
                }
                this.mWriteCharacteristic.setValue(btSend);
                int loopCount = 0;
                // A single-packet write is tried at most twice, 50 ms apart: loopCount 1 sleeps
                // and retries, and loopCount 2 gives up.
                while (!this.mGatt.writeCharacteristic(this.mWriteCharacteristic)) {
                    loopCount++;
                    if (loopCount <= 1) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        synchronized (this) {
                            this.mCmd = null;
                        }
                        this.mWriteFinish = true;
                        if (this.mDeviceCallback != null) {
                            this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_SENDFAILED);
                        }
                        return false;
                    }
                }
            }
            if (this.mIsDebug) {
                Log.i(TAG, "\u547d\u4ee4\u53d1\u9001\u5b8c\u6210\uff0c\u7b49\u5f85\u5e94\u7b54.......");
            }
            // A false waitReply counts as a timeout. On true, a failed getResult is reported as
            // STATE_BLE_RECVERROR only when no listener is set, and true is still returned.
            if (this.mCmd.waitReply()) {
                if (this.mListener == null && !this.mCmd.getResult() && this.mDeviceCallback != null) {
                    this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_RECVERROR);
                }
                return true;
            }
            if (this.mDeviceCallback != null) {
                this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_RECVTIMEOUT);
            }
            if (this.mIsDebug) {
                Log.i(TAG, "\u7b49\u5f85\u8d85\u65f6=====");
            }
            synchronized (this) {
                this.mCmd = null;
            }
            return false;
        }
    }

    /**
     * Local notification is always switched on; enable only picks the value written to each
     * descriptor of the characteristic.
     */
    protected void setCharacteristicIndiacation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt != null && characteristic != null) {
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                if (this.mIsDebug) {
                    Log.i(TAG, gatt.getDevice().getAddress() + "setCharacteristicIndiacation success");
                }
                for (BluetoothGattDescriptor clientConfig : characteristic.getDescriptors()) {
                    if (clientConfig != null) {
                        byte[] value;
                        if (enable) {
                            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        } else {
                            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        }
                        clientConfig.setValue(value);
                        gatt.writeDescriptor(clientConfig);
                    }
                }
            } else if (this.mIsDebug) {
                Log.i(TAG, gatt.getDevice().getAddress() + "setCharacteristicIndiacation failed");
            }
        }
    }

    public void setmListener(DataListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Emptying the list lets LeScanListener's duplicate check start fresh; STATE_BLE_STARTSCAN is
     * reported only when the adapter accepts the scan.
     */
    protected int startScan() {
        if (!this.mIsSupportBLE) {
            if (this.mDeviceCallback != null) {
                this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_NOTSUPPORT);
            }
            return CYS_BLENOTSUPPORT;
        }
        synchronized (this) {
            this.mDevList.clear();
        }
        if (this.mBluetoothAdapter.startLeScan(this.mLeScanCallback)) {
            synchronized (this) {
                this.mIsScanning = true;
            }
            if (this.mDeviceCallback != null) {
                this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_STARTSCAN);
            }
            return CYS_SUCCESS;
        }
        if (this.mDeviceCallback != null) {
            this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_SCANFAILED);
        }
        return CYS_ERROR;
    }

    /**
     * The flag is swapped under the lock, so only the first caller runs stopLeScan and reports
     * STATE_BLE_STOPSCAN, and later callers just get CYS_SUCCESS.
     */
    protected int stopScanImpl() {
        if (!this.mIsSupportBLE) {
            return CYS_BLENOTSUPPORT;
        }
        synchronized (this) {
            if (this.mIsScanning) {
                this.mIsScanning = false;
            } else {
                return CYS_SUCCESS;
            }
        }
        this.mBluetoothAdapter.stopLeScan(this.mLeScanCallback);
        if (this.mDeviceCallback != null) {
            this.mDeviceCallback.onDeviceStateChange(BLEDeviceCallback.STATE_BLE_STOPSCAN);
        }
        return CYS_SUCCESS;
    }

    /**
     * One request/reply exchange: returns the reply, or null on a failed send, a timeout or an
     * exception. The command is released here after reading, so the next send is not refused as
     * busy.
     */
    public byte[] transmitApdu(byte[] data) {
        byte[] reply = null;
        try {
            if (sendCommand(data)) {
                reply = this.mCmd.getResultData();
                synchronized (this) {
                    this.mCmd = null;
                }
                if (reply == null) {
                    Log.i("BLE_TRANAMIT", "mCmd.getResultData failed");
                }
            } else {
                // sendCommand has freed its own command; a busy refusal leaves the other's.
                Log.i("BLE_TRANAMIT", "sendCommand failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply;
    }
}
