/*
 * Shared Robolectric tests for the card-reader module, run once per reader make by subclasses that
 * give a Bluetooth name and the make's refusal text. Each test starts MainActivity, takes the
 * RNCardReader native module and calls it as the JS side would. It then waits for the module's
 * event in ReactContext.EVENTS. Bench holds the simulated card and SIM, and JsConsole.reader puts
 * a reader in range, so each test sets exactly the state it checks.
 */
package com.evberia.plugin.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.JsConsole;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.telvanix.newgeassistant.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bench.Bench;

/**
 * The card-reader jobs, run for each make through RNCardReader as the app joins it: the app starts, a
 * reader of the make is in range, and what the person puts on the bench is read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CardReaderJobs {
    /**
     * A well-formed address. The bad-address test changes only its last character.
     */
    protected static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The bench photo. The read test checks the decoded Picture at 24 × 30 pixels.
     */
    protected static final String PHOTO = "stubs/bench/photo.jpg";
    protected RNCardReaderModule module;

    /** A Bluetooth name of a reader of the make. */
    protected abstract String readerName();

    /** What the make answers when a written SIM refuses a write. */
    protected abstract String refusedWriteMessage();

    /**
     * Clears the bench and any queued events before each test, so an event left from another test
     * cannot satisfy await, and a card or SIM from before cannot be read.
     */
    @Before
    public void startApp() {
        Bench.READERS.clear();
        Bench.card = null;
        Bench.sim = null;
        synchronized (ReactContext.EVENTS) {
            ReactContext.EVENTS.clear();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        module = (RNCardReaderModule) activity.getReactContext().getNativeModule("RNCardReader");
    }

    /**
     * Takes alternating keys and values: map("a", "1") gives {a: "1"}. An odd count throws at
     * keysAndValues[i + 1].
     */
    protected static WritableMap map(String... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected static final Promise PROMISE = new Promise() {
    };

    /** Runs the main looper until the event comes (background work included); its data. */
    protected static JSONObject await(String event) throws Exception {
        // Polls every 10 ms for up to 10 s. Each round drains the main looper so posted work runs.
        // The matching event is removed, so a second await for the same name waits for a new
        // event.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (ReactContext.EVENTS) {
                for (JSONObject sent : ReactContext.EVENTS) {
                    if (sent.getString("event").equals(event)) {
                        ReactContext.EVENTS.remove(sent);
                        return sent.getJSONObject("data");
                    }
                }
            }
        }
        throw new AssertionError("no " + event + " event");
    }

    /**
     * The reader must be put in range before connect, or the connect event would not carry code
     * 200.
     */
    protected void connected() throws Exception {
        JsConsole.reader(readerName(), ADDRESS);
        module.connect(map("name", readerName(), "address", ADDRESS), PROMISE);
        assertEquals("200", await("CardReader/connect").getString("code"));
    }

    /**
     * The type decides the path: "" is read as a normal card (CertType 02), "J" as a permit
     * (CertType 35 with passNum), and "I" is refused.
     */
    protected static void card(String type) throws Exception {
        Bench.card = new JSONObject().put("name", "张三").put("idNum", "110101198001010011").put("type", type)
                .put("photo", PHOTO).put("passNum", "H12345678");
    }

    @Test
    public void connectReachesAReaderInRange() throws Exception {
        connected();
    }

    @Test
    public void connectToABadAddressShowsAToastAndSendsNoEvent() throws Exception {
        // The last character Z makes the address invalid. The module answers with a toast only and
        // sends no event.
        JsConsole.reader(readerName(), ADDRESS);
        module.connect(map("name", readerName(), "address", "00:11:22:33:44:5Z"), PROMISE);
        // The toast is posted to the main looper, so it must run before the assertion can see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("非法的蓝牙地址", ShadowToast.getTextOfLatestToast());
        assertTrue(ReactContext.EVENTS.isEmpty());
    }

    @Test
    public void readIdCardGivesTheCardAndItsPhotoAndAPermitAsCertType35() throws Exception {
        connected();
        card("");
        module.readIdCard(map(), PROMISE);
        JSONObject read = await("CardReader/readIdCard");
        assertEquals("200", read.getString("code"));
        JSONObject data = read.getJSONObject("data");
        assertEquals("张三", data.getString("Name"));
        assertEquals("110101198001010011", data.getString("CardNo"));
        assertEquals("02", data.getString("CertType"));
        String picture = data.getString("Picture");
        // Picture is a data URI; everything after the first comma is the Base64 JPEG.
        byte[] jpeg = Base64.decode(picture.substring(picture.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(24, photo.getWidth());
        assertEquals(30, photo.getHeight());

        card("J");
        module.readIdCard(map(), PROMISE);
        data = await("CardReader/readIdCard").getJSONObject("data");
        assertEquals("35", data.getString("CertType"));
        assertEquals("H12345678", data.getString("PassCardNo"));
    }

    @Test
    public void readIdCardRefusesAForeignersCard() throws Exception {
        connected();
        card("I");
        module.readIdCard(map(), PROMISE);
        JSONObject read = await("CardReader/readIdCard");
        assertEquals("400", read.getString("code"));
        assertEquals("不支持的证件类型", read.getString("message"));
    }

    @Test
    public void readIdCardWithoutACardAnswers400() throws Exception {
        connected();
        // No card was placed, so the read fails with 400 and the payload has no data.
        module.readIdCard(map(), PROMISE);
        JSONObject read = await("CardReader/readIdCard");
        assertEquals("400", read.getString("code"));
        assertFalse(read.has("data"));
    }

    @Test
    public void readSimIccidGivesTheFirst20CharactersAndAShorterIccidWhole() throws Exception {
        connected();
        // A 22-character ICCID comes back cut to its first 20 characters.
        Bench.sim = new JSONObject().put("iccid", "8986001234567890123456").put("blank", true);
        module.readSimIccid(map(), PROMISE);
        JSONObject read = await("CardReader/readSimIccid");
        assertEquals("200", read.getString("code"));
        assertEquals("89860012345678901234", read.getJSONObject("data").getString("iccid"));

        // A 19-character ICCID is under the limit and comes back whole.
        Bench.sim = new JSONObject().put("iccid", "8986001234567890123").put("blank", true);
        module.readSimIccid(map(), PROMISE);
        assertEquals("8986001234567890123", await("CardReader/readSimIccid").getJSONObject("data").getString("iccid"));
    }

    @Test
    public void writeSimCardWritesABlankSimOnceAndAWrittenOneRefuses() throws Exception {
        connected();
        Bench.sim = new JSONObject().put("iccid", "89860012345678901234").put("blank", true);
        // The first write to a blank SIM stores both values on the bench SIM.
        module.writeSimCard(map("imsi", "460001234567890", "smsNo", "8613800100500"), PROMISE);
        assertEquals("200", await("CardReader/writeSimCard").getString("code"));
        assertEquals("460001234567890", Bench.sim.getString("imsi"));
        assertEquals("8613800100500", Bench.sim.getString("smsNo"));

        // The SIM is no longer blank, so this write is refused with the make's text and the stored
        // IMSI stays the first one.
        module.writeSimCard(map("imsi", "460009999999999", "smsNo", "8613800100500"), PROMISE);
        JSONObject refused = await("CardReader/writeSimCard");
        assertEquals("400", refused.getString("code"));
        assertEquals(refusedWriteMessage(), refused.getString("message"));
        assertEquals("460001234567890", Bench.sim.getString("imsi"));
    }
}
