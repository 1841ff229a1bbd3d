/*
 * Turns the result codes that the reader library posts to mHandler into outcomes for the
 * JavaScript side. Code 0 carries an IdentityCardZ and goes to the CallBack set through
 * setIdCardCallback. The negative read errors and MSG_CHECK_ID_FAIL go one of two ways: when
 * continueflag is set they hand the callback a null result, and otherwise they become a 400 map
 * sent through SYDBluetoothReadCarderImpl.readIdCardCallback. A callback must therefore be
 * registered before any message that reaches it is handled.
 */
package com.evberia.plugin.cardreader.strategy.pelvobex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.pelvobex.SYDReader.IdentityCardZ;

public class Busi_Idcard_device {
    /**
     * Kept apart from 0 (success) and the negative read errors; procScan posts it when registering
     * with the reader fails or throws.
     */
    public static final int MSG_CHECK_ID_FAIL = 4;
    private String TAG = "Busi_Idcard_device";
    private String TIP = "提示";
    protected boolean isClosed = false;
    public String bmpPath;
    public boolean isFail = false;
    public boolean getResult = false;
    /**
     * While true, failures reach the callback as a null result instead of an error event; it
     * starts false.
     */
    public boolean continueflag = false;
    protected Context context = null;
    private CallBack callBack;

    public Busi_Idcard_device(Context context) {
        this.context = context;
    }

    public void setIdCardCallback(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that constructs this
     * object, so handleMessage runs on that thread and not on the reader's worker thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isClosed = true;
            switch (msg.what) {

                case 0:
                    isFail = false;
                    // For code 0, obj must be an IdentityCardZ; photo and fingerprint are passed
                    // as null.
                    IdentityCardZ info = (IdentityCardZ) msg.obj;
                    callBack.HandleResult(info,null,null);
                    break;

                // negative codes are read errors reported by the reader library
                case -1:
                case -2:
                case -3:
                case -4:
                case -5:
                case -6:
                case -7:
                case -8:
                case -9:
                case -10:
                case -11:
                case -12:
                    if (continueflag) {
                        callBack.HandleResult(null,null,null);
                    } else {
                        System.out.println("msg.what=" + msg.what + "msg.org=" + msg.obj);
                        // No default text is substituted here, so a message with no obj leaves the
                        // error field null.
                        String errorMsg = (String) msg.obj;
                        Log.i("CardReader", "2 >>> " + errorMsg);

                        WritableMap map = Arguments.createMap();
                        try {
                            map.putString("code", "400");
                            map.putString("message", "读卡失败");
                            map.putString("error", errorMsg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SYDBluetoothReadCarderImpl.readIdCardCallback(map);
                    }
                    break;
                // procScan posts this code with no obj, so errorMsg is null here and the default
                // text is sent as the error.
                case MSG_CHECK_ID_FAIL:
                    if (continueflag) {
                        callBack.HandleResult(null,null,null);
                    } else {
                        String errorMsg = (String) msg.obj;
                        // An empty, null or "anyType{}" message is replaced by the default; for
                        // example null becomes "读取失败。", while "timeout" stays as it is.
                        errorMsg = (TextUtils.isEmpty(errorMsg) || "anyType{}".equals(errorMsg)) ? "读取失败。" : errorMsg;

                        Log.i("CardReader", "1 >>> " + errorMsg);

                        WritableMap map = Arguments.createMap();
                        map.putString("code", "400");
                        map.putString("message", "读卡失败");
                        map.putString("error", errorMsg);
                        SYDBluetoothReadCarderImpl.readIdCardCallback(map);
                    }
                    break;
            }
        }
    };
}
