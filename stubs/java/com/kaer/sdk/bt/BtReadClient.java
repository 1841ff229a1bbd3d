// Stand-in for the Kaer reader's closed SDK and the reader itself (neither can be had here): a Bluetooth link
// to a reader in range on the bench (bench.Bench), reading the ID card and the SIM the person put there.
// The login server can't be had either: connectServer answers that it can't be reached.
package com.kaer.sdk.bt;

import android.content.Context;
import android.graphics.BitmapFactory;

import bench.Bench;

import com.kaer.sdk.IDCardItem;
import com.kaer.sdk.OnClientCallback;
import com.kaer.sdk.utils.CardCode;

public class BtReadClient {
    private static BtReadClient instance;
    private OnClientCallback callback;
    private volatile String linked;

    public static synchronized BtReadClient getInstance() {
        if (instance == null) {
            instance = new BtReadClient();
        }
        return instance;
    }

    public void setClientCallback(OnClientCallback callback) {
        this.callback = callback;
    }

    public void enableLog(boolean enable) {
    }

    public int connectServer(Context context, String url, String account, String passwordMd5) {
        callback.onConnectChange(0);
        return CardCode.SERVER_UNREACHABLE;
    }

    public boolean connectBt(String address) {
        linked = Bench.inRange(address) ? address : null;
        return linked != null;
    }

    public void disconnectBt() {
        linked = null;
    }

    private boolean connected() {
        return Bench.inRange(linked);
    }

    public IDCardItem readCert(int mode) {
        if (!connected()) {
            return new IDCardItem(CardCode.NOT_CONNECTED);
        }
        if (Bench.card == null) {
            return new IDCardItem(CardCode.NO_CARD);
        }
        IDCardItem item = new IDCardItem(CardCode.SUCCESS);
        item.idCardType = Bench.cardText("type");
        item.partyName = Bench.cardText("name");
        item.gender = Bench.cardText("gender");
        item.nation = Bench.cardText("nation");
        item.bornDay = Bench.cardText("birthday");
        item.certAddress = Bench.cardText("address");
        item.certNumber = Bench.cardText("idNum");
        item.certOrg = Bench.cardText("issueOrg");
        item.effDate = Bench.cardText("effectDate");
        item.expDate = Bench.cardText("expireDate");
        item.englishName = Bench.cardText("englishName");
        item.passNumber = Bench.cardText("passNum");
        item.numberOfIssues = Bench.cardText("signCount");
        byte[] photo = Bench.photo();
        if (photo != null) {
            item.picBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        }
        callback.updateProgress(100);
        return item;
    }

    /** The SIM's ICCID, or a result code in digits. */
    public String readICCID() {
        if (!connected()) {
            return String.valueOf(CardCode.NOT_CONNECTED);
        }
        return Bench.sim == null ? String.valueOf(CardCode.NO_CARD) : Bench.sim.optString("iccid");
    }

    /** Fills the SIM's type (0 blank, 1 written), its IMSI and SMS centre. */
    public int ReadIMSI(byte slot, byte[] type, byte[] imsi, byte[] afi, byte[] smsc, byte[] res) {
        if (!connected()) {
            return CardCode.NOT_CONNECTED;
        }
        if (Bench.sim == null) {
            return CardCode.NO_CARD;
        }
        type[0] = (byte) (Bench.simBlank() ? 0 : 1);
        copy(Bench.sim.optString("imsi"), imsi);
        copy(Bench.sim.optString("smsNo"), smsc);
        return CardCode.SUCCESS;
    }

    public int WriteIMSI(byte[] imsi, byte[] imsi2) {
        if (!connected()) {
            return CardCode.NOT_CONNECTED;
        }
        if (Bench.sim == null) {
            return CardCode.NO_CARD;
        }
        return Bench.writeImsi(new String(imsi)) ? CardCode.SUCCESS : CardCode.CARD_STATE;
    }

    public int WriteSMSC(String smsNo, byte type) {
        if (!connected()) {
            return CardCode.NOT_CONNECTED;
        }
        return Bench.writeSmsc(smsNo) ? CardCode.SUCCESS : CardCode.NO_CARD;
    }

    private static void copy(String text, byte[] into) {
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, into, 0, Math.min(bytes.length, into.length));
    }
}
