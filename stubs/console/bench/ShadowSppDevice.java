// Stand-in for the Bluetooth link to a SYD reader (the radio can't be had here): a Robolectric shadow of
// BluetoothDevice whose RFCOMM socket is new for every connection (Robolectric's own hands out one shared socket)
// and is joined to the reader stand-in (bench.SydReaderDevice) when a SYD reader with that address is in range
// (bench.Bench); to a device out of range the connection fails as Android's does.
package bench;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSppDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        String name = Bench.READERS.get(device.getAddress());
        if (name == null) {
            link.setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close(); // the shadow throws that exception from connect() once closed
        } else if (name.startsWith("SYD")) {
            SydReaderDevice.serve(link.getOutputStreamSink(), link.getInputStreamFeeder(), socket::isConnected);
        }
        return socket;
    }
}
