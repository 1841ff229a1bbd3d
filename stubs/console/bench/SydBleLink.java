// Stand-in for a SYD reader on BLE (no radio can be had here). advertise answers the LE scans under way for a
// reader in range (bench.Bench). On each GATT connection to it (Robolectric's ShadowBluetoothGatt) it acts as the
// peer: it offers the reader's serial service with a write and a notify characteristic, and connects. It passes
// the written bytes (the SDK writes 20 at a time) to the reader stand-in (bench.SydReaderDevice). Each reply goes
// back as notifications of at most 20 bytes, once the phone has enabled them in the notify characteristic's CCCD.
package bench;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class SydBleLink {
    private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MTU_PAYLOAD = 20;

    /** The reader at this address, if in range, answers the LE scans under way (rssi -50). */
    public static void advertise(String address) {
        if (!Bench.inRange(address)) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice radio = Shadow.extract(reader);
        radio.setName(Bench.READERS.get(address));
        radio.setGattConnectionInterceptor(SydBleLink::connected);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(reader, -50, new byte[0]);
        }
    }

    private static void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt peer = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        peer.addDiscoverableService(service);
        peer.allowCharacteristicNotification(notify);
        peer.setGattCallback(new Peer(peer.getGattCallback(), notify));
        peer.notifyConnection(gatt.getDevice().getAddress());
    }

    /** Sits between the GATT and the phone's callback: what the phone writes reaches the reader here. */
    private static final class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic notify;
        private final SydReaderDevice reader = new SydReaderDevice();
        private volatile boolean notifying;

        Peer(BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
            this.phone = phone;
            this.notify = notify;
        }

        /** Android reports it later, on another thread, and not at all once the GATT is closed (Robolectric: at once). */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ShadowBluetoothGatt link = Shadow.extract(gatt);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!link.isClosed()) phone.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == notify && descriptor.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            phone.onCharacteristicWrite(gatt, written, status);
            if (!written.getUuid().equals(WRITE)) return;
            for (byte[] reply : reader.take(written.getValue())) {
                for (int at = 0; notifying && at < reply.length; at += MTU_PAYLOAD) {
                    notify.setValue(Arrays.copyOfRange(reply, at, Math.min(reply.length, at + MTU_PAYLOAD)));
                    phone.onCharacteristicChanged(gatt, notify);
                }
            }
        }
    }
}
