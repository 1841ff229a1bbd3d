/*
 * Robolectric tests of the SYD reader through the RNCardReader module: connecting, reading ID
 * cards, and reading and writing SIMs. SydServices plays the decode and photo servers, and Bench
 * holds the card and SIM. Unlike CardReaderJobs, events are never removed. A moving index, seen,
 * marks how far the list was read, so each wait matches only events that came after the previous
 * match. Connect, read, reload and out-of-range cases check both the code and the error text.
 */
package com.evberia.plugin.cardreader.strategy.pelvobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.evberia.plugin.cardreader.RNCardReaderModule;
import com.facebook.react.JsConsole;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.telvanix.newgeassistant.MainActivity;

import bench.Bench;
import bench.SydServices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The SYD reader's jobs through the RNCardReader module, against the reader, decode server and photo stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SYDBluetoothReadCarderImplTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private RNCardReaderModule module;
    /** Events before this index were looked at already. */
    private int seen;

    /**
     * mIdUtil is static and reset here, so a previous test's decoder does not carry over. seen
     * starts at the current list size, so earlier tests' events are ignored.
     */
    @Before
    public void setUp() throws Exception {
        SYDBluetoothReadCarderImpl.mIdUtil = null;
        Bench.READERS.clear();
        Bench.card = null;
        Bench.sim = null;
        SydServices.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        module = (RNCardReaderModule) activity.getReactContext().getNativeModule("RNCardReader");
        seen = ReactContext.EVENTS.size();
    }

    private static void placeCard(String type) throws Exception {
        Bench.card = new JSONObject().put("name", "张三").put("gender", "男").put("nation", "汉")
                .put("birthday", "19900101").put("address", "北京市东城区某街1号").put("idNum", "110101199001011234")
                .put("issueOrg", "北京市公安局").put("effectDate", "20200101").put("expireDate", "20300101")
                .put("englishName", "ZHANG SAN").put("type", type).put("photo", "stubs/bench/photo.jpg");
    }

    /**
     * The module answers through an event rather than the promise, so null is passed.
     */
    private JSONObject connect(String name) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("name", name);
        payload.put("address", ADDRESS);
        module.connect(Arguments.makeNativeMap(payload), null);
        return next("CardReader/connect");
    }

    /** Runs the main looper until the app sends the named event; its payload. */
    private JSONObject next(String name) throws Exception {
        // Up to 300 rounds. Each advances the looper's clock by 100 ms and sleeps 50 ms of real
        // time, letting background work and timed callbacks both proceed. seen moves past the
        // match, so events of other names that came before it are skipped for good.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            synchronized (ReactContext.EVENTS) {
                for (int e = seen; e < ReactContext.EVENTS.size(); e++) {
                    if (name.equals(ReactContext.EVENTS.get(e).getString("event"))) {
                        seen = e + 1;
                        return ReactContext.EVENTS.get(e).getJSONObject("data");
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event " + name);
    }

    private JSONObject readIdCard() throws Exception {
        module.readIdCard(Arguments.createMap(), null);
        return next("CardReader/readIdCard");
    }

    private JSONObject writeSimCard() throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("imsi", "460001234567890");
        // The test at 1043 expects this number stored as +8613800138000, so the module adds the
        // +86 prefix.
        payload.put("smsNo", "13800138000");
        module.writeSimCard(Arguments.makeNativeMap(payload), null);
        return next("CardReader/writeSimCard");
    }

    /**
     * Nation "汉" is expected back as "汉族", and Picture must be a JPEG data URI whose bytes equal
     * the bench photo file exactly.
     */
    private static void assertCard(JSONObject payload) throws Exception {
        assertEquals("200", payload.getString("code"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals("02", data.getString("CertType"));
        assertEquals("张三", data.getString("Name"));
        assertEquals("110101199001011234", data.getString("CardNo"));
        assertEquals("北京市东城区某街1号", data.getString("Address"));
        assertEquals("汉族", data.getString("Nation"));
        assertEquals("20300101", data.getString("ExpiredDate"));
        String picture = data.getString("Picture");
        assertTrue(picture.startsWith("data:image/jpg;base64,"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/bench/photo.jpg")),
                Base64.decode(picture.substring("data:image/jpg;base64,".length()), Base64.DEFAULT));
    }

    @Test
    public void connectAndReadIdCardThroughTheDecodeServer() throws Exception {
        JsConsole.reader("SYD-0001", ADDRESS);
        placeCard("");
        assertEquals("200", connect("SYD-0001").getString("code"));
        // A second connect while already connected must also answer 200.
        assertEquals("200", connect("SYD-0001").getString("code"));
        JSONObject payload = readIdCard();
        assertCard(payload);
        // dn is expected to be 16 characters long.
        assertEquals(16, payload.getJSONObject("data").getString("dn").length());
    }

    @Test
    public void u61ReaderReadsTheCardItself() throws Exception {
        JsConsole.reader("SYD-U61-01", ADDRESS);
        placeCard("");
        connect("SYD-U61-01");
        assertCard(readIdCard());

        // The same U61 reader refuses a type "I" card, and the text comes under "error" rather
        // than "message".
        placeCard("I");
        JSONObject payload = readIdCard();
        assertEquals("400", payload.getString("code"));
        assertEquals("不支持的证件类型", payload.getString("error"));
    }

    @Test
    public void aReadAfterAReconnectCarriesOnlyTheNewCard() throws Exception {
        JsConsole.reader("SYD-0001", ADDRESS);
        connect("SYD-0001");
        placeCard("I");
        assertEquals("400", readIdCard().getString("code"));
        // After a reconnect, the next good read must not carry the earlier refusal's error.
        connect("SYD-0001");
        placeCard("");
        JSONObject payload = readIdCard();
        assertCard(payload);
        assertFalse(payload.has("error"));
        // A later refusal must not carry the previous card's data.
        placeCard("I");
        payload = readIdCard();
        assertEquals("不支持的证件类型", payload.getString("error"));
        assertFalse(payload.has("data"));
    }

    @Test
    public void aModuleMadeAgainAfterAReloadGetsItsOwnReads() throws Exception {
        JsConsole.reader("SYD-0001", ADDRESS);
        connect("SYD-0001");
        module.readSimIccid(Arguments.createMap(), null);
        next("CardReader/readSimIccid");
        // the bridge reloads: a new context with new modules
        module = (RNCardReaderModule) Robolectric.buildActivity(MainActivity.class).setup().get()
                .getReactContext().getNativeModule("RNCardReader");
        // The new module must connect and read for itself, even though the old module read a SIM
        // first.
        connect("SYD-0001");
        placeCard("");
        assertCard(readIdCard());
    }

    @Test
    public void readIdCardWithTheReaderOutOfRangeIsAReadFailure() throws Exception {
        // JsConsole.reader is not called, so no reader is in range and the read reports a general
        // read failure.
        connect("SYD-0001");
        JSONObject payload = readIdCard();
        assertEquals("400", payload.getString("code"));
        assertEquals("读取失败。", payload.getString("error"));
    }

    @Test
    public void noCardOnTheReaderIsAReadFailure() throws Exception {
        JsConsole.reader("SYD-0001", ADDRESS);
        // The reader is in range but no card is placed, so the error asks the user to place the ID
        // card.
        connect("SYD-0001");
        JSONObject payload = readIdCard();
        assertEquals("400", payload.getString("code"));
        assertEquals("寻卡失败，请放置身份证后重试", payload.getString("error"));
    }

    @Test
    public void readSimIccidAndWriteABlankSimOnce() throws Exception {
        JsConsole.reader("SYD-0001", ADDRESS);
        Bench.sim = new JSONObject().put("iccid", "89860012345678901234").put("blank", true);
        connect("SYD-0001");
        module.readSimIccid(Arguments.createMap(), null);
        JSONObject iccid = next("CardReader/readSimIccid");
        assertEquals("200", iccid.getString("code"));
        assertEquals("89860012345678901234", iccid.getJSONObject("data").getString("iccid"));
        // A 19-character ICCID must come back whole.
        Bench.sim.put("iccid", "8986001234567890123");
        module.readSimIccid(Arguments.createMap(), null);
        assertEquals("8986001234567890123", next("CardReader/readSimIccid").getJSONObject("data").getString("iccid"));

        assertEquals("200", writeSimCard().getString("code"));
        assertEquals("460001234567890", Bench.sim.getString("imsi"));
        assertEquals("+8613800138000", Bench.sim.getString("smsNo"));
        // The SIM was written once, so the second write is refused as an already-written card.
        JSONObject again = writeSimCard();
        assertEquals("400", again.getString("code"));
        assertTrue(again.getString("error").contains("此卡为成卡"));
    }

    @Test
    public void readIdCardAfterARejectedAddressIsAReadFailure() throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("name", "SYD-0001");
        payload.put("address", "bad");
        // The address is rejected, so no connect event is awaited. The read after it must still
        // fail with 400.
        module.connect(Arguments.makeNativeMap(payload), null);
        assertEquals("400", readIdCard().getString("code"));
    }

    @Test
    public void readerOutOfRangeFailsTheSimJobs() throws Exception {
        connect("SYD-0001");
        module.readSimIccid(Arguments.createMap(), null);
        assertEquals("400", next("CardReader/readSimIccid").getString("code"));
        // With no reader in range, the write fails with the Bluetooth-connection error and carries
        // no data.
        JSONObject write = writeSimCard();
        assertEquals("400", write.getString("code"));
        assertEquals("蓝牙连接失败", write.getString("error"));
        assertFalse(write.has("data"));
    }
}
