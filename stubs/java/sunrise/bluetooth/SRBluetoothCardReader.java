// Stand-in for the Sunrise reader's closed SDK and the reader itself (neither can be had here): a Bluetooth
// link to a reader in range on the bench (bench.Bench), reading the ID card and the SIM the person put there.
// An ID card read answers to the handler: message 0 with the card as JSON, or another code with a text.
package sunrise.bluetooth;

import android.content.Context;
import android.os.Handler;

import bench.Bench;

import com.sunrise.icardreader.model.ICCardInfo;
import com.sunrise.reader.IDecodeIDServerListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class SRBluetoothCardReader {
    public static final int READ_OK = 0;
    public static final int NO_CARD = 1;
    public static final int NOT_CONNECTED = 2;

    private final Handler handler;
    private final Context context;
    private IDecodeIDServerListener decodeServerListener;
    private volatile String linked;

    public SRBluetoothCardReader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        decodeServerListener = listener;
    }

    public boolean registerBlueCard(String address) {
        linked = Bench.inRange(address) ? address : null;
        return linked != null;
    }

    public boolean connectStatus() {
        return Bench.inRange(linked);
    }

    public void readIDCardByJson() {
        if (!connectStatus()) {
            handler.obtainMessage(NOT_CONNECTED, "蓝牙连接失败").sendToTarget();
            return;
        }
        if (Bench.card == null) {
            handler.obtainMessage(NO_CARD, "请放置身份证").sendToTarget();
            return;
        }
        JSONObject card = new JSONObject();
        try {
            for (String key : new String[]{"name", "gender", "nation", "birthday", "address", "idNum", "issueOrg",
                    "effectDate", "expireDate", "englishName", "passNum", "signCount"}) {
                card.put(key, Bench.cardText(key));
            }
            card.put("idType", Bench.cardText("type"));
            byte[] photo = Bench.photo();
            if (photo != null) {
                card.put("photo", Base64.getEncoder().encodeToString(photo));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.obtainMessage(READ_OK, card.toString()).sendToTarget();
    }

    /** Fills iccid with the SIM's ICCID; returns its type (0 blank, 1 written), or -1. */
    public int readSimICCID(byte[] iccid) {
        ICCardInfo info = readCardInfo();
        if (!"0".equals(info.retCode)) {
            return -1;
        }
        byte[] bytes = info.ICCID.getBytes();
        System.arraycopy(bytes, 0, iccid, 0, Math.min(bytes.length, iccid.length));
        return Integer.parseInt(info.CARDTYPE);
    }

    /** retCode "0" read, "-3" no reader linked, "-1" no SIM to read. */
    public ICCardInfo readCardInfo() {
        ICCardInfo info = new ICCardInfo();
        if (!connectStatus()) {
            info.retCode = "-3";
        } else if (Bench.sim == null) {
            info.retCode = "-1";
        } else {
            info.retCode = "0";
            info.ICCID = Bench.sim.optString("iccid");
            info.CARDTYPE = Bench.simBlank() ? "0" : "1";
        }
        return info;
    }

    public boolean writeSimCard(String imsi, String smsNo) {
        if (!connectStatus() || !Bench.writeImsi(imsi)) {
            return false;
        }
        return Bench.writeSmsc(smsNo);
    }
}
