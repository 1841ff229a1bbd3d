/*
 * Connects a Bluetooth ID-card and SIM reader to React Native. Each operation reports by
 * PluginManager.sendEvent on a CardReader channel, with code 200 or 400. Static state is shared
 * across instances: one main-looper handler, the reader helper the latest constructor builds with
 * it, stored promises and the last connect address. readIdCard posts BLUETOOTH_SRV, the handler
 * starts a thread calling readIDCardByJson, and what-0 or unrecognised messages become success or
 * error events. SIM reads and writes run on AsyncTasks, and every read first calls
 * preCheckConnect, which relies on connect having stored an address.
 */
package com.evberia.plugin.cardreader.strategy.sunrise;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evberia.plugin.cardreader.PluginManager;
import com.evberia.plugin.cardreader.strategy.BluetoothListener;
import com.evberia.plugin.cardreader.strategy.CardReaderBluetoothAdapter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.sunrise.icardreader.model.ICCardInfo;
import com.sunrise.reader.IDecodeIDServerListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.api.CommonUtil;
import sunrise.bluetooth.SRBluetoothCardReader;

public class SRBluetoothCardReaderImpl extends CardReaderBluetoothAdapter {

    /**
     * Created by the first constructor on the main looper and then reused, so every instance and
     * the reader helper post to the same MyHandler.
     */
    public static Handler handler;
    public static final String TAG = "SR_BLUETOOTH";
    /**
     * Static, so each new instance replaces it and the most recently built helper serves all
     * instances.
     */
    private static SRBluetoothCardReader mBlueReaderHelper;
    /**
     * Keyed by "METHOD_" plus the method name; only the latest promise per method is kept, as a
     * later call overwrites the entry.
     */
    private static Map<String, Promise> promiseMap = new HashMap<>();
    /**
     * Holds one entry, "BT_ADDRESS", set by connect before the address is validated, so even a
     * rejected address replaces it; preCheckConnect reads it to reconnect.
     */
    private static Map<String, String> blueToothDevice = new HashMap<>();
    /**
     * The message readIdCard sends to the handler to start a read.
     */
    private static final int BLUETOOTH_SRV = 50;
    /**
     * what code of the decode-server callback's messages; MyHandler only logs their text.
     */
    private static final int SERVER_TV = 5555;

    /**
     * Nothing in this class reassigns it, so the >= 0 test in onBluetoothDeviceFound always passes
     * and the set of found devices is not capped.
     */
    private static int MAX_BOND_COUNT = 50;
    private ReactContext mContext = null;
    /**
     * "name\naddress" keys of devices already reported during the current scan; cleared at the
     * start of each scan.
     */
    private Set<String> mPairedDevices = new HashSet<>();
    private AsyncTask<String,Void,Void> mTask = null;

    /**
     * CommonUtil's credentials are set before the helper is built, and the helper receives the
     * shared handler so its messages reach MyHandler.
     */
    public SRBluetoothCardReaderImpl(ReactContext context) {
        mContext = context;
        if (handler == null) {
            handler = new MyHandler(Looper.getMainLooper());
        }

        CommonUtil.getInstance().setKey("YOUR_KEY");
        CommonUtil.getInstance().setAppKey("YOUR_APP_KEY");
        CommonUtil.getInstance().setAppSecret("YOUR_APP_SECRET");

        mBlueReaderHelper = new SRBluetoothCardReader(handler,context);
        mBlueReaderHelper.setDecodeServerListener(new IDecodeIDServerListener() {
            @Override
            public void getThisServer(String data1, int data2, int data3) {
                // The three values are joined with dashes, e.g. ("a", 1, 2) becomes "a-1-2", and
                // posted as SERVER_TV.
                handler.obtainMessage(SERVER_TV, data1 + "-" + data2 + "-" + data3).sendToTarget();
            }

            @Override
            public void getThisServer(String data, int type) {}
        });

    }

    @Override
    public void scan(ReadableMap  options, Promise promise) {
        Log.i(TAG, "开始扫描设备...");
        // Clearing the set lets devices found in an earlier scan be reported again; removeBond
        // then unpairs reader bonds before discovery starts.
        mPairedDevices.clear();
        removeBond();
        boolean isSuccess = startDiscovery(mContext, new MyBluetoothListener());
        if(isSuccess) {
            // On success the promise is only stored; found devices arrive later as separate events
            // from MyBluetoothListener.
            promiseMap.put("METHOD_scan",promise);
        } else {
            // Discovery failed to start, so one 400 event is sent and the promise is not stored.
            WritableMap map = Arguments.createMap();
            try {
                map.putString("code","400");
                map.putString("error","启动蓝牙失败");
            } catch (Exception e) {
                e.printStackTrace();
            }
            PluginManager.sendEvent("CardReader/scan",map);
        }
    }

    @Override
    public void connect(ReadableMap map, Promise promise) {
        String address = map.getString("address");
        blueToothDevice.put("BT_ADDRESS",address);
        // An invalid address shows a toast and returns without any event, though it has already
        // been stored above.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Toast.makeText(mContext, "非法的蓝牙地址", Toast.LENGTH_LONG).show();
            return;
        }

        turnOnBluetooth();

        WritableMap wmr = Arguments.createMap();
        try {
            // The boolean from registerBlueCard chooses 200 or 400. If it throws, the stack trace
            // is printed and the event is still sent with whatever fields were set, possibly none.
            if(mBlueReaderHelper.registerBlueCard(address)) {
                wmr.putString("code","200");
                wmr.putString("message","连接成功");
                wmr.putString("data","");
            } else {
                wmr.putString("code","400");
                wmr.putString("message","连接失败");
                wmr.putString("error","连接失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PluginManager.sendEvent("CardReader/connect",wmr);
    }

    @Override
    public void readIdCard(ReadableMap map, final Promise promise) {
        // Returns at once; the read runs on a worker thread started by MyHandler, and its outcome
        // arrives as a CardReader/readIdCard event built by handleReturnSuccessMsg or
        // handleReturnErrorMsg.
        promiseMap.put("METHOD_readIdCard",promise);
        handler.sendEmptyMessage(BLUETOOTH_SRV);
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void readSimIccid(ReadableMap map, final Promise promise) {
        final WritableMap wmr = Arguments.createMap();
        final WritableMap obj = Arguments.createMap();
        // doInBackground runs the reconnect and the reader call off the main thread; onPostExecute
        // builds and sends the event on the main thread, then clears mTask.
        mTask = new AsyncTask<String,Void,Void>(){
            int isSuccess = -1;
            int iccidType = -1;
            // Buffer the reader fills with the ICCID bytes; any return value other than -1 counts
            // as success and is reported as "type".
            byte[] iccid = new byte[32];
            @Override
            protected Void doInBackground(String... params) {
                preCheckConnect();
                iccidType = mBlueReaderHelper.readSimICCID(iccid);
                if ( iccidType != -1 ) isSuccess = 0;
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // On failure data still holds an iccid key, set to the empty string, so the
                    // event has the same shape in both cases.
                    if (isSuccess != 0) {
                        obj.putString("iccid","");
                        wmr.putString("code","400");
                        wmr.putString("message","ICCID读取失败");
                        wmr.putString("error","ICCID读取失败");
                        wmr.putMap("data", obj);
                    } else {
                        // The buffer is decoded with the platform charset and cut to 20
                        // characters, without the padding after a shorter ICCID. If that throws,
                        // the catch swallows it and no event is sent.
                        String iccidString = new String(iccid);
                        iccidString = iccidString.substring(0, 20).trim();
                        obj.putString("type",String.valueOf(iccidType));
                        obj.putString("iccid",iccidString);
                        wmr.putString("code","200");
                        wmr.putString("message","ICCID读取成功");
                        wmr.putMap("data", obj);
                    }
                    PluginManager.sendEvent("CardReader/readSimIccid",wmr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTask = null;
            }
        };
        mTask.execute("");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void writeSimCard(ReadableMap map, final Promise promise) {

        final WritableMap wmr = Arguments.createMap();
        // Both values come from the JS options and are only used if the card turns out to be
        // blank.
        final String imsi = map.getString("imsi");
        final String smsNo = map.getString("smsNo");

        mTask = new AsyncTask<String,Void,Void>(){
            boolean canSuccess = false;
            String rtCode = null;
            String msg = "";
            @Override
            protected Void doInBackground(String... params) {
                preCheckConnect();
                // Card info is read first to decide whether a write is needed at all.
                ICCardInfo cardInfo = mBlueReaderHelper.readCardInfo();
                rtCode = cardInfo.retCode;
                final String cardType = cardInfo.CARDTYPE;
                // Only retCode "0" continues. CARDTYPE "0" is written; "1" is left alone with
                // canSuccess still false, so it is reported as 400. Any other card type leaves msg
                // empty, and also ends as 400.
                if ("0".equals(rtCode)) {
                    if ("0".equals(cardType)) {
                        // The link is checked again between the read and the write, reconnecting
                        // if it is down.
                        preCheckConnect();
                        canSuccess = mBlueReaderHelper.writeSimCard(imsi,smsNo);
                        msg = (canSuccess ? "写卡成功" : "写卡失败");
                    }
                    if ("1".equals(cardType)) {
                        String iccid = cardInfo.ICCID;
                        Log.i(TAG,"成卡:" + iccid + ",无需写入");
                        msg = "此卡为成卡，无需写入";
                    }
                } else {
                    // Maps the failure code to text, e.g. "-3" gives the no-writer message; a code
                    // not in the table gives a null message.
                    msg = IDReadCardUtils.getReturnMsg(rtCode);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // Only a completed write yields 200; an already-issued card and any read
                    // failure both end as 400 with msg as message and error.
                    if (canSuccess) {
                        wmr.putString("code","200");
                        wmr.putString("message",msg);
                    } else {
                        wmr.putString("code","400");
                        wmr.putString("message",msg);
                        wmr.putString("error",msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PluginManager.sendEvent("CardReader/writeSimCard",wmr);
                mTask = null;
            }
        };
        mTask.execute("");
    }

    // Re-registers the last used reader address if the connection was lost.
    private static void preCheckConnect() {
        boolean readStatus = mBlueReaderHelper.connectStatus();
        // The return value of registerBlueCard is ignored, so the caller's reader call goes ahead
        // whether or not the reconnect worked. Before any connect call the stored address is null.
        if (!readStatus) {
            String toDevice = blueToothDevice.get("BT_ADDRESS");
            mBlueReaderHelper.registerBlueCard(toDevice);
        }
    }

    /**
     * Runs on the main looper and dispatches on msg.what: 0 is a JSON read result, BLUETOOTH_SRV
     * starts a read, SERVER_TV is logged, and any other value is treated as a read error.
     */
    private static class MyHandler extends Handler {

        public MyHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    handleReturnSuccessMsg(msg);
                    break;
                case BLUETOOTH_SRV :
                    // The reconnect and the JSON read run on a new thread rather than on the main
                    // looper.
                    new Thread() {
                        @Override
                        public void run() {
                            preCheckConnect();
                            mBlueReaderHelper.readIDCardByJson();
                        }
                    }.start();
                    break;
                case SERVER_TV :
                    Log.i(TAG,msg.obj.toString());
                    break;
                default :
                    handleReturnErrorMsg(msg);
                    break;
            }
        }
    }

    /**
     * message and error both come from String.valueOf(msg.obj), so a null obj is reported as the
     * text "null".
     */
    private static void handleReturnErrorMsg(Message msg) {
        Log.e(TAG,String.valueOf(msg));
        Promise promise = promiseMap.get("METHOD_readIdCard");
        WritableMap returnMap = Arguments.createMap();
        try {
            returnMap.putString("code","400");
            returnMap.putString("message",String.valueOf(msg.obj));
            returnMap.putString("error",String.valueOf(msg.obj));
        } catch (Exception e) {
            e.printStackTrace();
        }
        PluginManager.sendEvent("CardReader/readIdCard",returnMap);
    }

    private static void handleReturnSuccessMsg(Message msg) {
        WritableMap result = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();

        Promise promise = promiseMap.get("METHOD_readIdCard");
        JSONObject jsonObj = null;
        try {
            // msg.obj must hold JSON text; if parsing fails jsonObj stays null and the else branch
            // sends a 400 "read failed" event.
            jsonObj = new JSONObject(msg.obj.toString());
        } catch (JSONException e) {
            Log.e(TAG,"身份证读取失败:" + e.getMessage());
        }
        if (jsonObj != null) {
            try {
                String idType = IDReadCardUtils.getJSONStringVal(jsonObj, "idType");
                // idType "I" is rejected with a 400 event, and the early return keeps the final
                // sendEvent from sending a second event.
                if (idType != null && idType.equals("I")) {
                    result.putString("code","400");
                    result.putString("message","不支持的证件类型");
                    result.putString("error",msg.toString());
                    PluginManager.sendEvent("CardReader/readIdCard",result);
                    return;
                }

                // "J" maps to CertType "35"; any other idType, or none at all, maps to "02".
                String certType = (idType != null && idType.equals("J")) ? "35" : "02";

                result.putString("code","200");
                result.putString("message","身份证读取成功");
                // Each reader key is copied under the output name the JS side expects, e.g. idNum
                // becomes CardNo; a missing key puts a null value.
                dataMap.putString("PassNu", IDReadCardUtils.getJSONStringVal(jsonObj,"signCount"));
                dataMap.putString("PassCardNo", IDReadCardUtils.getJSONStringVal(jsonObj,"passNum"));
                dataMap.putString("CertType", certType);
                dataMap.putString("Name", IDReadCardUtils.getJSONStringVal(jsonObj,"name"));
                dataMap.putString("Sex", IDReadCardUtils.getJSONStringVal(jsonObj,"gender"));
                dataMap.putString("Nation", IDReadCardUtils.getJSONStringVal(jsonObj,"nation"));
                dataMap.putString("Born", IDReadCardUtils.getJSONStringVal(jsonObj,"birthday"));
                dataMap.putString("Address", IDReadCardUtils.getJSONStringVal(jsonObj,"address"));
                dataMap.putString("CardNo", IDReadCardUtils.getJSONStringVal(jsonObj,"idNum"));
                dataMap.putString("IssuedAt", IDReadCardUtils.getJSONStringVal(jsonObj,"issueOrg"));
                dataMap.putString("EffectedDate", IDReadCardUtils.getJSONStringVal(jsonObj,"effectDate"));
                dataMap.putString("ExpiredDate", IDReadCardUtils.getJSONStringVal(jsonObj,"expireDate"));
                dataMap.putString("englishName", IDReadCardUtils.getJSONStringVal(jsonObj,"englishName"));
                dataMap.putString("dn", IDReadCardUtils.getJSONStringVal(jsonObj,"dn"));
                dataMap.putString("genderCode", IDReadCardUtils.getJSONStringVal(jsonObj,"genderCode"));
                dataMap.putString("nationCode", IDReadCardUtils.getJSONStringVal(jsonObj,"nationCode"));

                dataMap.putString("procId", IDReadCardUtils.getJSONStringVal(jsonObj,"procId"));
                dataMap.putString("timestamp", IDReadCardUtils.getJSONStringVal(jsonObj,"timestamp"));
                dataMap.putString("photoSignFields", IDReadCardUtils.getJSONStringVal(jsonObj,"photoSignFields"));
                dataMap.putString("photoSign", IDReadCardUtils.getJSONStringVal(jsonObj,"photoSign"));
                dataMap.putString("contentSignFields", IDReadCardUtils.getJSONStringVal(jsonObj,"contentSignFields"));
                dataMap.putString("contentSign", IDReadCardUtils.getJSONStringVal(jsonObj,"contentSign"));


                String txt = IDReadCardUtils.getJSONStringVal(jsonObj,"photo");

                // The photo text is placed after a JPEG data URI prefix.
                dataMap.putString("Picture","data:image/jpeg;base64," + txt);
                result.putMap("data",dataMap);

            } catch (Exception e) {
                // putString overwrites the code and message set before, so the event becomes 400,
                // even if some data fields were already added.
                result.putString("code","400");
                result.putString("message","JSON解析失败");
                result.putString("error",msg.toString());
            }
        } else {
            try {
                result.putString("code","400");
                result.putString("message","读取失败");
                result.putString("error",msg.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PluginManager.sendEvent("CardReader/readIdCard",result);
    }

    /**
     * mBtAdapter and the one-argument removeBond come from CardReaderBluetoothAdapter.
     */
    public void removeBond() {
        for (BluetoothDevice dev : mBtAdapter.getBondedDevices()) {
            // Only bonded devices whose names start with "SR" or "HOD" are unpaired. Other bonds,
            // and devices that report no name, are kept.
            if (dev.getName() != null && (dev.getName().startsWith("SR") || dev.getName().startsWith("HOD"))) {
                String addr = dev.getAddress();
                removeBond(addr);
            }
        }
    }

    /**
     * Receives discovery callbacks started by scan and sends each newly seen device as its own
     * scan event.
     */
    private class MyBluetoothListener implements BluetoothListener {

        @Override
        public void onBluetoothDeviceFound(BluetoothDevice device) {
            Log.i(TAG, "## 扫描到设备:" + device.getName());

            Log.i(TAG, "扫描到设备数量:" + mPairedDevices.size());

            WritableMap result = Arguments.createMap();
            WritableArray devices = Arguments.createArray();
            WritableMap obj = Arguments.createMap();

            String name = device.getName();
            String address = device.getAddress();

            // Set.add leaves the size unchanged for a duplicate. For example, a reader found a
            // second time keeps the size at 3, and the early return below skips the event; a
            // device without a name is keyed as "null" plus its address.
            int oldSize = mPairedDevices.size();
            if (MAX_BOND_COUNT >= 0) {
                mPairedDevices.add(name + "\n" + address);
            }

            // Only report devices that have not been reported yet
            if (mPairedDevices.size() == oldSize) {
                return;
            }
            obj.putString("name",name);
            obj.putString("address",address);
            devices.pushMap(obj);

            // Each event carries a one-element readerList tagged "append" rather than the full
            // device list.
            obj = Arguments.createMap();
            obj.putString("type","append");
            obj.putArray("readerList",devices);
            result.putString("code","200");
            result.putString("message","扫描成功");
            result.putMap("data",obj);
            PluginManager.sendEvent("CardReader/scan",result);
        }

        @Override
        public void onBluetoothDiscoveryFinished() {
            Log.i(TAG, "扫描完成...");
        }

        @Override
        public void OnBlueConnectOkListener() {

        }
    }
}
