/*
 * Stand-in for a BLE parking lock (a device): it advertises its name to the app's scans and answers
 * the app's GATT connection through Robolectric's GATT shadows. It takes "<password>UA0200000" to
 * rise and "<password>UA0100000" to lower, checks the password, and notifies its state on fff4
 * (0x05 raised, 0x04 lowered). A wrong password changes nothing and gets no answer.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class LockDevice {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID STATE = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static int sCount;

    public final String name;
    public final String usrpsw;
    public final String mac;
    public boolean raised;

    public LockDevice(String name, String usrpsw) {
        this.name = name;
        this.usrpsw = usrpsw;
        mac = String.format(Locale.US, "C0:FF:EE:00:%02X:%02X", ++sCount / 256, sCount % 256);
    }

    /** Answers every BLE scan under way, as a powered lock in range does. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic state = new BluetoothGattCharacteristic(STATE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        state.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(state);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(state);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(g, written, status);
                String cmd = new String(written.getValue(), StandardCharsets.US_ASCII);
                if (cmd.equals(usrpsw + "UA0200000") || cmd.equals(usrpsw + "UA0100000")) {
                    raised = cmd.endsWith("UA0200000");
                    state.setValue(new byte[] {(byte) (raised ? 0x05 : 0x04)});
                    app.onCharacteristicChanged(g, state);
                }
            }
        });
        shadow.notifyConnection(mac);
    }
}
