// Stand-in for the USB link to a SYD reader (no USB device can be had here): attachReader puts a reader with one
// interface of two bulk endpoints in UsbManager's device list (Robolectric's ShadowUsbManager), and this shadow
// of UsbDeviceConnection carries bulk OUT transfers to the reader stand-in (bench.SydReaderDevice) and bulk IN
// transfers back from it, waiting at most the transfer's timeout. (Robolectric's own connection writes every
// transfer, IN ones too, to one outgoing stream.) Register it with @Config(shadows = ShadowUsbLink.class).
package bench;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection {
    private static PipedOutputStream toReader;
    private static PipedInputStream fromReader;

    /** Attaches a SYD reader on USB (permission granted) joined to a new reader stand-in; the device. */
    public static UsbDevice attachReader(UsbManager usb) throws IOException {
        UsbInterface itf = new UsbInterface(0, 0, "SYD reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        itf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "SYD", 0, 50);
        config.setInterfaces(new UsbInterface[]{itf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "SYD", "SYD reader",
                "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        PipedInputStream phoneOut = new PipedInputStream(1 << 16);
        toReader = new PipedOutputStream(phoneOut);
        fromReader = new PipedInputStream(1 << 16);
        SydReaderDevice.serve(phoneOut, new PipedOutputStream(fromReader), () -> true);
        return device;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toReader.write(buffer, offset, length);
                toReader.flush();
                return length;
            }
            for (long end = System.currentTimeMillis() + timeout; fromReader.available() == 0; Thread.sleep(2)) {
                if (System.currentTimeMillis() > end) return 0;
            }
            return fromReader.read(buffer, offset, Math.min(length, fromReader.available()));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
