// Example of the SYD reader SDK's other purposes (run by stubs/sdk-example): under Robolectric, as the console is
// run, it reaches the reader stand-in (bench.SydReaderDevice) over Bluetooth SPP (through bench.ShadowSppDevice),
// then over USB (bench.ShadowUsbLink), over a UART device file (a pty whose other side is the stand-in) and over
// BLE (bench.SydBleLink, the GATT peer), and calls one entry of each purpose, printing what each returns; first with nothing on the reader, then with an
// IC card, an M1 card, an ID card and a SIM placed.
package bench;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.pelvobex.Protocol.Psam_information_cls;
import com.pelvobex.SYDReader.Commen;
import com.pelvobex.SYDReader.SYDReaderHelper;
import com.pelvobex.SYDReader.UartCominicat;
import com.pelvobex.SYDReader.UsbHost;
import com.pelvobex.SYDReader.hodble.BLEDeviceCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class SydSdkExample {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(SydSdkExample.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SYDReaderHelper sdk = new SYDReaderHelper(new Handler(Looper.getMainLooper()), context);

        System.out.println("== Bluetooth SPP");
        Bench.READERS.put("00:11:22:33:44:55", "SYD-0001");
        System.out.println("registerBlueCard: " + sdk.registerBlueCard("00:11:22:33:44:55"));
        purposes(sdk);
        sdk.closeblue();

        System.out.println("== USB");
        UsbManager usb = (UsbManager) context.getSystemService(android.content.Context.USB_SERVICE);
        sdk.setmUsbHost(new UsbHost(context, ShadowUsbLink.attachReader(usb)));
        sdk.setmGetIdInfoMethod(2);
        for (int i = 0; i < 100 && !sdk.send(new byte[0], 0, 0); i++) {
            Thread.sleep(50); // UsbHost opens the device on its reader thread
        }
        purposes(sdk);
        sdk.close();

        System.out.println("== UART");
        String tty = SydUartLink.open();
        UartCominicat uart = new UartCominicat(tty);
        System.out.println("openDevice " + tty + ": " + uart.openDevice());
        sdk.setUartCominicat(uart);
        sdk.setmGetIdInfoMethod(3);
        purposes(sdk);
        uart.closeDevice();

        System.out.println("== BLE");
        Activity activity = Robolectric.setupActivity(Activity.class); // BleDevice connects on its UI thread
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        int[] state = new int[1];
        SYDReaderHelper ble = new SYDReaderHelper(new Handler(Looper.getMainLooper()), activity, 4, new BLEDeviceCallback() {
            @Override
            public void onDeviceStateChange(int deviceState) {
                System.out.println("BLE state " + deviceState);
                state[0] = deviceState;
            }

            @Override
            public void onDiscoverDevice(String kind, String name, String address, int distance) {
                System.out.println("BLE found " + kind + " " + name + " " + address + ", distance " + distance);
            }
        });
        System.out.println("connect: " + ble.getBleDevice().connect("00:11:22:33:44:55"));
        SydBleLink.advertise("00:11:22:33:44:55");
        for (int i = 0; i < 50 && state[0] != BLEDeviceCallback.STATE_CONNECT_SUCCESS; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // discovery, then notifications on
        }
        purposes(ble);
        ble.getBleDevice().disconnect2();
    }

    /** One entry of each purpose; the card and SIM calls once with nothing on the reader, once with them placed. */
    private static void purposes(SYDReaderHelper sdk) throws Exception {
        Bench.card = null;
        Bench.sim = null;
        SydReaderDevice.icCardAtr = null;
        SydReaderDevice.m1CardId = null;
        show("handshake", sdk.Mini_handshake_mid());
        show("version D", sdk.get_DeviceVersion((byte) 'D'));
        show("device info", sdk.get_deviceinfo());

        byte[] atr = new byte[64];
        int[] atrLen = new int[1];
        show("PSAM slots", sdk.Mini_psam_slotidx_get_mid());
        show("PSAM power up slot 1", sdk.Mini_psam_pwrup_mid((byte) 1, (byte) 2, atr, atrLen), atr, atrLen[0]);
        byte[] tag = new byte[17], company = new byte[8];
        show("PSAM id", sdk.Mini_psam_id_get_mid((byte) 1, new byte[8], tag, company), text(tag) + " / " + text(company));
        byte[] resp = new byte[64];
        char[] respLen = new char[1];
        show("PSAM APDU 0084000008", sdk.Mini_psam_apdu_mid(Commen.hexstr2byte("0084000008"), (char) 5, (byte) 1,
                resp, respLen), resp, respLen[0]);
        Psam_information_cls info = new Psam_information_cls();
        show("PSAM information", sdk.Mini_psam_information_get_mid(info, (byte) 1, new byte[8], new byte[8]),
                "FSK " + text(info.FSK_tel) + ", APN " + text(info.apn) + ", SMSC " + text(info.SMSC)
                        + ", binding " + text(info.binding_no));
        show("PSAM power down", sdk.Mini_psam_pwrdown_mid((byte) 1));

        sdk.Mini_printer_parameter_set(new byte[]{0, 0, 0, 48});
        sdk.Mini_printer_font_print((byte) 1, "SYD receipt: 1 x SIM".getBytes("GB2312"));
        sdk.Mini_printer_font_print((byte) 0, null);
        sdk.Mini_printer_bmp_print((short) 16, (short) 2, new byte[4], (byte) 0, (byte) 0, (byte) 0);
        show("printer start", sdk.Mini_printer_start());
        show("printer status", sdk.Mini_printer_status_get());

        byte[] icResp = new byte[256];
        int[] icLen = new int[1];
        show("IC card power up (no card)", sdk.Mini_iccard_pwrup_mid(icResp, icLen));
        show("M1 card id (no card)", sdk.Mini_get_M1CardID_mid(new byte[2], new byte[16]));
        show("ID card DN (no card)", sdk.Mini_get_idcarddn_mid());
        show("SIM IMSI (no SIM)", "\"" + sdk.Mini_get_ismi_mid() + "\"");

        SydReaderDevice.icCardAtr = Commen.hexstr2byte("3B6800008073C84013009000");
        SydReaderDevice.m1CardId = Commen.hexstr2byte("A1B2C3D4");
        Bench.card = new JSONObject().put("idNum", "110101199001011234");
        Bench.sim = new JSONObject().put("iccid", "89860012345678901234").put("imsi", "460001234567890")
                .put("smsNo", "+8613800100500").put("msisdn", "+8613912345678");
        show("IC card power up", sdk.Mini_iccard_pwrup_mid(icResp, icLen), icResp, icLen[0]);
        show("IC card APDU 00A40000023F00", sdk.Mini_iccard_apdu_mid(Commen.hexstr2byte("00A40000023F00"), 7,
                icResp, icLen), icResp, icLen[0]);
        show("IC card power off", sdk.Mini_iccard_pwroff_mid(icResp, icLen));
        byte[] m1 = new byte[16];
        show("M1 card id", sdk.Mini_get_M1CardID_mid(new byte[2], m1), m1, 4);
        show("ID card DN", sdk.Mini_get_idcarddn_mid());
        show("SIM IMSI", sdk.Mini_get_ismi_mid());
        show("SIM SMS centre", sdk.Mini_get_msgnum_mid());
        show("SIM phone number", sdk.Mini_get_phonenum_mid());

        byte[] firmware = new byte[300];
        Arrays.fill(firmware, (byte) 0x5A);
        show("update file info", sdk.Mini_send_update_fileInfo_mid((byte) 1, "fw-1.0.4.bin".getBytes(StandardCharsets.US_ASCII),
                firmware.length, (short) 0x1A2B, firmware.length));
        show("update block", sdk.Mini_send_update_blockdata_mid((byte) 1, (short) 0, (short) 1, firmware, firmware.length));
        show("update command", sdk.Mini_send_update_cmd_mid((byte) 1));
        byte[] state = new byte[1], name = new byte[1], file = new byte[64], check = new byte[8], checkLen = new byte[1];
        short[] fileLen = new short[1];
        show("update info", sdk.Mini_get_update_info_mid((byte) 1, state, name, file, fileLen, check, checkLen),
                "state " + state[0] + ", file " + new String(file, 0, fileLen[0], StandardCharsets.US_ASCII)
                        + ", check " + Commen.hax2str(check, 0, checkLen[0]));
    }

    private static void show(String what, Object result) {
        System.out.println(what + " -> " + result);
    }

    private static void show(String what, int ret, Object detail) {
        show(what, ret + " " + detail);
    }

    private static void show(String what, int ret, byte[] data, int len) {
        show(what, ret, "[" + Commen.hax2str(data, 0, len) + "]");
    }

    private static String text(byte[] field) {
        int n = 0;
        while (n < field.length && field[n] != 0) n++;
        return new String(field, 0, n, StandardCharsets.US_ASCII);
    }
}
