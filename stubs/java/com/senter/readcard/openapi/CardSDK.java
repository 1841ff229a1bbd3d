// Stand-in for the Senter reader's closed SDK and the reader itself (neither can be had here): a Bluetooth
// link to a reader in range on the bench (bench.Bench), reading the ID card and the SIM the person put there.
// The photo comes from the bench, so the decoding server's settings are only kept.
package com.senter.readcard.openapi;

import android.content.Context;
import android.os.Handler;

import bench.Bench;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class CardSDK {
    public enum Mode { BlueTooth }

    public enum Error {
        success("读卡成功"), noCard("请放置身份证"), notConnected("检查与设备连接状态");

        private final String msg;

        Error(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }

    public static class IDCardResult {
        private final Error error;
        private final String result;

        IDCardResult(Error error, String result) {
            this.error = error;
            this.result = result;
        }

        public Error getError() {
            return error;
        }

        /** The card as JSON. */
        public String getResult() {
            return result;
        }
    }

    private static CardSDK instance;
    private volatile String linked;
    private int code;
    private Context context;
    private Handler handler;
    private String serverAddress;
    private int serverPort;

    public static synchronized CardSDK getInstance(Mode mode) {
        if (instance == null) {
            instance = new CardSDK();
        }
        return instance;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean registerBTCard(String address) {
        linked = Bench.inRange(address) ? address : null;
        return linked != null;
    }

    public Object readCard_Sync() {
        if (!Bench.inRange(linked)) {
            return new IDCardResult(Error.notConnected, null);
        }
        if (Bench.card == null) {
            return new IDCardResult(Error.noCard, null);
        }
        try {
            JSONObject card = new JSONObject()
                    .put("type", Bench.cardText("type"))
                    .put("name", Bench.cardText("name"))
                    .put("gender", Bench.cardText("gender"))
                    .put("ethnicity", Bench.cardText("nation"))
                    .put("birth", Bench.cardText("birthday"))
                    .put("address", Bench.cardText("address"))
                    .put("cardNo", Bench.cardText("idNum"))
                    .put("authority", Bench.cardText("issueOrg"))
                    .put("startDate", Bench.cardText("effectDate"))
                    .put("endDate", Bench.cardText("expireDate"))
                    .put("enname", Bench.cardText("englishName"))
                    .put("passnumber", Bench.cardText("passNum"))
                    .put("numberofissue", Bench.cardText("signCount"));
            byte[] photo = Bench.photo();
            if (photo != null) {
                card.put("pictureBase64", Base64.getEncoder().encodeToString(photo));
            }
            return new IDCardResult(Error.success, card.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void simInit() {
    }

    /** Fills iccid with the SIM's ICCID; returns its type (0 blank, 1 written), or -1. */
    public int readSimICCID(byte[] iccid) {
        if (!Bench.inRange(linked) || Bench.sim == null) {
            return -1;
        }
        byte[] bytes = Bench.sim.optString("iccid").getBytes();
        System.arraycopy(bytes, 0, iccid, 0, Math.min(bytes.length, iccid.length));
        return Bench.simBlank() ? 0 : 1;
    }

    /** 1 written, -1 an SMS centre number that isn't digits, 0 no blank SIM to write. */
    public int writeSimCard(String imsi, String smsNo) {
        if (smsNo == null || !smsNo.matches("\\d+")) {
            return -1;
        }
        if (!Bench.inRange(linked) || !Bench.writeImsi(imsi)) {
            return 0;
        }
        Bench.writeSmsc(smsNo);
        return 1;
    }
}
