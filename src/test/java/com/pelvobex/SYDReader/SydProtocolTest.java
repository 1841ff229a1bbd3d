/*
 * Checks the SYD reader's wire formats and transports against each other and against a simulated
 * reader from the bench package. On the protocol side, CrcUtil is checked against the BLE writer's
 * XModem CRC, and FrameEncoder against the frame BLECommand builds. A command frame is wrapped by
 * FrameBuilder and unwrapped by FrameParser, a decode-server message is escaped and decoded by
 * PduCodec, and the fingerprint block of a parsed ID card record is located. On the transport
 * side, version reads run over SPP and USB. BLE cases cover connects, joining of notifications,
 * busy refusals and failed service discovery, with the main looper idled so posted work can run.
 * The reader's address is listed in Bench.READERS and removed after each test.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.pelvobex.Protocol.FrameEncoder;
import com.pelvobex.SYDReader.hodble.BLECommand;
import com.pelvobex.SYDReader.hodble.BLECrc16;
import com.pelvobex.SYDReader.hodble.BLEDeviceCallback;
import com.pelvobex.SYDReader.hodble.BleDevice;
import com.pelvobex.codec.PduCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bench.Bench;
import bench.ShadowUsbLink;
import bench.SydBleLink;
import bench.SydReaderDevice;

/** The link frame, its CRC and the decode server's messages, which the SYD reads rest on. */
@RunWith(RobolectricTestRunner.class)
public class SydProtocolTest {

    @Test
    public void crcIsTheXmodemCrcOfTheExistingBleWriter() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // calc takes the bytes, an offset, a length and a start value. Started at 0 over the ASCII
        // digits 1 to 9, it must give 0x31C3, the usual XModem check value, and it must then agree
        // with BLECrc16 on a short frame.
        assertEquals(0x31C3, CrcUtil.calc(check, 0, check.length, 0));
        byte[] frame = {0x55, 0x11, 0x7E, (byte) 0x90, 0x00, 0x06};
        assertEquals(BLECrc16.CRC_XModem(frame), CrcUtil.calc(frame, 0, frame.length, 0));
    }

    @Test
    public void encodedFrameIsTheFrameTheBleWriterBuilds() {
        byte[] data = {0x01, 0x55, 0x04, 0x06};
        byte[] out = new byte[64];
        // encode writes the frame into out and returns its length n; the payload holds 0x04, the
        // head byte, and both builders must still agree on the frame.
        int n = FrameEncoder.encode((byte) 0x03, (byte) 0x0B, data, data.length, out);
        // the BLE writer takes the bytes after the 0x04 head: length, X, cmd, sub, data
        byte[] cmd = {9, 0, 0, 0x03, 0x0B, 0x01, 0x55, 0x04, 0x06};
        byte[] expected = new BLECommand(null).createAPDUCommand(cmd);
        byte[] actual = new byte[n];
        System.arraycopy(out, 0, actual, 0, n);
        assertArrayEquals(expected, actual);
    }

    @Test
    public void innerFrameRoundTripsThroughThePassThroughFrame() {
        CommandFrame cmd = new CommandFrame();
        cmd.init();
        cmd.setCommand((byte) 0x05);
        cmd.setSubCommand((byte) 0x01);
        cmd.setLength(0);
        cmd.setTotalLength(cmd.getLength());
        cmd.pack();
        byte[] link = new byte[4000];
        int len = FrameBuilder.buildFrame(cmd, link, 1, "FFFF");

        // what the receive threads hand on: the frame from its 0x04
        byte[] received = new byte[len - 8];
        System.arraycopy(link, 8, received, 0, received.length);
        // After the head, offset 4 holds the command and offset 5 the sub-command, as in the BLE
        // layout above; 0x0D 0x01 is the outer frame that carries the inner one.
        assertEquals(0x0D, received[4]);
        assertEquals(0x01, received[5]);
        byte[] inner = new byte[4096];
        int[] innerLen = new int[1];
        // parse returns 0 on success, fills inner and puts its length in innerLen: 8 for this
        // command without data, with its command and sub-command at offsets 1 and 2.
        assertEquals(0, FrameParser.parse(received, received.length, inner, innerLen));
        assertEquals(8, innerLen[0]);
        assertEquals(0x05, inner[1]);
        assertEquals(0x01, inner[2]);
        assertEquals(0, FrameParser.parse(link, len, inner, innerLen));

        // One flipped bit, or a dropped last byte, must make parse return an error.
        received[6] ^= 1;
        assertNotEquals(0, FrameParser.parse(received, received.length, inner, innerLen));
        assertNotEquals(0, FrameParser.parse(received, received.length - 1, inner, innerLen));
    }

    @Test
    public void serverMessageRoundTripsThroughEscaping() {
        // The message holds 0x7E and 0x7D, so encode must escape them; the loop checks that no
        // 0x7E is left between the first and the last byte.
        byte[] inner = {0x69, 0x01, 0x01, 3, 0, 0x7E, 0x7D, 0x00, 0x12, 0x34, 0x16};
        byte[] out = new byte[256];
        int n = PduCodec.encode(inner, inner.length, "1234567890123456", out, "FFFF", false);
        for (int i = 1; i < n - 1; i++) {
            assertTrue("flag inside message at " + i, out[i] != 0x7E);
        }
        byte[] message = new byte[n];
        System.arraycopy(out, 0, message, 0, n);

        PacketStream packet = PduCodec.decode(message);
        assertEquals("FFFF", packet.getId());
        assertEquals("02", packet.getSession());
        assertEquals("01", packet.getFlag());
        assertArrayEquals(inner, packet.getFields().get("0102"));
        // with no device id the key is all zeros, in the same place
        assertEquals(n, PduCodec.encode(inner, inner.length, "", out, "FFFF", false));
    }

    @Test
    public void fingerprintIsReadRightAfterThePhoto() {
        // the decode server's read result: 69 04 01, length, status, text/photo/fingerprint lengths, then the blocks
        byte[] result = new byte[12 + 256 + 1024 + 1024 + 3];
        // The lengths are little-endian: 00 01 is 256 text bytes and each 00 04 is 1024. The 07 09
        // length, 0x0907 or 2311, is those 2304 bytes plus the status byte and the six length
        // bytes.
        byte[] head = {0x69, 0x04, 0x01, 0x07, 0x09, 0x00, 0x00, 0x01, 0x00, 0x04, 0x00, 0x04};
        System.arraycopy(head, 0, result, 0, head.length);
        result[12 + 30] = '1'; // gender and ethnicity codes, UTF-16LE
        result[12 + 32] = '0';
        result[12 + 34] = '1';
        // Only the block right after the photo is filled, so the first and last fingerprint bytes
        // show which offset was read.
        Arrays.fill(result, 12 + 256 + 1024, 12 + 256 + 2048, (byte) 0x5A);
        IdCardRecord record = IdCardRecord.parseRecord(result);
        assertTrue(record.hasFingerprint);
        assertEquals(0x5A, record.fingerprint[0]);
        assertEquals(0x5A, record.fingerprint[1023]);
    }

    @Test
    @Config(shadows = ShadowUsbLink.class)
    public void replyWhoseLengthEndsIn04IsReceivedOverSppAndUsb() throws Exception {
        String version = SydReaderDevice.version;
        // Padding the version to 252 characters gives a reply length whose low byte equals the
        // 0x04 head byte, and both receivers must still find the frame.
        SydReaderDevice.version = String.format("%-252s", "SYD-BENCH V1.0.4"); // link frame length 0104
        try {
            Context context = RuntimeEnvironment.getApplication();
            SYDReaderHelper sdk = new SYDReaderHelper(null, context);
            // Listing the address in Bench.READERS puts the reader in range; readerOutOfRange
            // removes it after the test.
            Bench.READERS.put(READER, "SYD-0001");
            assertTrue(sdk.registerBlueCard(READER));
            assertEquals("SYD-BENCH V1.0.4", sdk.get_DeviceVersion((byte) 'D'));
            sdk.closeblue();

            sdk.setmUsbHost(new UsbHost(context, ShadowUsbLink.attachReader(context.getSystemService(UsbManager.class))));
            sdk.setmGetIdInfoMethod(2);
            // Tries at most 100 times, 50 ms apart, about five seconds in all, until an empty send
            // is accepted.
            for (int i = 0; i < 100 && !sdk.send(new byte[0], 0, 0); i++) Thread.sleep(50); // opened on its thread
            assertEquals("SYD-BENCH V1.0.4", sdk.get_DeviceVersion((byte) 'D'));
            sdk.close();
        } finally {
            // The static version is restored in finally, so later tests see the default even after
            // a failed assertion.
            SydReaderDevice.version = version;
        }
    }

    @Test
    public void bleReplyIsJoinedFromItsNotificationsAndCheckedByItsTail() {
        byte[] frame = new byte[64];
        // A 30-byte payload makes the frame longer than 20 bytes, so notified feeds it in several
        // notifications.
        int n = FrameEncoder.encode((byte) 0x00, (byte) 0x02, new byte[30], 30, frame);
        BLECommand reply = notified(frame, n);
        assertTrue(reply.getResult());
        // handed on from the 0x04 head, as the receive threads do
        assertArrayEquals(Arrays.copyOfRange(frame, 8, n), reply.getResultData());

        // Changing the last byte, the tail, must make the reply fail and leave it without data.
        frame[n - 1] = 0x07;
        reply = notified(frame, n);
        assertFalse(reply.getResult());
        assertNull(reply.getResultData());
    }

    @Test
    public void bleCommandTakesTheNextReplyAfterAOneNotificationReply() {
        // a command kept for the rest of the data (BleDevice.receiveData) gets the next reply
        byte[] first = new byte[20], next = new byte[20];
        int n = FrameEncoder.encode((byte) 0x0D, (byte) 0x01, new byte[]{0x00}, 1, first);
        FrameEncoder.encode((byte) 0x0D, (byte) 0x01, new byte[]{0x01}, 1, next);
        BLECommand reply = notified(first, n);
        assertTrue(reply.getResult());
        // The next frame has the same length n, because it also carries one data byte, so copyOf
        // takes all of it as a single notification.
        reply.parseCommand(Arrays.copyOf(next, n));
        assertArrayEquals(Arrays.copyOfRange(next, 8, n), reply.getResultData());
    }

    @Test
    public void bleCommandRefusedAsBusyLeavesTheOneBeforeItsReply() {
        SYDReaderHelper sdk = bleSdk(new ArrayList<>());
        sdk.getBleDevice().connect(READER);
        SydBleLink.advertise(READER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // discovery, then notifications on
        byte[] handshake = new byte[32], version = new byte[32], reply = new byte[64];
        // The handshake is accepted. The version request, sent before the handshake's reply
        // arrives, is refused as busy, so send returns false.
        assertTrue(sdk.send(handshake, 0, FrameEncoder.encode((byte) 0x00, (byte) 0x01, new byte[0], 0, handshake)));
        assertFalse(sdk.send(version, 0, FrameEncoder.encode((byte) 0x00, (byte) 0x02, new byte[]{'D'}, 1, version)));
        // Bytes 4 to 6 are the handshake's command pair and its OK status, so the reply received
        // belongs to the handshake and not to the refused request.
        assertEquals(10, sdk.recv(reply, 3000)); // the handshake's reply: 04, length, X, 00 01, OK, CRC, 06
        assertEquals("000100", Commen.hax2str(reply, 4, 3));
        sdk.getBleDevice().disconnect2();
    }

    @Test
    public void bleConnectTaskThatFindsALinkClosesItsOwnGatt() throws InterruptedException {
        BleDevice ble = bleSdk(new ArrayList<>()).getBleDevice();
        ble.connect(READER);
        Thread scan = new Thread(() -> SydBleLink.advertise(READER)); // off the UI thread: the connect is posted
        scan.start();
        scan.join();
        ble.connect(READER); // again: the reader is among the scan results, so it is connected at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)).getBluetoothGatts();
        // Each connect opened one GATT, two in all, and both must be closed, including the one
        // from the connect task that found a link.
        assertEquals(2, gatts.size());
        for (BluetoothGatt gatt : gatts) assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bleFailedServiceDiscoveryReportsAnErrorAndDropsTheLink() {
        List<Integer> states = new ArrayList<>();
        bleSdk(states).getBleDevice().connect(READER);
        SydBleLink.advertise(READER);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)).getBluetoothGatts();
        ShadowBluetoothGatt link = shadowOf(gatts.get(gatts.size() - 1));
        BluetoothGattCallback peer = link.getGattCallback();
        // The wrapper forwards only onServicesDiscovered, and always with GATT_FAILURE; every
        // other callback reaches this wrapper's empty defaults.
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                peer.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE); // the discovery fails
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The failure must reach the callback as STATE_CONNECT_ERROR, and the GATT must be closed.
        assertTrue(states.contains(BLEDeviceCallback.STATE_CONNECT_ERROR));
        assertTrue(link.isClosed());
    }

    static final String READER = "00:11:22:33:44:55";

    /** The SDK on BLE (method 4), to reach the reader stand-in through bench.SydBleLink; its states go to states. */
    static SYDReaderHelper bleSdk(List<Integer> states) {
        Activity activity = Robolectric.setupActivity(Activity.class); // BleDevice connects on its UI thread
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Bench.READERS.put(READER, "SYD-0001");
        // The handler is on the main looper, which the tests idle to run posted work; states
        // records every state change in order.
        return new SYDReaderHelper(new Handler(Looper.getMainLooper()), activity, 4, new BLEDeviceCallback() {
            @Override
            public void onDeviceStateChange(int state) {
                states.add(state);
            }

            @Override
            public void onDiscoverDevice(String kind, String name, String address, int distance) {
            }
        });
    }

    @After
    public void readerOutOfRange() {
        // READERS is static, so the address is removed after each test to keep the reader from
        // being in range during the next one.
        Bench.READERS.remove(READER);
    }

    /** A reply as a BLE reader sends it: notifications of at most 20 bytes. */
    private static BLECommand notified(byte[] frame, int n) {
        BLECommand cmd = new BLECommand(null);
        // Slices the first n bytes into 20-byte pieces, with a shorter last piece: a 45-byte frame
        // goes in as 20, 20 and 5.
        for (int at = 0; at < n; at += 20) cmd.parseCommand(Arrays.copyOfRange(frame, at, Math.min(n, at + 20)));
        return cmd;
    }
}
