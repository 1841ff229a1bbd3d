/*
 * Exercises the SDK's card, SIM, PSAM, version, printer and firmware-update calls over Link, a
 * subclass that replaces the transport. Link's send unwraps each request with FrameParser and
 * records its command pair and its data as hex. Its recv answers with the next queued body, framed
 * by FrameEncoder and handed on from its 0x04 head. Each test queues bodies in the order the SDK
 * reads them. It then checks the parsed results, the recorded requests, and the error return when
 * a reply reports failure.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvobex.Protocol.Psam_information_cls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's other purposes: the request each sends, the reply each parses and its error return. */
@RunWith(RobolectricTestRunner.class)
public class SydPurposesTest {

    /** The SDK on a link that records each request (cmd, sub, data) and answers the bodies given, in turn. */
    static class Link extends SYDReaderHelper {
        /**
         * Each entry is the two bytes at offset 12, which is 8 bytes before the head plus 4 and
         * holds the command pair, then a space and the unwrapped data.
         */
        final List<String> sent = new ArrayList<>();
        /**
         * One body is taken per recv, in the order given to the constructor.
         */
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();

        Link(byte[]... bodies) {
            super(null, RuntimeEnvironment.getApplication());
            replies.addAll(Arrays.asList(bodies));
        }

        @Override
        public boolean send(byte[] rs, int off, int len) {
            byte[] data = new byte[len];
            int[] n = new int[1];
            assertEquals(0, FrameParser.parse(rs, len, data, n));
            sent.add(Commen.hax2str(rs, 12, 2) + " " + Commen.hax2str(data, 0, n[0]));
            return true;
        }

        @Override
        public int recv(byte[] buf, int timeout) {
            byte[] body = replies.poll();
            // An empty queue answers 0 bytes, as a receive that got nothing.
            if (body == null) return 0;
            byte[] frame = new byte[body.length + 17];
            // Every body is framed with command and sub-command 0, whatever request it answers.
            int n = com.pelvobex.Protocol.FrameEncoder.encode((byte) 0, (byte) 0, body, body.length, frame);
            System.arraycopy(frame, 8, buf, 0, n - 8); // from the 0x04 head, as the receivers hand it on
            return n - 8;
        }
    }

    static byte[] hex(String h) {
        // The spaces are only for reading: "00 3B0102" becomes the four bytes 00 3B 01 02.
        return Commen.hexstr2byte(h.replace(" ", ""));
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    @Test
    public void icCardGivesBackItsAnswersAndTheirLength() {
        // The bodies answer, in turn, a power-up, one APDU and two power-offs; the last starts
        // with 80 and fails.
        Link sdk = new Link(hex("00 3B0102"), hex("00 0200 9000"), hex("00"), hex("80"));
        byte[] resp = new byte[64];
        int[] len = new int[1];
        // Power-up returns 0 and the whole body, status byte included; a successful APDU, by
        // contrast, returns 1.
        assertEquals(0, sdk.Mini_iccard_pwrup_mid(resp, len));
        assertEquals("003B0102", Commen.hax2str(resp, 0, len[0]));
        assertEquals(1, sdk.Mini_iccard_apdu_mid(hex("0084000008"), 5, resp, len));
        assertEquals("000200" + "9000", Commen.hax2str(resp, 0, len[0]));
        // The APDU request carries its length 05 and a zero byte ahead of the five APDU bytes;
        // power-up sends no data.
        assertEquals(Arrays.asList("0D05 ", "0D06 05000084000008"), sdk.sent);
        assertEquals(0, sdk.Mini_iccard_pwroff_mid(resp, len));
        assertEquals("00", Commen.hax2str(resp, 0, len[0]));
        assertEquals(-1, sdk.Mini_iccard_pwroff_mid(resp, len)); // no card
    }

    @Test
    public void m1CardIdAndIdCardDn() {
        // The first M1 read succeeds, the body 01 makes the next one fail, and the DN follows as
        // eight bytes after the length 0800.
        Link sdk = new Link(hex("00 0400 04 A1B2C3D4"), hex("01"), hex("00 0800 0102030405060708"), hex("01"));
        byte[] type = new byte[2], id = new byte[8];
        assertEquals(1, sdk.Mini_get_M1CardID_mid(type, id));
        assertEquals("0400", Commen.hax2str(type, 0, 2));
        assertEquals("A1B2C3D4", Commen.hax2str(id, 0, 4));
        assertEquals(-1, sdk.Mini_get_M1CardID_mid(type, id));
        assertEquals("0102030405060708", sdk.Mini_get_idcarddn_mid());
        assertNull(sdk.Mini_get_idcarddn_mid());
        assertEquals(Arrays.asList("0D09 ", "0D09 ", "0D02 ", "0D02 "), sdk.sent);
    }

    /** Power up slot 0, the APDUs of the list through 03 04 [slot 0, length, apdu], power down. */
    static byte[][] simSession(int apdus, byte[] last) {
        // The list holds apdus plus 2 bodies. For apdus 4, r[0] is the power-up, r[1] to r[3] are
        // 9F16 answers, r[4] is the answer that carries data and r[5] is the power-down.
        byte[][] r = new byte[apdus + 2][];
        r[0] = hex("00 3B00");
        for (int i = 1; i < apdus; i++) r[i] = hex("00 0200 9F16");
        // The body is status 00, then the data length plus the two-byte 9000, then a zero, the
        // data and 9000; for the nine-byte imsi the length byte is 11.
        r[apdus] = cat(hex("00"), new byte[]{(byte) (last.length + 2), 0}, last, hex("9000"));
        r[apdus + 1] = hex("00");
        return r;
    }

    @Test
    public void simInformationIsReadFromItsFiles() {
        byte[] imsi = hex("08 49 06 00 21 43 65 87 09");
        byte[][] first = simSession(4, imsi), second = simSession(5, imsi);
        // Eleven bodies: the first session's power-up and four APDU answers, then the second
        // session's five APDU answers and power-down.
        Link sdk = new Link(cat2(Arrays.copyOf(first, 5), Arrays.copyOfRange(second, 1, 7)));
        assertEquals("460001234567890", sdk.Mini_get_ismi_mid());
        assertEquals("0302 0002", sdk.sent.get(0));
        assertEquals("0304 000700A0A40000023F00", sdk.sent.get(1));
        assertEquals("0304 000500A0B0000009", sdk.sent.get(4));
        assertEquals("0303 00", sdk.sent.get(sdk.sent.size() - 1));

        byte[] smsp = new byte[40];
        Arrays.fill(smsp, (byte) 0xFF);
        // The record is padded with FF and the number's nine bytes are placed at offset 25; the
        // MSISDN below goes at offset 14.
        System.arraycopy(hex("08 91 68 31 08 10 00 05 F0"), 0, smsp, 25, 9);
        assertEquals("13800100500", new Link(simSession(4, smsp)).Mini_get_msgnum_mid());
        byte[] msisdn = new byte[28];
        System.arraycopy(hex("07 91 68 31 19 32 54 76 F8"), 0, msisdn, 14, 9);
        assertEquals("13912345678", new Link(simSession(4, msisdn)).Mini_get_phonenum_mid());

        assertEquals("", new Link(hex("01"), hex("01")).Mini_get_ismi_mid()); // no SIM
    }

    @Test
    public void simWriteFailsWhenTheReaderRefusesIt() {
        // Two 00 bodies make the write succeed; a single 43 body makes it fail.
        assertTrue(new Link(hex("00"), hex("00")).writeSimCard("460001234567890", "+8613800138000"));
        assertFalse(new Link(hex("43")).writeSimCard("460001234567890", "+8613800138000"));
    }

    static byte[][] cat2(byte[][] a, byte[][] b) {
        byte[][] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void psamIdAndInformation() {
        // info is 231 bytes long, the E7 in the reply's 00 E700 prefix.
        byte[] info = new byte[231];
        info[0] = 1;
        System.arraycopy("10086".getBytes(), 0, info, 1, 5);
        // 0x40 then 0x1F, little-endian, is 0x1F40, the 8000 asserted below; offset 182 of info is
        // 185 of the reply, after its 3-byte prefix.
        info[182] = 0x40; // master send port at 185 of the reply, little-endian
        info[183] = 0x1F;
        System.arraycopy("B0001".getBytes(), 0, info, 210, 5);
        // The first body is status 00, a length of 0x19 (25), then the 17-byte tag and the 8-byte
        // company.
        Link sdk = new Link(cat(hex("00 1900"), "PSAM0000000000001BENCH001".getBytes()), hex("01"),
                hex("00 3B05"), hex("00"), cat(hex("00 E700"), info));
        byte[] tag = new byte[17], company = new byte[8];
        assertEquals(1, sdk.Mini_psam_id_get_mid((byte) 1, hex("0102030405060708"), tag, company));
        assertEquals("PSAM0000000000001", new String(tag));
        assertEquals("BENCH001", new String(company));
        assertEquals(-1, sdk.Mini_psam_id_get_mid((byte) 2, new byte[8], tag, company));
        Psam_information_cls appInfo = new Psam_information_cls();
        // The static PSAM cache is cleared so that the requests recorded in sent include the
        // power-up and the read below.
        PsamCache.psamAtr = null;
        PsamCache.infoCached = false;
        assertEquals(1, sdk.Mini_psam_information_get_mid(appInfo, (byte) 1, hex("AA"), hex("BB")));
        assertEquals(1, appInfo.type);
        assertEquals("10086", new String(appInfo.FSK_tel, 0, 5));
        assertEquals(8000, appInfo.master_sendport);
        assertEquals("B0001", new String(appInfo.binding_no, 0, 5));
        assertEquals(Arrays.asList("0307 0108000102030405060708", "0307 0208000000000000000000", "0302 0102", "0303 01",
                "0305 011000AABB"), sdk.sent);
    }

    @Test
    public void deviceVersionAndInformation() {
        // The version body has length 0400 (4) for V1.2; the info body has length 0500 (5) for
        // INFO and a trailing zero.
        Link sdk = new Link(cat(hex("00 0400"), "V1.2".getBytes()), cat(hex("00 0500"), "INFO".getBytes(), hex("00")),
                hex("01"));
        assertEquals("V1.2", sdk.get_DeviceVersion((byte) 'D'));
        assertNull(sdk.get_DeviceVersion((byte) 'Z')); // not sent
        assertEquals("INFO", sdk.get_deviceinfo().toString());
        assertNull(sdk.get_DeviceVersion((byte) 'A'));
        // get_deviceinfo goes out as the version request 0002 with F (0x46); the request for Z is
        // never sent.
        assertEquals(Arrays.asList("0002 44", "0002 46", "0002 41"), sdk.sent);
    }

    @Test
    public void printerSendsItsBufferAsOnePrintScript() {
        Link sdk = new Link(hex("00"), hex("02"));
        // Neither call sends anything; start sends both as one script in a single request.
        sdk.Mini_printer_parameter_set(new byte[]{0, 0, 0, 48});
        sdk.Mini_printer_font_print((byte) 1, "AB".getBytes());
        assertEquals(1, sdk.Mini_printer_start());
        assertEquals("060B AA0700030030000000BB" + "CC0300414200DD", sdk.sent.get(0));
        assertEquals(2, sdk.Mini_printer_status_get());
    }

    @Test
    public void firmwareUpdateRequestsAndInfo() {
        byte[] fw = new byte[128];
        Arrays.fill(fw, (byte) 'f');
        Link sdk = new Link(hex("00"), hex("01"), cat(hex("00 8800 01 01 01 8000"), fw, hex("02 2B1A")), hex("01"));
        assertEquals(1, sdk.Mini_send_update_fileInfo_mid((byte) 1, "abc".getBytes(), 0x10203, (short) 0x1A2B, 256));
        // The data starts with its length 1000 (16), then 01, the name length 0300 and abc,
        // 0x10203 as 03020100, 0x1A2B as 2B1A, 256 as 0001, and two zero bytes.
        assertEquals("B001 1000" + "01" + "0300616263" + "03020100" + "2B1A" + "0001" + "0000", sdk.sent.get(0));
        assertEquals(-1, sdk.Mini_send_update_blockdata_mid((byte) 1, (short) 0, (short) 1, hex("5A5A"), 2));
        // The 0900 is 9: the 01 argument plus four two-byte fields, 0000, 0100, 0200 and 5A5A.
        assertEquals("B002 0900" + "01" + "0000" + "0100" + "0200" + "5A5A", sdk.sent.get(1));
        byte[] state = new byte[1], name = new byte[1], file = new byte[128], check = new byte[4], checkLen = new byte[1];
        short[] fileLen = new short[1];
        // The info body's 8800 is 136: three 01 bytes, the length 8000 (128), the 128 file bytes,
        // 02 and the two-byte check 2B1A.
        assertEquals(1, sdk.Mini_get_update_info_mid((byte) 1, state, name, file, fileLen, check, checkLen));
        assertEquals(new String(fw), new String(file, 0, fileLen[0]));
        assertEquals("2B1A", Commen.hax2str(check, 0, checkLen[0]));
        assertEquals(-1, sdk.Mini_get_update_info_mid((byte) 1, state, name, file, fileLen, check, checkLen));
    }
}
