/*
 * Drives a Bluetooth card reader for React Native. connect checks an address, starts pairing if
 * needed and keeps the MAC in StrMac, which every later read or write uses to register with the
 * reader, so connect must run first. readIdCard, readSimIccid and writeSimCard call cardInit to
 * point the shared static mIdUtil at this instance's handler, then do the reader work off the main
 * thread. Identity-card results return through Busi_Idcard_device's handler to the CallBack set in
 * readIdCard, while the SIM tasks report from onPostExecute. Every outcome leaves as a
 * "CardReader/..." event through PluginManager.sendEvent.
 */
package com.evberia.plugin.cardreader.strategy.pelvobex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.evberia.plugin.cardreader.PluginManager;
import com.evberia.plugin.cardreader.strategy.CardReaderBluetoothAdapter;
import com.evberia.plugin.cardreader.strategy.ShareReferenceUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.pelvobex.SYDReader.BluetoothClient;
import com.pelvobex.SYDReader.BluetoothListener;
import com.pelvobex.SYDReader.Commen;
import com.pelvobex.SYDReader.IdentityCardZ;
import com.pelvobex.SYDReader.SYDReaderHelper;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * mBtAdapter and turnOnBluetooth, used by connect, are inherited from CardReaderBluetoothAdapter.
 */
public class SYDBluetoothReadCarderImpl extends CardReaderBluetoothAdapter {

    /**
     * These are static, so they are shared by all instances and overwritten by each writeSimCard
     * call; each writeSimCard task keeps its own copies.
     */
    private static String imsiid = "";
    private static String mscid = "";
    private static String mResultMsg;
    /**
     * Raw map holding the most recent readIdCard promise under the key "readIdCard"; being static,
     * a later call on any instance replaces it.
     */
    private static Map promiseMap = new HashMap();

    private List<String> mDevicesData = new ArrayList<String>();
    private List<String> readerList = new ArrayList<String>();
    /**
     * Used here only to cancel a running discovery.
     */
    private BluetoothClient mClient = new BluetoothClient();
    private ReactContext mContext = null;
    private boolean scanning = false;
    private BluetoothDevice mDevice = null;
    /**
     * Set by connect once the address passes validation, even when pairing fails; null before
     * that, and passed to every registerBlueCard call.
     */
    private String StrMac;
    private JSONObject jsonObject1;

    /**
     * Created on first use by cardInit and kept for the life of this instance.
     */
    public Busi_Idcard_device midHandler = null;

    /**
     * This is static and is created only once. Each instance's cardInit binds it to that
     * instance's handler, so its messages go to the instance that used it last.
     */
    public static SYDReaderHelper mIdUtil;
    private IdentityCardZ minfo;
    /**
     * Holds the latest SIM task; its onPostExecute sets this back to null.
     */
    private AsyncTask<String, Void, Void> mTask = null;
    private int flag = 0;

    /**
     * Time in milliseconds recorded just before readCard starts.
     */
    long mstartTime;

    public SYDBluetoothReadCarderImpl(ReactContext context) {
        mContext = context;
    }

    @Override
    public void connect(ReadableMap readableMap, Promise promise) {
        WritableMap mInfo = Arguments.createMap();

        String address = readableMap.getString("address");

        // An invalid address shows a toast and returns without sending any "CardReader/connect"
        // event.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Toast.makeText(mContext, "非法的蓝牙地址", Toast.LENGTH_LONG).show();
            return;
        }

        turnOnBluetooth();

        mDevice = mBtAdapter.getRemoteDevice(address);

        // bondOk stays 1 when the reader is paired or pairing was started successfully
        int bondOk = 1;
        // Pairing is requested only for a device that is not already bonded.
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                // createBond is called through reflection and its boolean result is not read, so
                // only a thrown exception sets bondOk to 0.
                mDevice.getClass().getMethod("createBond").invoke(mDevice);
            } catch (Exception e) {
                e.printStackTrace();
                bondOk = 0;
            }
        }

        // Recorded whatever the pairing outcome.
        StrMac = address;

        if (bondOk != 0) {
            try {
                mInfo.putString("code", "200");
                mInfo.putString("message", "连接成功");
                mInfo.putString("data", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                mInfo.putString("code", "400");
                mInfo.putString("message", "连接失败");
                mInfo.putString("error", "连接失败");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        PluginManager.sendEvent("CardReader/connect", mInfo);
    }

    @Override
    public void readIdCard(ReadableMap readableMap, Promise promise) {
        promiseMap.put("readIdCard", promise);

        Log.i("CardReader", "readIdCard");

        // Must run before setIdCardCallback, since midHandler is null until cardInit creates it.
        cardInit();

        // Both maps are created per call and filled by the callback, which runs later on the
        // handler's thread.
        final WritableMap mInfo = Arguments.createMap();
        final WritableMap infoPut = Arguments.createMap();

        midHandler.setIdCardCallback(new CallBack() {
            public void HandleResult(IdentityCardZ idCardZ, byte[] foto, short[] fingerPrint) {
                Log.i("CardReader", "setIdCardCallback");
                // Overwritten with each result, including null when a failure is forwarded with
                // continueflag set.
                minfo = idCardZ;

                if (idCardZ != null) {

                    // The data-URL prefix is always sent, so a card with no photo yields just the
                    // prefix.
                    String sPicBase64Code = "data:image/jpg;base64,";
                    if (minfo.photo != null) {
                        // Base64.DEFAULT breaks its output into lines; the regex removes that
                        // whitespace so the string stays on one line.
                        sPicBase64Code += Base64.encodeToString(Commen.hexstr2byte(minfo.photo), Base64.DEFAULT).replaceAll("\\s*", "");
                    }

                    try {
                        // certtype 0 is reported as "02" and 2 as "35"; any other value, for
                        // example 1, ends with a 400 unsupported-type event.
                        int certType = minfo.certtype;
                        String certTypeId = "";

                        if (certType == 0) {
                            certTypeId = "02";
                        } else if (certType == 2) {
                            certTypeId = "35";
                        } else {
                            mInfo.putString("code", "400");
                            mInfo.putString("message", "不支持的证件类型");
                            mInfo.putString("error", "不支持的证件类型");

                            PluginManager.sendEvent("CardReader/readIdCard", mInfo);
                            // Returning here skips the sendEvent at the end of the callback, so
                            // only one event goes out per result.
                            return;
                        }

                        mInfo.putString("code", "200");
                        mInfo.putString("message", "身份证读取成功");

                        infoPut.putString("CertType", certTypeId);
                        infoPut.putString("Name", minfo.name);
                        infoPut.putString("Sex", minfo.gender);
                        infoPut.putString("Nation", minfo.nation);
                        infoPut.putString("Born", minfo.birthday);
                        infoPut.putString("Address", minfo.address);
                        infoPut.putString("CardNo", minfo.idNum);
                        infoPut.putString("IssuedAt", minfo.issueOrg);
                        infoPut.putString("EffectedDate", minfo.effectDate);
                        infoPut.putString("ExpiredDate", minfo.expireDate);
                        infoPut.putString("englishName", minfo.englishname);
                        infoPut.putString("dn", minfo.dn);
                        infoPut.putString("genderCode", minfo.genderCode);
                        infoPut.putString("nationCode", minfo.nationCode);
                        infoPut.putString("PassNu", minfo.signCount);
                        infoPut.putString("PassCardNo", minfo.passNum);
                        infoPut.putString("procId", minfo.procId);
                        infoPut.putString("timestamp", minfo.timestamp);
                        infoPut.putString("photoSignFields", minfo.photoSignFields);
                        infoPut.putString("photoSign", minfo.photoSign);
                        infoPut.putString("contentSignFields", minfo.contentSignFields);
                        infoPut.putString("contentSign", minfo.contentSign);
                        infoPut.putString("Picture", sPicBase64Code);

                        // data is attached only after every field is set, so the catch below sends
                        // a 400 without data.
                        mInfo.putMap("data", infoPut);
                    } catch (Exception e) {
                        mInfo.putString("code", "400");
                        mInfo.putString("message", "JSON解析失败");
                        mInfo.putString("error", "JSON解析失败");
                    }
                } else {
                    // A null result, such as the one Busi_Idcard_device passes for a failure while
                    // continueflag is set, is reported as a 400.
                    try {
                        mInfo.putString("code", "400");
                        mInfo.putString("message", "读取失败");
                        mInfo.putString("error", "读取失败");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                PluginManager.sendEvent("CardReader/readIdCard", mInfo);
            }
        });
        // The read itself happens on procScan's thread; this method returns before any result
        // arrives.
        procScan();
    }

    /**
     * Called by Busi_Idcard_device's handler to send failure maps under the same event name as
     * successful reads.
     */
    public static void readIdCardCallback(WritableMap message) {
        PluginManager.sendEvent("CardReader/readIdCard", message);
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void readSimIccid(ReadableMap readableMap, Promise promise) {
        cardInit();

        final WritableMap mInfo = Arguments.createMap();
        final WritableMap infoPut = Arguments.createMap();

        mTask = new AsyncTask<String, Void, Void>() {
            // Stays -1 if registration fails, readSimICCID returns -1 or anything throws.
            int ret = -1;
            byte[] iccid = new byte[32];
            String iccidType = null;

            protected Void doInBackground(String... params) {
                try {
                    // The helper is closed before registering again with StrMac.
                    mIdUtil.close();
                    if (mIdUtil.registerBlueCard(StrMac)) {
                        ret = mIdUtil.readSimICCID(iccid);
                        if (ret == -1) {
                            return null;
                        }
                        if (ret == 0) {
                            iccidType = "白卡";
                        } else {
                            iccidType = "成卡";
                        }
                        // Any non-failure result is set to 1, so the "type" sent below is "1" on
                        // every success; only iccidType keeps the distinction between 0 and other
                        // values.
                        ret = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }


            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                try {
                    if (ret == -1) {
                        infoPut.putString("iccid", "");

                        mInfo.putString("code", "400");
                        mInfo.putString("message", "ICCID读取失败");
                        mInfo.putString("error", "ICCID读取失败");
                        mInfo.putMap("data", infoPut);
                    } else {
                        // The 32-byte buffer is decoded with the platform charset, and only its
                        // first 20 characters are reported, without the padding after a shorter
                        // ICCID. For example, a 20-digit ICCID followed by padding yields just the
                        // digits.
                        String strTemp = new String(iccid);
                        String sRet = strTemp.substring(0, 20).trim();

                        infoPut.putString("type", ret + "");
                        infoPut.putString("iccid", sRet);

                        mInfo.putString("code", "200");
                        mInfo.putString("message", "ICCID读取成功");
                        mInfo.putMap("data", infoPut);
                    }

                    PluginManager.sendEvent("CardReader/readSimIccid", mInfo);
                } catch (Exception e) {
                    // If building the event throws, nothing is sent, but mTask is still cleared
                    // below.
                    e.printStackTrace();
                }

                mTask = null;
            }
        };
        mTask.execute("");
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void writeSimCard(ReadableMap readableMap, Promise promise) {
        final WritableMap mInfo = Arguments.createMap();

        imsiid = readableMap.getString("imsi");
        mscid = readableMap.getString("smsNo");

        // An 11-character number gets the +86 prefix, for example "12345678901" becomes
        // "+8612345678901"; other lengths pass unchanged, and a null smsNo throws here.
        if (mscid.length() == 11) {
            mscid = "+86" + mscid;
        }

        // Points the shared helper at this instance's handler before the task below uses it.
        cardInit();

        mTask = new AsyncTask<String, Void, Void>() {
            int ret = -1;
            // this call's values and reason, which a later call can't overwrite before this task runs
            final String imsiid = SYDBluetoothReadCarderImpl.imsiid, mscid = SYDBluetoothReadCarderImpl.mscid;
            // Task-local reason text; it hides the static field of the same name, which this task
            // never touches.
            String mResultMsg;

            protected Void doInBackground(String... params) {
                // Fresh buffers for each run, filled by the reader calls below.
                byte[] iccid = new byte[32];
                byte[] msisdnLen = new byte[1];
                byte[] msisdntemp = new byte[48];
                byte[] txtLen = new byte[2];
                byte[] imsi = new byte[48];
                byte[] smscLen = new byte[2];
                byte[] blankFlag = new byte[2];

                mIdUtil.close();
                if (mIdUtil.registerBlueCard(StrMac)) {
                    try {
                        ret = mIdUtil.Mini_sim_iccid_get_mid(msisdnLen, iccid);
                        // A -1 from the ICCID query stops before the card is checked or written.
                        if (ret == -1) {
                            ret = -1;
                            mResultMsg = "读取iccid失败";
                            return null;
                        }

                        // the card is blank only when the check succeeds and blankFlag[0] is 0
                        if (mIdUtil.Mini_sim_blank_check_mid((byte) 0x01, blankFlag, txtLen, msisdntemp, smscLen, imsi) == -1
                                || blankFlag[0] != 0) {
                            ret = -1;
                            // A failed check (-1) also lands here, so the message then reports
                            // whatever the buffers hold, followed by the same text as for a card
                            // that is not blank.
                            mResultMsg = " IMSI1: " + new String(msisdntemp).trim();
                            mResultMsg += " IMSI2: " + new String(imsi).trim();
                            mResultMsg += "此卡为成卡，无需写入";
                            return null;
                        }
                        // The bytes of imsiid are passed for both arguments. The SMSC write runs
                        // only after the IMSI write succeeds (1), and ret then holds the SMSC
                        // result.
                        ret = mIdUtil.Mini_sim_imsi_write_mid(imsiid.getBytes(), imsiid.getBytes());
                        if (ret == 1) {
                            ret = mIdUtil.Mini_sim_smsc_write_mid(mscid.getBytes());
                            if (ret != 1) {
                                mResultMsg = "写短信中心失败";
                            }
                        } else {
                            mResultMsg = "写IMSI失败";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed registration skips every card call.
                    ret = -1;
                    mResultMsg = "蓝牙连接失败";
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Any result other than 1, including the -1 cases above, is reported as a 400
                // carrying the task's reason text.
                if (ret != 1) {
                    try {
                        mInfo.putString("code", "400");
                        mInfo.putString("message", mResultMsg);
                        mInfo.putString("error", mResultMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only a successful SMS-centre write (1), after the IMSI write, is a success.
                    try {
                        mInfo.putString("code", "200");
                        mInfo.putString("message", "写卡成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                PluginManager.sendEvent("CardReader/writeSimCard", mInfo);

                mTask = null;
            }
        };
        mTask.execute("");
    }

    /**
     * Only the discovery-finished event is handled; found devices and connect notifications are
     * ignored.
     */
    public class BtCltListener implements BluetoothListener {
        /**
         * When discovery finishes, it is cancelled and scanning is cleared so StopSearchBlue has
         * nothing left to stop.
         */
        public void onBluetoothDiscoveryFinished() {
            Log.i("CardReader", "扫描完成");

            mClient.cancelDiscovery();
            scanning = false;
        }

        public void onBluetoothDeviceFound(BluetoothDevice bluetoothdevice) {

        }

        public void OnBlueConnectOkListener() {

        }
    }

    public void StopSearchBlue() {
        if (scanning) {
            mClient.cancelDiscovery();
            scanning = false;
        }
    }

    /**
     * Each object is created only when null. mIdUtil is bound to midHandler.mHandler, so it must
     * be created after midHandler.
     */
    private void cardInit() {
        if (minfo == null) {
            minfo = new IdentityCardZ();
        }
        if (midHandler == null) {
            midHandler = new Busi_Idcard_device(mContext);
        }
        if (mIdUtil == null) {
            mIdUtil = new SYDReaderHelper(midHandler.mHandler, mContext);
        } else {
            // An existing helper is re-pointed at this instance's handler rather than rebuilt.
            mIdUtil.setHandler(midHandler.mHandler);
        }
    }

    /**
     * Compresses at JPEG quality 100 and returns a one-line data URL in the same form as the card
     * photo.
     */
    public String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return "data:image/jpg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replaceAll("\\s", "");
    }


    /**
     * Without a device from connect, the reader's name is null and the read fails. The host
     * lookups run on this background thread because Android rejects network access on the main
     * thread.
     */
    public void procScan() {
        new Thread() {
            public void run() {
                // Uses the name of the device chosen in connect.
                String deviceName = mDevice == null ? null : mDevice.getName();
                // The photo URL comes from shared preferences under SYD_PHOTO_URL, with a built-in
                // default, and is passed for both URL parameters.
                String photoUrl = ShareReferenceUtils.getData(mContext, "SYD_PHOTO_URL", "http://photodecode.example:18080/Inter-Real/photoDecode");
                mIdUtil.setParam(deviceName, photoUrl, photoUrl, 1);

                // Server addresses and ports likewise come from shared preferences, each with a
                // default.
                String serverIP = ShareReferenceUtils.getData(mContext, "SYD_SERVER_IP", "203.0.113.10");
                String serverPort = ShareReferenceUtils.getData(mContext, "SYD_SERVER_PORT", "18000");
                String serverIP2 = ShareReferenceUtils.getData(mContext, "SYD_SERVER_IP2", "203.0.113.11");
                String serverPort2 = ShareReferenceUtils.getData(mContext, "SYD_SERVER_PORT2", "34004");

                // Each host is turned into address text; a name that cannot be resolved becomes an
                // empty string.
                String groupip = GetInetAddress(serverIP);
                String groupip2 = GetInetAddress(serverIP2);

                // Both ports must parse as integers; Integer.valueOf runs outside the try, so a
                // NumberFormatException ends the thread without posting MSG_CHECK_ID_FAIL.
                mIdUtil.setTheServer(groupip, Integer.valueOf(serverPort), groupip2, Integer.valueOf(serverPort2));
                try {
                    if (mIdUtil.registerBlueCard(StrMac)) {
                        Log.i("registerBlueCard","registerBlueCard");
                        mstartTime = new Date().getTime();
                        // The result is delivered later as a message on midHandler.mHandler.
                        mIdUtil.readCard();
                    } else {
                        midHandler.mHandler.sendEmptyMessage(Busi_Idcard_device.MSG_CHECK_ID_FAIL);
                    }
                } catch (Exception e) {
                    // Any exception from registering or reading is reported the same way as a
                    // failed registration.
                    midHandler.mHandler.sendEmptyMessage(Busi_Idcard_device.MSG_CHECK_ID_FAIL);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * An IP literal comes back as the same text without a lookup, a host name is resolved and its
     * address returned, and an unknown host gives "".
     */
    public static String GetInetAddress(String host) {
        String IPAddress = "";
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(host);
            IPAddress = inetAddress.getHostAddress();

        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "";
        }
        return IPAddress;
    }
}
