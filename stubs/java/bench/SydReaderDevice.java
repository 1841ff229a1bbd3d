// Stand-in for a SYD card reader on Bluetooth SPP (the device can't be had here): it answers the link frames
// the phone sends over the RFCOMM socket from what is on the bench (bench.Bench: the ID card and the SIM on the
// reader). It answers the SIM commands (ICCID, blank check, IMSI and SMS-centre writes), the card search and the
// card data asked by the decode server (pass-through 0D 01), the card's DN (0D 02) and the direct read (0A 04),
// with the card's text in the ID card's own layout (UTF-16LE fields of a 256-byte block, then a 1024-byte photo,
// which here holds the bench's JPEG). It does no security work; any other command gets status FF.
package bench;

import com.pelvobex.Protocol.FrameEncoder;
import com.pelvobex.SYDReader.CrcUtil;
import com.pelvobex.SYDReader.FrameParser;
import com.pelvobex.SYDReader.PersonInfoText;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

public final class SydReaderDevice {
    private static final byte OK = 0x00, FAIL = 0x01;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Serves one link on its own thread: from when open first says it is connected until it no longer is. */
    public static void serve(InputStream fromPhone, OutputStream toPhone, BooleanSupplier open) {
        Thread t = new Thread(() -> new SydReaderDevice().run(fromPhone, toPhone, open), "SydReaderDevice");
        t.setDaemon(true);
        t.start();
    }

    private void run(InputStream in, OutputStream out, BooleanSupplier open) {
        byte[] chunk = new byte[4096];
        try {
            for (int wait = 0; !open.getAsBoolean(); wait++) {
                if (wait > 6000) return;
                Thread.sleep(5);
            }
            while (open.getAsBoolean()) {
                int n = in.available();
                if (n <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                pending.write(chunk, 0, in.read(chunk, 0, Math.min(n, chunk.length)));
                byte[] reply;
                while ((reply = nextReply()) != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    /** Takes one whole frame from what came in and answers it; null while no whole frame is there. */
    private byte[] nextReply() {
        byte[] b = pending.toByteArray();
        int p = 0;
        while (p < b.length && b[p] != 0x04) p++;
        if (b.length - p < 3) return null;
        int end = p + ((b[p + 1] & 0xFF) | (b[p + 2] & 0xFF) << 8) + 4;
        if (end > b.length) return null;
        pending.reset();
        pending.write(b, end, b.length - end);
        byte[] body = new byte[end - p];
        int[] bodyLen = new int[1];
        if (FrameParser.parse(b, end, body, bodyLen) != 0) return null;
        byte[] data = new byte[bodyLen[0]];
        System.arraycopy(body, 0, data, 0, data.length);
        return answer(b[p + 4], b[p + 5], data);
    }

    private byte[] answer(byte cmd, byte sub, byte[] data) {
        int code = (cmd & 0xFF) << 8 | (sub & 0xFF);
        JSONObject sim = Bench.sim;
        switch (code) {
            case 0x0D01: // pass-through of an inner frame: module data[1], sub data[2]
                return frame(0x0D, 0x01, passThrough(data[1], data[2]));
            case 0x0D02:
                return Bench.card == null ? reply(cmd, sub, FAIL) : reply(cmd, sub, OK, le(8), dn());
            case 0x0A04:
                return Bench.card == null ? reply(cmd, sub, FAIL) : reply(cmd, sub, OK, le(1295), samAnswer());
            case 0x030F:
                if (sim == null) return reply(cmd, sub, FAIL);
                byte[] iccid = sim.optString("iccid").getBytes(StandardCharsets.US_ASCII);
                return reply(cmd, sub, OK, new byte[]{(byte) iccid.length}, iccid);
            case 0x030A:
                if (sim == null) return reply(cmd, sub, FAIL);
                byte[] imsi = sim.optString("imsi").getBytes(StandardCharsets.US_ASCII);
                byte[] smsc = sim.optString("smsNo").getBytes(StandardCharsets.US_ASCII);
                return reply(cmd, sub, OK, new byte[]{(byte) (Bench.simBlank() ? 0 : 1), (byte) imsi.length}, imsi,
                        new byte[]{(byte) smsc.length}, smsc);
            case 0x030B: // [imsiLen, imsi, kiLen, ki]
                String written = new String(data, 1, data[0], StandardCharsets.US_ASCII);
                return reply(cmd, sub, Bench.writeImsi(written) ? OK : FAIL);
            case 0x030C: // [len (2), smsc]
                String smsNo = new String(data, 2, (data[0] & 0xFF) | (data[1] & 0xFF) << 8, StandardCharsets.US_ASCII);
                return reply(cmd, sub, Bench.writeSmsc(smsNo) ? OK : FAIL);
            default:
                return reply(cmd, sub, (byte) 0xFF);
        }
    }

    /** The card module's answer to an inner frame: the card search (05 01) or the card data (02 xx). */
    private static byte[] passThrough(byte module, byte sub) {
        if (module == 0x05 && sub == 0x01) {
            return Bench.card == null ? inner(0x06, 0x01, new byte[]{(byte) 0x80})
                    : inner(0x06, 0x01, concat(new byte[]{OK}, dn()));
        }
        if (module == 0x02) {
            return Bench.card == null ? inner(0x01, sub, new byte[]{(byte) 0x80})
                    : inner(0x01, sub, concat(new byte[]{OK}, le(256), le(1024), text(), photo()));
        }
        return inner(0x06, 0x03, new byte[]{OK});
    }

    /** The 1295-byte answer of the card read: AA AA AA 96 69, length, 00 00 90, text and photo lengths, text, photo, check. */
    private static byte[] samAnswer() {
        byte[] head = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x08, 0x00, 0x00, (byte) 0x90,
                0x01, 0x00, 0x04, 0x00};
        byte[] a = concat(head, text(), photo(), new byte[1]);
        for (int i = 5; i < a.length - 1; i++) a[a.length - 1] ^= a[i];
        return a;
    }

    /** The card's 256-byte text block. */
    static byte[] text() {
        String type = Bench.cardText("type");
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        if (type.contains("I")) {
            field(t, Bench.cardText("englishName"), 120);
            field(t, genderCode(), 2);
            field(t, Bench.cardText("idNum"), 30);
            field(t, Bench.cardText("nation"), 6);
            field(t, Bench.cardText("name"), 30);
            field(t, Bench.cardText("effectDate"), 16);
            field(t, Bench.cardText("expireDate"), 16);
            field(t, Bench.cardText("birthday"), 16);
            field(t, "20", 4);
            field(t, Bench.cardText("issueOrg"), 8);
            field(t, "I", 8);
        } else {
            field(t, Bench.cardText("name"), 30);
            field(t, genderCode(), 2);
            field(t, nationCode(), 4);
            field(t, Bench.cardText("birthday"), 16);
            field(t, Bench.cardText("address"), 70);
            field(t, Bench.cardText("idNum"), 36);
            field(t, Bench.cardText("issueOrg"), 30);
            field(t, Bench.cardText("effectDate"), 16);
            field(t, Bench.cardText("expireDate"), 16);
            if (type.contains("J")) {
                field(t, Bench.cardText("passNum"), 18);
                field(t, Bench.cardText("signCount"), 4);
                field(t, "", 6);
                field(t, "J", 8);
            } else {
                field(t, "", 36);
            }
        }
        return t.toByteArray();
    }

    /** The card's photo slot: the bench's photo bytes, zero-padded to 1024. */
    static byte[] photo() {
        byte[] slot = new byte[1024];
        byte[] jpeg = Bench.photo();
        if (jpeg != null) System.arraycopy(jpeg, 0, slot, 0, Math.min(jpeg.length, slot.length));
        return slot;
    }

    private static byte[] dn() {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(Bench.cardText("idNum").getBytes(StandardCharsets.UTF_8));
            byte[] dn = new byte[8];
            System.arraycopy(d, 0, dn, 0, 8);
            return dn;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String genderCode() {
        String g = Bench.cardText("gender");
        return g.startsWith("男") ? "1" : g.startsWith("女") ? "2" : "0";
    }

    private static String nationCode() {
        String n = Bench.cardText("nation");
        for (int i = 1; i < 100; i++) {
            String name = PersonInfoText.getEthnicityName(i).trim();
            if (!name.isEmpty() && (name.equals(n) || name.equals(n + "族"))) return String.format("%02d", i);
        }
        return "97";
    }

    private static void field(ByteArrayOutputStream t, String value, int size) {
        byte[] v = value.getBytes(StandardCharsets.UTF_16LE);
        t.write(v, 0, Math.min(v.length, size));
        for (int i = v.length; i < size; i++) t.write(i % 2 == 0 ? 0x20 : 0x00);
    }

    /** An inner frame: 69 | module | sub | length (2, LE) | data | checksum (2, LE) | 16. */
    static byte[] inner(int module, int sub, byte[] data) {
        byte[] f = concat(new byte[]{0x69, (byte) module, (byte) sub}, le(data.length), data, new byte[3]);
        int crc = CrcUtil.calc(f, 1, 4 + data.length, 0);
        f[f.length - 3] = (byte) crc;
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = 0x16;
        return f;
    }

    private static byte[] reply(byte cmd, byte sub, byte status, byte[]... parts) {
        return frame(cmd, sub, concat(new byte[]{status}, concat(parts)));
    }

    private static byte[] frame(int cmd, int sub, byte[] body) {
        byte[] out = new byte[body.length + 17];
        int n = FrameEncoder.encode((byte) cmd, (byte) sub, body, body.length, out);
        byte[] f = new byte[n];
        System.arraycopy(out, 0, f, 0, n);
        return f;
    }

    static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
