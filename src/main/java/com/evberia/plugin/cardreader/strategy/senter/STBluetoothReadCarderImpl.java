/*
 * Drives a card reader SDK over Bluetooth and reports outcomes to the JavaScript side as events
 * sent through PluginManager.sendEvent. connect stores the device address and registers it. Each
 * read or write call then runs an AsyncTask that first re-registers that stored address and then
 * calls the SDK synchronously. ID card results take a second hop: the task posts a message to a
 * shared main-looper handler, which also receives the SDK's own status and progress messages and
 * turns the result messages into readIdCard events. The SDK instance, the handler and the stored
 * address are static, so every instance shares them.
 */
package com.evberia.plugin.cardreader.strategy.senter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evberia.plugin.cardreader.PluginManager;
import com.evberia.plugin.cardreader.strategy.CardReaderBluetoothAdapter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.senter.readcard.openapi.CardSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class STBluetoothReadCarderImpl extends CardReaderBluetoothAdapter {

    public static final String TAG = "ST_BLUETOOTH";

    /**
     * Created once on the main looper and given to the SDK, so SDK callbacks and the results
     * posted by readIdCard are handled on the main thread, in the order they were posted.
     */
    public static Handler handler;
    private static CardSDK cardSDK;
    /**
     * Holds the promise of the latest readIdCard call under one fixed key; each new call replaces
     * the previous entry.
     */
    private static Map<String, Promise> promiseMap = new HashMap<String, Promise>();
    /**
     * Only the BT_ADDRESS key is used: connect writes it, and preCheckConnect reads it before each
     * SDK operation.
     */
    private static Map<String, String> blueToothDevice = new HashMap<String, String>();

    private ReactContext mContext = null;
    private AsyncTask<String, Void, Object> mTask = null;
    /**
     * Shared by readSimIccid and writeSimCard; starting either one replaces the reference held by
     * the other.
     */
    private AsyncTask<String, Void, Void> mAnotherTask = null;

    /**
     * Each construction reconfigures the shared SDK singleton with this context and the shared
     * handler, so the last instance built decides the SDK's context; the handler itself is created
     * only on the first construction.
     */
    public STBluetoothReadCarderImpl(ReactContext context) {
        this.mContext = context;

        if (handler == null) {
            handler = new MyHandler(Looper.getMainLooper());
        }

        cardSDK = CardSDK.getInstance(CardSDK.Mode.BlueTooth);
        cardSDK.setCode(6299);
        cardSDK.setContext(context);
        cardSDK.setHandler(handler);
        cardSDK.setServerAddress("senter-online.cn");
        cardSDK.setServerPort(10002);
    }

    @Override
    public void connect(ReadableMap connectInfo, Promise promise) {
        String deviceAddress = connectInfo.getString("address");
        blueToothDevice.put("BT_ADDRESS", deviceAddress);

        // The address has already been stored at this point. An address that fails the format
        // check ends with a toast only, and no connect event is sent.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Toast.makeText(mContext, "非法的蓝牙地址", Toast.LENGTH_LONG).show();
            return;
        }
        // The boolean from registration alone chooses the connect event: true gives code 200 with
        // empty data, false gives code 400 with the same text in message and error.
        boolean registerBTCard = cardSDK.registerBTCard(deviceAddress);

        WritableMap res = Arguments.createMap();
        try {
            if (registerBTCard) {
                res.putString("code", "200");
                res.putString("message", "连接成功");
                res.putString("data", "");
            } else {
                res.putString("code", "400");
                res.putString("message", "连接失败");
                res.putString("error", "连接失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		PluginManager.sendEvent("CardReader/connect", res);
    }
    
    @Override
    @SuppressLint("StaticFieldLeak")
    public void readIdCard(ReadableMap readMsg, Promise promise) {
        promiseMap.put("METHOD_readIdCard", promise);

        mTask = new AsyncTask<String, Void, Object>() {

            @Override
            protected Object doInBackground(String[] strings) {
                preCheckConnect();
                return cardSDK.readCard_Sync();
            }

            @Override
            protected void onPostExecute(Object objects) {
                super.onPostExecute(objects);

                // A null result from the SDK is reported with the table text for code -2.
                if (objects == null) {
                    String returnMsg = IDReadCardUtils.getReturnMsg("-2");
                    handler.obtainMessage(90000009, returnMsg).sendToTarget();
                    return;
                }

                // The cast relies on readCard_Sync returning an IDCardResult whenever it returns
                // something non-null.
                CardSDK.IDCardResult result = (CardSDK.IDCardResult) objects;
                if (result.getError() == CardSDK.Error.success) {
                    handler.obtainMessage(30000003, result.getResult()).sendToTarget();
                } else {
                    handler.obtainMessage(90000009, result.getError().getMsg()).sendToTarget();
                }
                mTask = null;
            }
        };

        mTask.execute("");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void readSimIccid(ReadableMap readMsg, Promise promise) {

        final WritableMap res = Arguments.createMap();
        final WritableMap resData = Arguments.createMap();
        mAnotherTask = new AsyncTask<String, Void, Void>() {

            // ret stays -1 unless readSimICCID returns a value other than -1. That return value is
            // reported as the ICCID type, and the SDK fills iccId, a 128-byte buffer.
            int ret = -1; //返回值
            int iccStyle = -1;// iccid类型
            byte[] iccId = new byte[128];

            @Override
            protected Void doInBackground(String... params) {
                // The SIM module is initialised before every ICCID read, after the connection
                // check.
                preCheckConnect();

                //初始化SIM模块
                cardSDK.simInit();
                //iccid 类型
                iccStyle = cardSDK.readSimICCID(iccId);
                if (iccStyle != -1)
                    ret = 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                String msg = "";
                try {
                    // On failure the event still carries a data map, with an empty iccid and no
                    // type.
                    if (ret != 0) {
                        msg = "ICCID读取失败";
                        resData.putString("iccid", "");
                        res.putString("code", "400");
                        res.putString("message", msg);
                        res.putString("error", msg);
                        res.putMap("data", resData);
                    } else {
                        // Keeps the first 20 characters of the 128-byte buffer, decoded with the
                        // default charset, without the padding after a shorter ICCID.
                        String iccidStr = new String(iccId).substring(0, 20).trim();
                        resData.putString("type", String.valueOf(iccStyle));
                        resData.putString("iccid", iccidStr);// iccid
                        res.putString("code", "200");
                        res.putString("message", "ICCID读取成功");
                        res.putMap("data", resData);
                    }
        		    PluginManager.sendEvent("CardReader/readSimIccid", res);
                } catch (Exception e) {
                }
                mAnotherTask = null;
            }
        };
        mAnotherTask.execute("");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void writeSimCard(ReadableMap readMsg, Promise promise) {
        final WritableMap res = Arguments.createMap();
        // Both values are read on the calling thread before the task starts, and the task captures
        // them.
        final String imsi = readMsg.getString("imsi");
        final String smsNo = readMsg.getString("smsNo");

        mAnotherTask = new AsyncTask<String, Void, Void>() {
            int ret; //返回值
            String rtCode = null;// 返回信息
            String msg = "";
            @Override
            protected Void doInBackground(String... params) {
                preCheckConnect();
                ret = cardSDK.writeSimCard(imsi, smsNo);
                // Only 1 counts as success in onPostExecute. -1 has its own message, while 0 and
                // any other value share the same failure text.
                switch (ret) {
                    case -1:
                        msg = "短信中心号码不对";
                        break;
                    case 0:
                        msg = "写卡失败!";
                        break;
                    case 1:
                        msg = "写卡成功!";
                        break;
                    default:
                        msg = "写卡失败!";
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                try {
                    if (ret == 1) {
                        res.putString("code", "200");
                        res.putString("message", msg);
                    } else {
                        res.putString("code", "400");
                        res.putString("message", msg);
                        res.putString("error", msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PluginManager.sendEvent("CardReader/writeSimCard", res);
                mAnotherTask = null;
            }
        };
        mAnotherTask.execute("");
    }

    /**
     * Registers the stored address and, while registration fails, retries up to three more times,
     * so there are at most four attempts. Nothing is returned, and the calling task goes on to its
     * SDK call in every case. It runs on the task's background thread.
     */
    private static void preCheckConnect() {
        String address = blueToothDevice.get("BT_ADDRESS");
        boolean result = cardSDK.registerBTCard(address);

        if (!result) {
            for (int i = 0; i < 3; i++) {
                if (result) {
                    break;
                }
                result = cardSDK.registerBTCard(address);
            }
        }
    }

    /**
     * Only String payloads are logged, with the given prefix; anything else is ignored.
     */
    private static void handleInfoMsg(Message msg, String prefix) {
        if (msg.obj == null || !(msg.obj instanceof String)) {
            return;
        }
        Log.i(TAG, prefix + ":" + msg.obj);
    }

    /**
     * Builds a 400 readIdCard event whose message and error both hold msg.obj as text; a null obj
     * shows as "null" because String.valueOf is used.
     */
    private static void handleReturnErrorMsg(Message msg) {

        Promise promise = promiseMap.get("METHOD_readIdCard");
        final WritableMap res = Arguments.createMap();
        try {
            res.putString("code", "400");
            res.putString("message", String.valueOf(msg.obj));
            res.putString("error", String.valueOf(msg.obj));
        } catch (Exception e) {
            e.printStackTrace();
        }
		PluginManager.sendEvent("CardReader/readIdCard", res);
    }

    /**
     * Reached only with a String payload. The JSON type field decides the certificate type: "I" is
     * rejected with its own 400 event, "J" maps to 35, and any other value keeps the default 02.
     */
    private static void handleReturnSuccessMsg(Message msg) {
        final WritableMap res = Arguments.createMap();
        final WritableMap resData = Arguments.createMap();
        Promise promise = promiseMap.get("METHOD_readIdCard");
        String result = (String) msg.obj;
        String certType = "02";
        if (result != null) {
            try {

                JSONObject object = new JSONObject(result);
                // getString throws when "type" is missing, which lands in the catch below and
                // produces the parse-failure event.
                String type = object.getString("type");

                if (type != null && type.equals("I")) {
                    res.putString("code", "400");
                    res.putString("message", "不支持的证件类型");
                    // error carries the Message's own description, not the JSON text.
                    res.putString("error", msg.toString());
    				PluginManager.sendEvent("CardReader/readIdCard", res);
                    return;
                }
                else if (type != null && type.equals("J")) {
                    certType = "35";
                } else {
                    certType = "02";
                }

                res.putString("code", "200");
                res.putString("message", "身份证读取成功");
                // Each lookup goes through getJSONString, so a missing field becomes a null value
                // in the map instead of aborting the event.
                resData.putString("PassNu", IDReadCardUtils.getJSONString(object, "numberofissue"));
                resData.putString("PassCardNo", IDReadCardUtils.getJSONString(object, "passnumber"));
                resData.putString("CertType", certType);
                resData.putString("Name", IDReadCardUtils.getJSONString(object, "name"));
                resData.putString("Sex", IDReadCardUtils.getJSONString(object, "gender"));
                resData.putString("Nation", IDReadCardUtils.getJSONString(object, "ethnicity"));
                resData.putString("Born", IDReadCardUtils.getJSONString(object, "birth"));
                resData.putString("Address", IDReadCardUtils.getJSONString(object, "address"));
                resData.putString("CardNo", IDReadCardUtils.getJSONString(object, "cardNo"));
                resData.putString("IssuedAt", IDReadCardUtils.getJSONString(object, "authority"));
                // Both dates pass through formatDate, so a missing date arrives as an empty string
                // rather than null.
                resData.putString("EffectedDate", IDReadCardUtils.formatDate(IDReadCardUtils.getJSONString(object, "startDate")));
                resData.putString("ExpiredDate", IDReadCardUtils.formatDate(IDReadCardUtils.getJSONString(object, "endDate")));

                resData.putString("englishName", IDReadCardUtils.getJSONString(object, "enname"));
                resData.putString("dn", IDReadCardUtils.getJSONString(object, "dn"));
                resData.putString("genderCode", IDReadCardUtils.getJSONString(object, "genderCode"));
                resData.putString("nationCode", IDReadCardUtils.getJSONString(object, "nationCode"));
                resData.putString("procId", IDReadCardUtils.getJSONString(object, "procId"));
                resData.putString("timestamp", IDReadCardUtils.getJSONString(object, "TimeTag"));
                resData.putString("photoSignFields", IDReadCardUtils.getJSONString(object, "photoSignField"));
                resData.putString("photoSign", IDReadCardUtils.getJSONString(object, "photoSign"));
                resData.putString("contentSignFields", IDReadCardUtils.getJSONString(object, "SignStrField"));
                resData.putString("contentSign", IDReadCardUtils.getJSONString(object, "SignStr"));
                //照片
                resData.putString("Picture", IDReadCardUtils.formatStr("data:image/jpeg;base64," + IDReadCardUtils.getJSONString(object, "pictureBase64")));

                // data is attached only after every field has been filled, because it is the last
                // step of the try block.
                res.putMap("data", resData);
            } catch (Exception e) {
                // An exception during parsing or filling overwrites code and message with a 400
                // parse failure, and no data map is attached in that case.
                try {
                    res.putString("code", "400");
                    res.putString("message", "身份证解析失败!");
                    res.putString("error", msg.toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            try {
                res.putString("code", "400");
                res.putString("message", "读取失败");
                res.putString("error", msg.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		PluginManager.sendEvent("CardReader/readIdCard", res);
    }

    /**
     * Dispatches on msg.what. Connection, disconnection, read-start and network notices are only
     * logged. 30000003 and 90000009 with String payloads become readIdCard success or error
     * events, and any unlisted code also becomes an error event.
     */
    private static class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 112: {
                    handleInfoMsg(msg, "连接成功");
                }
                break;

                case 113: {
                    handleInfoMsg(msg, "连接失败");
                }
                break;

                case 128: {
                    handleInfoMsg(msg, "断开连接成功");
                }
                break;

                case 129: {
                    handleInfoMsg(msg, "断开连接失败");
                }
                break;

                case 10000001: {
                    handleInfoMsg(msg, "正在读卡...");
                }
                break;

                case 20000002: {
                    // The payload is cast to Integer to build the progress log line.
                    Log.i(TAG, "正在读卡...,进度" + (Integer) msg.obj + "%");
                }
                break;

                case 30000003: {
                    if (msg.obj != null && (msg.obj instanceof String)) {
                        handleReturnSuccessMsg(msg);
                    }
                }
                break;

                case 90000001: {
                    handleInfoMsg(msg, "服务器连接失败! 请检查网络");
                }
                break;

                case 90000008: {
                    handleInfoMsg(msg, "网络超时");
                }
                break;

                case 90000009: {
                    if (msg.obj != null && (msg.obj instanceof String)) {
                        handleReturnErrorMsg(msg);
                    }
                }
                break;

                // Unlisted codes fall through to the error event whatever their payload, so one
                // with a null obj reports "null" as its message.
                default: {
                    handleReturnErrorMsg(msg);
                }
            }
        }
    }
}
