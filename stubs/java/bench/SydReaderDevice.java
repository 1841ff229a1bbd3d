// Stand-in for a SYD card reader on Bluetooth SPP (the device can't be had here): it answers the link frames
// the phone sends over the RFCOMM socket from what is on the bench (bench.Bench: the ID card and the SIM on the
// reader). It answers the SIM commands (ICCID, blank check, IMSI and SMS-centre writes), the card search and the
// card data asked by the decode server (pass-through 0D 01), the card's DN (0D 02) and the direct read (0A 04),
// with the card's text in the ID card's own layout (UTF-16LE fields of a 256-byte block, then a 1024-byte photo,
// which here holds the bench's JPEG). It answers the reader's other commands from its own state (the fields
// below): handshake, version texts and device information (00 01, 00 02), the SIM in slot 0 answering the SIM
// file APDUs (IMSI, SMS centre, phone number from the bench's SIM), a PSAM in slot 1 (its ATR, id, information,
// power-on password, DES), the printer (it prints each text and bitmap as a line "[printer] ..." on standard
// output and reports its status), the IC card (ATR, APDUs answered 9000) and the M1 card id, and the firmware
// update (file info, blocks, update command, update info). Where it has nothing (no SIM, no IC or M1 card, an
// empty slot) it answers an error status; any other command gets status FF.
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
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SydReaderDevice {
    private static final byte OK = 0x00, FAIL = 0x01, NO_CARD = (byte) 0x80;
    private static final Charset GB2312 = Charset.forName("GB2312");

    // The reader's own state (one reader on the bench, whichever link it is reached by).
    /** Version texts by part ('D' device, 'A', 'B', 'H', 'P') and the device information ('F'). */
    public static String version = "SYD-BENCH V1.0.3", info = "SYD bench reader, SN 0001, BT+USB+UART+BLE";
    /** The PSAM in slot 1: ATR, id tag (17) and company id (8), power-on password and tries left. */
    public static byte[] psamAtr = {0x3B, 0x05, 0x50, 0x53, 0x41, 0x4D, 0x31};
    public static String psamTag = "PSAM0000000000001", psamCompany = "BENCH001", psamPassword = "123456";
    public static int psamTries = 3;
    /** The PSAM's information (03 05): FSK number, APN, SMS centre, master server and binding number. */
    public static String psamFsk = "10086", psamApn = "cmnet", psamSmsc = "+8613800100500", psamBinding = "B0001";
    public static byte[] psamMasterIp = {127, 0, 0, 1};
    public static int psamMasterPort = 8000;
    /** The IC card on the reader (its ATR) and the M1 card (its id), null when none is placed. */
    public static volatile byte[] icCardAtr, m1CardId;
    /** The printer: its status byte (0 ready), density, and what it has printed. */
    public static volatile int printerStatus, printerDensity;
    public static final StringBuilder PRINTED = new StringBuilder();
    /** The firmware update: file name, length, checksum and the bytes received; state 1 once applied. */
    public static String updateName = "";
    public static int updateType, updateTotal, updateSum, updateState;
    public static final ByteArrayOutputStream UPDATE = new ByteArrayOutputStream();
    /** The SIM file selected last (slot 0). */
    private static int simFile = 0x3F00;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Serves one link on its own thread: from when open first says it is connected until it no longer is. */
    public static void serve(InputStream fromPhone, OutputStream toPhone, BooleanSupplier open) {
        Thread t = new Thread(() -> new SydReaderDevice().run(fromPhone, toPhone, open), "SydReaderDevice");
        t.setDaemon(true);
        t.start();
    }

    /** Takes bytes that came in as writes rather than a stream (BLE); the replies to the whole frames among them. */
    public List<byte[]> take(byte[] in) {
        pending.write(in, 0, in.length);
        List<byte[]> replies = new ArrayList<>();
        for (byte[] reply; (reply = nextReply()) != null; ) replies.add(reply);
        return replies;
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
                byte[] r = other(code, data);
                return r == null ? reply(cmd, sub, (byte) 0xFF) : frame(cmd, sub, r);
        }
    }

    /** The body answering the reader's other commands, or null for a command it doesn't know. */
    private static synchronized byte[] other(int code, byte[] d) {
        switch (code) {
            case 0x0001: // handshake
                return new byte[]{OK};
            case 0x0002: // [type]
                String text = d[0] == 'F' ? info + "\0" : "DABHP".indexOf(d[0]) >= 0 ? version : null;
                return text == null ? new byte[]{FAIL} : withLength(text.getBytes(GB2312));
            case 0x0203: // money LED [on]
                return new byte[]{OK};
            case 0x0302: // power up [slot, mode]: the ATR
                byte[] atr = d[0] == 0 && Bench.sim != null ? new byte[]{0x3B, 0x02, 0x14, 0x50} : d[0] == 1 ? psamAtr : null;
                if (atr != null && d[0] == 0) simFile = 0x3F00;
                return atr == null ? new byte[]{FAIL} : concat(new byte[]{OK}, atr);
            case 0x0303: // power down [slot]
                return new byte[]{d[0] == 1 || d[0] == 0 && Bench.sim != null ? OK : FAIL};
            case 0x0304:
            case 0x0316: // APDU [slot, length (2), apdu]
                byte[] apdu = Arrays.copyOfRange(d, 3, 3 + u16(d, 1));
                byte[] resp = d[0] == 0 && Bench.sim != null ? simApdu(apdu) : d[0] == 1 ? cardApdu(apdu) : null;
                return resp == null ? new byte[]{FAIL} : withLength(resp);
            case 0x0305: // PSAM information [slot, 10 00, oid, app oid]
                return d[0] != 1 ? new byte[]{FAIL} : withLength(concat(new byte[]{1}, fixed(psamFsk, 21), fixed("", 21),
                        fixed(psamApn, 31), fixed("", 31), fixed("", 31), fixed(psamSmsc, 21), fixed("", 21), psamMasterIp,
                        le(psamMasterPort), le(psamMasterPort + 1), new byte[4], le(0), le(0), psamMasterIp,
                        le(psamMasterPort + 2), le(psamMasterPort + 3), new byte[4], le(0), le(0), fixed(psamBinding, 21)));
            case 0x0306: // DES [mode, size (2), key 8, pad, length (2), data]
                return withLength(des(d[0], Arrays.copyOfRange(d, 3, 11), d[11], Arrays.copyOfRange(d, 14, 14 + u16(d, 12))));
            case 0x0307: // PSAM id [slot, 08 00, oid tag]
                return d[0] != 1 ? new byte[]{FAIL} : withLength(concat(fixed(psamTag, 17), fixed(psamCompany, 8)));
            case 0x0308: // password change [slot, length (2), random 8, old length, old, new length, new]
            case 0x0309: // password check [slot, length (2), random 8, length, password]
                String given = new String(d, 12, d[11], StandardCharsets.US_ASCII);
                if (d[0] != 1 || psamTries == 0 || !given.equals(psamPassword)) {
                    if (d[0] == 1 && psamTries > 0) psamTries--;
                    return concat(new byte[]{FAIL}, le(1), new byte[]{(byte) psamTries});
                }
                psamTries = 3;
                if (code == 0x0308) {
                    psamPassword = new String(d, 13 + d[11], d[12 + d[11]], StandardCharsets.US_ASCII);
                    return new byte[]{OK};
                }
                return withLength(concat(fixed(psamTag.substring(1), 16), fixed("1 Bench Road", 256),
                        fixed("Bench agent", 31), fixed("Bench service", 51), fixed(psamFsk, 21),
                        fixed(Bench.sim == null ? "" : Bench.sim.optString("msisdn"), 21), fixed("", 256)));
            case 0x0601: // printer status
                return new byte[]{(byte) printerStatus};
            case 0x0605: // density [value]
                printerDensity = d[0];
                return new byte[]{OK};
            case 0x0608: // bitmap [width (2), height (2), location, top, bottom, dots]
                print("bitmap " + u16(d, 0) + "x" + u16(d, 2) + ", " + (d.length - 7) + " bytes");
                return new byte[]{(byte) printerStatus};
            case 0x0609: // temperature: 0 is cool
                return new byte[]{OK, 0};
            case 0x060B: // print script: AA 07 00 03 00 width 00 00 00 BB | CC length (2) text 00 DD
                for (int p = 0; p < d.length; ) {
                    if (d[p] == (byte) 0xAA) {
                        p += 10;
                    } else if (d[p] == (byte) 0xCC) {
                        int n = u16(d, p + 1);
                        print(new String(d, p + 3, Math.max(n - 1, 0), GB2312));
                        p += 3 + n + 1;
                    } else {
                        return new byte[]{FAIL};
                    }
                }
                return new byte[]{(byte) printerStatus};
            case 0x0D05: // IC card power up: the ATR
                return icCardAtr == null ? new byte[]{NO_CARD} : concat(new byte[]{OK}, icCardAtr);
            case 0x0D06: // IC card APDU [length (2), apdu]
                return icCardAtr == null ? new byte[]{NO_CARD}
                        : withLength(cardApdu(Arrays.copyOfRange(d, 2, 2 + u16(d, 0))));
            case 0x0D07: // IC card power off
                return new byte[]{icCardAtr == null ? NO_CARD : OK};
            case 0x0D09: // M1 card: type (2), id length, id
                return m1CardId == null ? new byte[]{FAIL}
                        : concat(new byte[]{OK}, le(4), new byte[]{(byte) m1CardId.length}, m1CardId);
            case 0xB001: // update file [count (2), type, name length (2), name, total (4), sum (2), block size (2), 0, 0]
                int nameLen = u16(d, 3);
                updateType = d[2];
                updateName = new String(d, 5, nameLen, StandardCharsets.US_ASCII);
                updateTotal = u16(d, 5 + nameLen) | u16(d, 7 + nameLen) << 16;
                updateSum = u16(d, 9 + nameLen);
                updateState = 0;
                UPDATE.reset();
                return new byte[]{OK};
            case 0xB002: // block [count (2), type, start (2), blocks (2), size (2), data]
                if (updateName.isEmpty() || UPDATE.size() + u16(d, 7) > updateTotal) return new byte[]{FAIL};
                UPDATE.write(d, 9, u16(d, 7));
                return new byte[]{OK};
            case 0xB003: // update [type]: applies the file once it is whole
                if (updateName.isEmpty() || UPDATE.size() != updateTotal) return new byte[]{FAIL};
                updateState = 1;
                return new byte[]{OK};
            case 0xB005: // update info [server type]: type, state, name flag, file (2 + name), check (1 + sum)
                byte[] name = updateName.getBytes(StandardCharsets.US_ASCII);
                return withLength(concat(new byte[]{(byte) updateType, (byte) updateState, (byte) (name.length > 0 ? 1 : 0)},
                        le(name.length), name, new byte[]{2}, le(updateSum)));
            default:
                return null;
        }
    }

    /** The SIM's answer to an APDU: SELECT, GET RESPONSE, READ BINARY and READ RECORD over its files. */
    private static byte[] simApdu(byte[] a) {
        JSONObject sim = Bench.sim;
        int ins = a[1] & 0xFF, le = a.length > 4 ? a[4] & 0xFF : 0;
        if (ins == 0xA4) {
            int id = u16be(a, 5);
            byte[] file = simFile(sim, id);
            if (file == null && (id >> 8) != 0x3F && (id >> 8) != 0x7F) return new byte[]{(byte) 0x94, 0x04};
            simFile = id;
            return new byte[]{(byte) 0x9F, 0x16};
        }
        if (ins == 0xC0) {
            byte[] r = new byte[le + 2];
            r[2] = (byte) (simFile >> 8);
            r[3] = (byte) simFile;
            r[le] = (byte) 0x90;
            return r;
        }
        byte[] file = simFile(sim, simFile);
        if (file == null || (ins != 0xB0 && ins != 0xB2)) return new byte[]{(byte) 0x94, 0x00};
        if (ins == 0xB2 && a[2] != 1) return new byte[]{(byte) 0x94, 0x02};
        int from = ins == 0xB0 ? u16be(a, 2) : 0;
        return concat(Arrays.copyOfRange(file, from, from + le), new byte[]{(byte) 0x90, 0x00});
    }

    /** The SIM's EF_IMSI (6F07), record 1 of EF_SMSP (6F42, 40 bytes) and of EF_MSISDN (6F40, 28 bytes). */
    private static byte[] simFile(JSONObject sim, int id) {
        switch (id) {
            case 0x6F07:
                String imsi = sim.optString("imsi");
                if (imsi.isEmpty()) return ff(9);
                return concat(new byte[]{(byte) ((imsi.length() + 2) / 2)}, bcd("9" + imsi, 8));
            case 0x6F42:
                byte[] smsp = ff(40);
                smsp[12] = (byte) 0xFD; // only the service centre address is there
                System.arraycopy(address(sim.optString("smsNo")), 0, smsp, 25, 12);
                return smsp;
            case 0x6F40:
                byte[] msisdn = ff(28);
                System.arraycopy(address(sim.optString("msisdn")), 0, msisdn, 14, 12);
                return msisdn;
            default:
                return null;
        }
    }

    /** A SIM number field: length, type of number (91 international), then up to 10 BCD bytes; FF when empty. */
    private static byte[] address(String number) {
        String digits = number.replace("+", "");
        if (digits.isEmpty()) return ff(12);
        return concat(new byte[]{(byte) ((digits.length() + 1) / 2 + 1), (byte) (digits.startsWith("86") ? 0x91 : 0x81)},
                bcd(digits, 10));
    }

    /** Digits two to a byte, the first in the low nibble, padded with F to size bytes. */
    private static byte[] bcd(String digits, int size) {
        byte[] b = ff(size);
        for (int i = 0; i < digits.length() && i / 2 < size; i++) {
            int v = digits.charAt(i) - '0';
            b[i / 2] = (byte) (i % 2 == 0 ? (b[i / 2] & 0xF0) | v : (b[i / 2] & 0x0F) | v << 4);
        }
        return b;
    }

    /** A PSAM's or IC card's answer: 8 random bytes to GET CHALLENGE (00 84), and 90 00. */
    private static byte[] cardApdu(byte[] a) {
        byte[] data = new byte[a.length > 4 && a[1] == (byte) 0x84 ? a[4] & 0xFF : 0];
        new SecureRandom().nextBytes(data);
        return concat(data, new byte[]{(byte) 0x90, 0x00});
    }

    /** DES (ECB) of data padded with pad to whole blocks: mode 0 encrypts, any other decrypts. */
    private static byte[] des(byte mode, byte[] key, byte pad, byte[] data) {
        try {
            byte[] in = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
            Arrays.fill(in, data.length, in.length, pad);
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            return c.doFinal(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(String line) {
        PRINTED.append(line).append('\n');
        System.out.println("[printer] " + line);
    }

    /** OK, the length (2, LE) and the data. */
    private static byte[] withLength(byte[] data) {
        return concat(new byte[]{OK}, le(data.length), data);
    }

    private static byte[] fixed(String s, int size) {
        return Arrays.copyOf(s.getBytes(GB2312), size);
    }

    private static byte[] ff(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static int u16be(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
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
