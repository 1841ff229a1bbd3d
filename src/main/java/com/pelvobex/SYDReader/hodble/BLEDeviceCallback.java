/*
 * Receives device state changes as int codes, which are declared here as constants. Each
 * discovered device is reported by kind, name, address and distance.
 */
package com.pelvobex.SYDReader.hodble;

public interface BLEDeviceCallback {

	/**
	 * The codes run 1 to 4 and then 10 to 20, and all are distinct, so a single switch on
	 * deviceState can tell them apart.
	 */
	public static final int STATE_CONNECT_SUCCESS = 1;
	public static final int STATE_CONNECT_ERROR = 2;
	public static final int STATE_CONNECT_DISCONNECT = 3;
	public static final int STATE_CONNECT_SEIDERROR = 4;
	public static final int STATE_NFCDEV_AUTHFAILED = 10;
	public static final int STATE_BLE_NOTSUPPORT = 11;
	public static final int STATE_BLE_CLOSE = 12;
	public static final int STATE_BLE_STARTSCAN = 13;
	public static final int STATE_BLE_SCANFAILED = 14;
	public static final int STATE_BLE_STOPSCAN = 15;
	public static final int STATE_BLE_NODEVICE = 16;
	public static final int STATE_BLE_BUSY = 17;
	public static final int STATE_BLE_SENDFAILED = 18;
	public static final int STATE_BLE_RECVTIMEOUT = 19;
	public static final int STATE_BLE_RECVERROR = 20;

	public void onDeviceStateChange(int deviceState);

	public void onDiscoverDevice(String kind, String name, String address, int distance);

}
