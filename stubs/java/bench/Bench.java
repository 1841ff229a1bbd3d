// Stand-in for the bench in front of the card readers (the devices can't be had here): what the person at the
// console put there. The console's lines `reader`, `card` and `sim` fill it; the reader SDK stand-ins read it.
package bench;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Bench {
    /** Readers in Bluetooth range: address -> Bluetooth name. */
    public static final Map<String, String> READERS = new ConcurrentHashMap<>();
    /**
     * The ID card on the reader, or null: name, gender, nation, birthday, address, idNum, issueOrg,
     * effectDate, expireDate, type ("" ID card, "J" permit, "I" foreigner's card), photo (a JPEG file),
     * and the permit's englishName, passNum, signCount.
     */
    public static volatile JSONObject card;
    /** The SIM on the reader, or null: iccid, blank, and the imsi and smsNo that a write put on it. */
    public static volatile JSONObject sim;

    public static boolean inRange(String address) {
        return address != null && READERS.containsKey(address);
    }

    /** A field of the card on the reader, "" when it has none. */
    public static String cardText(String key) {
        return card.optString(key, "");
    }

    /** The bytes of the card's photo (a JPEG file), or null when it has none that can be read. */
    public static byte[] photo() {
        try {
            return Files.readAllBytes(Paths.get(card.getString("photo")));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public static boolean simBlank() {
        JSONObject on = sim;
        return on != null && on.optBoolean("blank");
    }

    /** Puts the IMSI on a blank SIM, which then counts as written; false when there is no blank SIM. */
    public static synchronized boolean writeImsi(String imsi) {
        if (!simBlank()) {
            return false;
        }
        try {
            sim.put("imsi", imsi).put("blank", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Puts the SMS centre number on the SIM; false when there is none. */
    public static synchronized boolean writeSmsc(String smsNo) {
        if (sim == null) {
            return false;
        }
        try {
            sim.put("smsNo", smsNo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
