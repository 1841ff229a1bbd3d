/*
 * Connects a Bluetooth ID-card and SIM reader to React Native. connect, readIdCard, readSimIccid
 * and writeSimCard drive the SDK's shared BtReadClient and report each outcome as a PluginManager
 * event whose map carries code, message and, where set, error and data. connect has to run first,
 * because it stores the device address that preCheckConnect reconnects to at the start of each
 * background task. ID-card results go from an AsyncTask through the static main-looper handler,
 * which builds the event and then disconnects. The SIM tasks build their own events and disconnect
 * in onPostExecute.
 */
package com.evberia.plugin.cardreader.strategy.kaer;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.evberia.plugin.cardreader.PluginManager;
import com.evberia.plugin.cardreader.strategy.CardReaderBluetoothAdapter;
import com.evberia.plugin.cardreader.strategy.ShareReferenceUtils;
import com.evberia.plugin.cardreader.strategy.util.MDUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.kaer.sdk.IDCardItem;
import com.kaer.sdk.OnClientCallback;
import com.kaer.sdk.bt.BtReadClient;
import com.kaer.sdk.utils.CardCode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as the SDK's OnClientCallback: progress and connection-state callbacks are posted as
 * handler messages instead of being handled on the caller's thread.
 */
public class KTBluetoothReadCarderImpl extends CardReaderBluetoothAdapter
        implements OnClientCallback {

    public static final String TAG = "KT_BLUETOOTH";
    /**
     * Created once, by the first instance, on the main looper, so handleMessage and its event
     * building run on the UI thread whatever thread posts the message.
     */
    public static Handler mHandler = null;

    private ReactContext mContext = null;
    /**
     * Static because the static MyHandler must reach it; each constructor call reassigns it from
     * BtReadClient.getInstance() and registers the newest instance as callback.
     */
    private static BtReadClient mBtReadClient = null;
    private AsyncTask<Integer, Integer, IDCardItem> mTask = null;
    private AsyncTask<String, Integer, String> mSecondTask = null;
    /**
     * Holds only the promise of the latest readIdCard call, under the key METHOD_readIdCard; a new
     * call replaces the old entry.
     */
    private static Map<String, Promise> promiseMap = new HashMap<String, Promise>();
    /**
     * Holds the last address given to connect under BT_ADDRESS; preCheckConnect reads it back.
     */
    private static Map<String, String> blueToothDevice = new HashMap<String, String>();

    private static class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 30001 and 30003 come from readIdCard's onPostExecute, 30002 from
            // updateProgress and 30005 from onConnectChange; any other code is ignored.
            switch (msg.what) {
                case 30001: // 读卡成功
                    handleReturnSuccessMsg(msg);
                    // The Bluetooth link is dropped only after the result event has been sent, so
                    // each card read needs a reconnect, which preCheckConnect does.
                    mBtReadClient.disconnectBt();
                    break;
                case 30003: // 读卡失败
                    handleReturnErrorMsg(msg);
                    mBtReadClient.disconnectBt();
                    break;
                case 30002: // 读卡进度
                    Log.i(TAG, "身份证读卡进度：" + msg.obj + "%");
                    break;
                case 30005:// 服务器连接状态
                    // msg.obj is the boxed int from onConnectChange; only 1 counts as connected
                    // and every other value is logged as disconnected.
                    int status = (Integer)msg.obj;
                    String strStatus="服务器已断开";
                    if(status==1){
                        strStatus="服务器已连接";
                    }

                    Log.i(TAG, strStatus);

                    break;
            }
        }
    }

    /**
     * Logging in the SDK client is turned off here; the client instance and its callback
     * registration are shared by all instances through the static field.
     */
    public KTBluetoothReadCarderImpl(ReactContext context) {
        mContext = context;
        if (mHandler == null) {
            mHandler = new MyHandler(Looper.getMainLooper());
        }
        mBtReadClient = BtReadClient.getInstance();
        mBtReadClient.setClientCallback(this);
        mBtReadClient.enableLog(false);
    }

    @Override
    public void connect(ReadableMap parames, Promise promise) {
        // 获取蓝牙名称
        String blueToothName = parames.getString("name");

        // 初始化蓝牙信息
        String blueToothAddr = parames.getString("address");

        // The address is saved before it is validated, and the later background tasks reconnect to
        // this stored value.
        blueToothDevice.put("BT_ADDRESS", blueToothAddr);
        // An invalid address only shows a toast and returns, so no CardReader/connect event is
        // sent in that case.
        if (!BluetoothAdapter.checkBluetoothAddress(blueToothAddr)) { // 检查蓝牙地址是否有效
            Toast.makeText(mContext, "非法的蓝牙地址", Toast.LENGTH_LONG).show();
            return;
        }

        // Stays -1 when the name contains KT8000 (checked case-insensitively), because that branch
        // skips the server login; the default message is then used if Bluetooth fails.
        int iRetCode = -1;
        String errorMessage = "连接失败";
        // For other devices a nonzero connectServer code is turned into text, but it only appears
        // in the event if connectBt also fails; a server error followed by a Bluetooth success
        // still reports code 200.
        if (!blueToothName.toUpperCase().contains("KT8000")) {
            iRetCode = connectServer();
            if (iRetCode != 0) {
                errorMessage = CardCode.errorCodeDescription(iRetCode);
            }
        }

        turnOnBluetooth(); // 开启蓝牙功能

        boolean result = mBtReadClient.connectBt(blueToothAddr);

        WritableMap rtnMap = Arguments.createMap();
        try {

            if (result) {
                rtnMap.putString("code", "200");
                rtnMap.putString("message", "连接成功");
                rtnMap.putString("data", "");
            } else {
                rtnMap.putString("code", "400");
                rtnMap.putString("message", errorMessage);
                rtnMap.putString("error", errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result goes out as an event and not through the promise argument.
        PluginManager.sendEvent("CardReader/connect", rtnMap);
    }

    @Override
    public void readIdCard(ReadableMap parames, Promise promise) {

        // Stored so the static handler methods can find it; the reply itself is sent as a
        // CardReader/readIdCard event.
        promiseMap.put("METHOD_readIdCard", promise);


        // The card is read off the UI thread; onPostExecute runs back on the UI thread and hands
        // the result to mHandler, so building the event is queued after the current message.
        mTask = new AsyncTask<Integer, Integer, IDCardItem>() {
            long startTime = 0, endTime = 0;

            @Override
            protected void onPreExecute() {
                startTime = System.currentTimeMillis();
            }

            @Override
            protected IDCardItem doInBackground(Integer... params) {

                // 预连接校验是否连接，断开状态就去重连
                preCheckConnect();



                // params[0] is the 1 passed to execute below and is handed to readCert unchanged.
                return mBtReadClient.readCert(params[0]);
            }

            @Override
            protected void onPostExecute(IDCardItem result) {
                // Only retCode 1 counts as success; a null item or any other code goes to the
                // error path, which copes with a null obj by using a default message.
                if (null != result && result.retCode == 1) {
                    // 读卡成功
                    mHandler.obtainMessage(30001,
                            result).sendToTarget();
                    endTime = System.currentTimeMillis();
                    long useTime = (endTime - startTime);
                    Log.i(TAG, "身份证读卡成功，共耗时:" + String.valueOf(useTime) + "ms");
                } else {
                    mHandler.obtainMessage(30003,
                            result).sendToTarget();
                }
                // Clearing the field lets the finished task be collected; nothing in this class
                // checks it before starting a new read.
                mTask = null;
            }

        };
        mTask.execute(1);



    }


    @Override
    public void readSimIccid(ReadableMap parames, Promise promise) {
        final WritableMap rtnMap = Arguments.createMap();
        final WritableMap dataMap = Arguments.createMap();
        // Reads the ICCID first and then calls ReadIMSI with 0x03 only to get the one-byte type
        // and a result code; the IMSI bytes it fills are not used.
        mSecondTask = new AsyncTask<String, Integer, String>() {

            byte iccidType;
            int readIMSIResult = -1;

            @Override
            protected String doInBackground(String... params) {
                // 预连接校验是否连接，断开状态就去重连
                preCheckConnect();
                String iccid = mBtReadClient.readICCID();
                byte[] ryType = new byte[1];
                byte[] ryIMSI = new byte[15];
                byte[] blcc_afi = new byte[1];
                byte[] blcc_num = new byte[15];
                byte[] blcc_res = new byte[1];
                readIMSIResult = mBtReadClient.ReadIMSI((byte) 0x03, ryType, ryIMSI, blcc_afi, blcc_num, blcc_res);
                // Kept in a field because doInBackground can return only the ICCID string, and
                // onPostExecute needs both this byte and readIMSIResult.
                iccidType = ryType[0];
                return iccid;
            }

            @Override
            protected void onPostExecute(String result) {

                // A result that is empty or shorter than 10 characters is treated as an error code
                // in text form: for example "12" parses to 12 and is passed to getErrorInfo, while
                // a non-numeric short string falls back to the default message.
                try {


                    // 读取失败，显示错误信息
                    // 先验证是否是iccid
                    if (TextUtils.isEmpty(result) || result.length() < 10) {
                        String errorMessage = null;
                        int code = -1;
                        try {
                            code = Integer.parseInt(result);
                            errorMessage = getErrorInfo(code,"ICCID读取失败");
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "ICCID读取失败";
                        }

                        dataMap.putString("iccid", "");
                        rtnMap.putString("code", "400");
                        rtnMap.putString("message", errorMessage);
                        rtnMap.putString("error", errorMessage);
                        rtnMap.putMap("data", dataMap);

                    } else {
                        // A usable-looking ICCID is reported only if ReadIMSI also returned 1;
                        // otherwise the ReadIMSI code decides the error text.
                        if (readIMSIResult == 1) {
                            // Only the first 20 characters are reported, e.g. a 22-character
                            // reading loses its last two; a shorter ICCID is reported whole.
                            result = result.substring(0, Math.min(20, result.length()));
                            // The type byte is sent as a signed decimal string, so a byte of 2
                            // becomes "2".
                            dataMap.putString("type", String.valueOf(iccidType));
                            dataMap.putString("iccid", result);
                            rtnMap.putString("code", "200");
                            rtnMap.putString("message", "ICCID读取成功");
                            rtnMap.putMap("data", dataMap);
                        } else {
                            String errorMessage = getErrorInfo(readIMSIResult,"ICCID读取失败");

                            dataMap.putString("iccid", "");
                            rtnMap.putString("code", "400");
                            rtnMap.putString("message", errorMessage);
                            rtnMap.putString("error", errorMessage);
                            rtnMap.putMap("data", dataMap);
                        }
                    }

                    // Only one event is sent per call, whichever branch ran, and then the link is
                    // closed; an exception while building the map skips both the event and the
                    // disconnect.
                    PluginManager.sendEvent("CardReader/readSimIccid",
                            rtnMap);

                    // 断开连接蓝牙设备
                    mBtReadClient.disconnectBt();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                mSecondTask = null;
            }

        };
        mSecondTask.execute("");
    }

    @Override
    public void writeSimCard(ReadableMap parames, Promise promise) {
        final WritableMap rtnMap = Arguments.createMap();

        // The IMSI string's bytes in the platform default charset are passed unchanged as both
        // byte-array arguments of WriteIMSI.
        final byte[] imsiData = parames.getString("imsi").getBytes();
        final String smsNo = parames.getString("smsNo");

        mSecondTask = new AsyncTask<String, Integer, String>() {

            String msg = "写卡成功";
            // Keeps the last SDK return code; it ends as 1 only if both WriteIMSI and WriteSMSC
            // return 1, and onPostExecute reads it because doInBackground returns no value.
            int ret = 0;

            @Override
            protected String doInBackground(String... params) {
                // 预连接校验是否连接，断开状态就去重连
                preCheckConnect();

                ret = mBtReadClient.WriteIMSI(imsiData, imsiData);
                if (ret != 1) { // 写卡失败
                    // A return of 65 gets a message asking the user to check the blank card; every
                    // other failure code is described through getErrorInfo.
                    if (ret == 65) {// 卡状态错误
                        msg = "请检查是否是白卡或白卡是否插好";
                    } else { // 其它错误
                        msg = getErrorInfo(ret, "写卡失败");
                    }
                    return null;
                }

                // Runs only after a successful IMSI write, with 0x01 as the second argument; on
                // failure ret holds the WriteSMSC code and msg the SMS-centre message.
                ret = mBtReadClient.WriteSMSC(smsNo, (byte) 0x01);
                if (ret != 1) {
                    msg = "写短信中心号码失败";
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // When both writes succeed, msg still holds its initial success text.
                    if (ret == 1) {
                        rtnMap.putString("code", "200");
                        rtnMap.putString("message", msg);

                    } else {
                        rtnMap.putString("code", "400");
                        rtnMap.putString("message", msg);
                        rtnMap.putString("error", msg);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PluginManager.sendEvent("CardReader/writeSimCard",
                        rtnMap);

                // 断开连接蓝牙设备
                mBtReadClient.disconnectBt();

                mSecondTask = null;
            }
        };
        mSecondTask.execute("");
    }

    /**
     * Called by the SDK during a read; the handler only logs the value as a percentage.
     */
    @Override
    public void updateProgress(int progress) {
        mHandler.obtainMessage(30002, progress)
                .sendToTarget();
    }

    /**
     * The status is posted as code 30005, so its logging happens on the main looper.
     */
    @Override
    public void onConnectChange(int status) {
        mHandler.obtainMessage(30005, status)
                .sendToTarget();
    }

    /**
     * Required by OnClientCallback; nothing is done before a read starts.
     */
    @Override
    public void preExcute(long l) {

    }

    /**
     * Tries connectBt once more if the first attempt fails; the second result is not checked, so
     * the following read or write runs whether or not the link is up.
     */
    private static void preCheckConnect(){
        String blueToothAddr = blueToothDevice.get("BT_ADDRESS");
        // 连接蓝牙设备
        boolean result = mBtReadClient.connectBt(blueToothAddr);
        if (!result){
            mBtReadClient.connectBt(blueToothAddr);
        }
    }

    /**
     * The description is compared with the code's own decimal text: if the code 7 comes back as
     * just "7", the fallback msg is returned instead.
     */
    private String getErrorInfo(int code,String msg){
        String rtnMsg = CardCode.errorCodeDescription(code);
        if (TextUtils.equals(rtnMsg,String.valueOf(code))){
            rtnMsg = msg;
        }

        return rtnMsg;
    }

    /**
     * Reads the server URL, account and password from stored preferences, each with a default, and
     * returns the SDK's code; connect treats 0 as success.
     */
    private int connectServer() {
        String ip = ShareReferenceUtils.getData(
                mContext, "DEVICE_URL",
                "wss://cardreader.example");

        String user = ShareReferenceUtils.getData(mContext,
                "DEVICE_ACC", "YOUR_DEVICE_ACCOUNT");
        String pwd = ShareReferenceUtils.getData(mContext,
                "DEVICE_PSW", "YOUR_DEVICE_PASSWORD");
        // The stored password is never sent as is; only its MD5 digest reaches connectServer.
        pwd = MDUtils.md5(pwd);

        return mBtReadClient
                .connectServer(mContext, ip, user, pwd);
    }


    // 身份证读卡错误时，返回错误信息（封装）
    private static void handleReturnErrorMsg(Message msg) {
        // Only an IDCardItem retCode is translated; when the read gave no item the default message
        // stays.
        Promise promise = promiseMap.get("METHOD_readIdCard");
        WritableMap rtnMap = Arguments.createMap();
        String errorMessage = "身份证读取失败!";
        if (null != msg.obj) {
            errorMessage = CardCode
                    .errorCodeDescription(((IDCardItem) msg.obj).retCode);
        }

        try {
                rtnMap.putString("code", "400");
                rtnMap.putString("message", errorMessage);
                rtnMap.putString("error", errorMessage);
        }catch (Exception e){
            e.printStackTrace();
        }

        PluginManager.sendEvent("CardReader/readIdCard",
                rtnMap);
    }

    // 身份证读卡正常返回值处理（封装）
    private static void handleReturnSuccessMsg(Message msg) {

        // The caller guarantees msg.obj is a non-null IDCardItem, since code 30001 is posted only
        // when retCode is 1.
        Promise promise = promiseMap.get("METHOD_readIdCard");
        WritableMap rtnMap = Arguments.createMap();
        WritableMap standDataMap = Arguments.createMap();
        IDCardItem idCardItem = (IDCardItem) msg.obj;

        try {
            // 根据证件类型判断是否支持，暂不支持国际身份证
            String idCardType = idCardItem.idCardType;
            // Type "I" gets a 400 event at once and no data; the error field holds the handler
            // Message's string form.
            if (null != idCardType && idCardType.equals("I")) { // 国际身份证，暂不支持
                rtnMap.putString("code", "400");
                rtnMap.putString("message", "不支持的证件类型");
                rtnMap.putString("error", msg.toString());

                PluginManager.sendEvent("CardReader/readIdCard",
                        rtnMap);
                return;
            }

            // "J" is sent as CertType 35 and every other type, including null, as 02.
            String certType = "02";
            if (null != idCardType && idCardType.equals("J")) {// 港澳台居住证 J

                certType = "35";

            }




            // Code 200 is set before the fields are copied; if any later step throws, the catch
            // overwrites code and message with the failure text, and data is never attached.
            rtnMap.putString("code", "200");
            rtnMap.putString("message", "身份证读取成功");
            standDataMap.putString("PassNu", idCardItem.numberOfIssues);
            standDataMap.putString("PassCardNo", idCardItem.passNumber);
            standDataMap.putString("CertType", certType);
            standDataMap.putString("Name", idCardItem.partyName);
            standDataMap.putString("Sex", idCardItem.gender);
            standDataMap.putString("Nation", idCardItem.nation);
            standDataMap.putString("Born", idCardItem.bornDay);
            standDataMap.putString("Address", idCardItem.certAddress);
            standDataMap.putString("CardNo", idCardItem.certNumber);
            standDataMap.putString("IssuedAt", idCardItem.certOrg);
            standDataMap.putString("EffectedDate", idCardItem.effDate);
            standDataMap.putString("ExpiredDate", idCardItem.expDate);
            standDataMap.putString("dn", idCardItem.dn);
            standDataMap.putString("englishName",idCardItem.englishName);
            standDataMap.putString("genderCode", idCardItem.genderCode);
            standDataMap.putString("nationCode",idCardItem.nationCode);
            standDataMap.putString("procId",idCardItem.procId);
            standDataMap.putString("timestamp",idCardItem.timestamp);
            standDataMap.putString("photoSign",idCardItem.photoSign);
            standDataMap.putString("photoSignFields",idCardItem.photoSignFields);
            standDataMap.putString("contentSign",idCardItem.contentSign);
            standDataMap.putString("contentSignFields",idCardItem.contentSignFields);


            // 证件照片
            Log.i(TAG, "开始解析身份证图片");
            // The Picture key is missing when the item has no bitmap.
            if (null != idCardItem.picBitmap) {
                Bitmap bitmap = idCardItem.picBitmap;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 100 keeps the photo as close to full quality as this format
                // allows before it is Base64-encoded.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                String header = "data:image/jpg;base64,";
                String encodeString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                // Base64.DEFAULT breaks its output into lines, so the newlines are removed to keep
                // the data URI on one line.
                encodeString = encodeString.replaceAll("\n", "");

                String imgBase64 = header + encodeString;
                standDataMap.putString("Picture", imgBase64);
            }

            // The data map is attached only after every field and the photo have been added, so a
            // failure leaves no partial data.
            rtnMap.putMap("data", standDataMap);
        } catch (Exception e) {
            // The nested try keeps a failure while writing the error fields from stopping the
            // event below from being sent.
            try {
                rtnMap.putString("code", "400");
                rtnMap.putString("message", "身份证解析失败!");
                rtnMap.putString("error", "身份证解析失败!");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }


        PluginManager.sendEvent("CardReader/readIdCard",
                rtnMap);
    }
}
