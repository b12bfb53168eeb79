// Stands in for the concert light stick, a BLE peripheral the app finds by its advertised name
// "ENHYPEN", on Robolectric's Bluetooth shadows. It advertises a ScanResult while in range, answers
// connectGatt with its GATT services, keeps the values the app reads and takes what the app writes:
// the colour (ff01) and the library (ff04) or firmware (ff13) transfer, checking each packet's
// CRC-16. A new firmware makes it reboot: it drops the link and advertises again.

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ble.scan.model.BleUuids;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class LightStick {
    public static final String NAME = "ENHYPEN";
    public static final String MODEL = "LS-01";
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final BluetoothDevice device;
    /** Put on the characteristics at each connection and after each write. */
    public String firmwareRevision;
    public int battery;
    /** Each colour written to ff01, as 0xAARRGGBB. */
    public final List<Integer> colours = new ArrayList<>();
    /** The last library and firmware received whole, with the 0xFF padding of their last packet. */
    public byte[] library;
    public byte[] firmware;
    private int status;
    private boolean on;
    private final List<BluetoothGatt> links = new ArrayList<>();
    private final List<BluetoothGatt> waiting = new ArrayList<>();
    private ByteArrayOutputStream received;
    private int next;
    private boolean bad;
    private final ScanResult advert;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertise = this::advertise;
    private final Set<Object> heard = Collections.newSetFromMap(new IdentityHashMap<>());

    public LightStick(String address, int rssi, String firmwareRevision, int battery) {
        this.firmwareRevision = firmwareRevision;
        this.battery = battery;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        // advertisement: flags, then the complete local name
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        record[0] = 2; record[1] = 1; record[2] = 6;
        record[3] = (byte) (name.length + 1); record[4] = 9;
        System.arraycopy(name, 0, record, 5, name.length);
        advert = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        service(BleUuids.batteryService, BleUuids.batteryLevel, READ | NOTIFY);
        service(BleUuids.deviceInfoService, BleUuids.modelNumber, READ, BleUuids.firmwareRevision, READ);
        service(BleUuids.service0001fe01, BleUuids.characteristic0001ff01, READ | WRITE);
        service(BleUuids.service0001fe02, BleUuids.characteristic0001ff04, READ | WRITE | NOTIFY,
                BleUuids.characteristic0001ff13, READ | WRITE | NOTIFY);
        service(BleUuids.service0001fe06, BleUuids.characteristic0001ff06, READ | NOTIFY,
                BleUuids.characteristic0001ff08, READ | NOTIFY, BleUuids.characteristic0001ff09, READ | NOTIFY);
        refresh();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Switches the stick on near the phone: it advertises and answers connections, also those waiting. */
    public void putInRange() {
        if (!on) {
            on = true;
            main.post(advertise);
            for (BluetoothGatt g : waiting) {
                answer(g);
            }
            waiting.clear();
        }
    }

    /** Switches the stick off (or takes it out of range): no more advertising, the link drops. */
    public void powerOff() {
        on = false;
        main.removeCallbacks(advertise);
        heard.clear();
        received = null;
        for (BluetoothGatt g : new ArrayList<>(links)) {
            shadowOf(g).notifyDisconnection(device.getAddress());
        }
        links.clear();
    }

    /**
     * One advertisement every 100 ms, reported once to each scan running. The shadow's own
     * addScanResult reports nothing to a scan started with an empty filter list, as BleScanner's.
     */
    private void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                boolean match = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    match |= filter.matches(advert);
                }
                if (scan.scanCallback() != null && match && heard.add(scan)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                }
            }
        }
        main.postDelayed(advertise, 100);
    }

    /** Pairs the stick with the phone: bonded, and among the adapter's bonded devices. */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        bonded.add(device);
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    public boolean isConnected() {
        return !links.isEmpty();
    }

    /** The last colour written, 0xAARRGGBB, or 0 when none. */
    public int lastColour() {
        return colours.isEmpty() ? 0 : colours.get(colours.size() - 1);
    }

    /** The ff04 answer: CRC-16 of the last library, 0 when none; a test may corrupt it. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        refresh();
    }

    /** A new battery level, notified on 2a19 when the app subscribed to it. */
    public void setBattery(int level) {
        battery = level;
        refresh();
        BluetoothGattCharacteristic c = characteristic(BleUuids.batteryLevel);
        byte[] ccc = c.getDescriptor(CCC).getValue();
        if (ccc != null && ccc.length > 0 && ccc[0] != 0) {
            for (BluetoothGatt g : links) {
                shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, c.getValue());
            }
        }
    }

    /** CRC-16, reflected poly 0xA001, init 0, over the first length bytes. */
    public static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private void service(UUID uuid, Object... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) characteristics[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
        }
        services.add(s);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(uuid) != null) {
                return s.getCharacteristic(uuid);
            }
        }
        return null;
    }

    /** Puts the current values on the characteristics: the shadow answers reads with them. */
    private void refresh() {
        int colour = lastColour();
        characteristic(BleUuids.batteryLevel).setValue(new byte[]{(byte) battery});
        characteristic(BleUuids.modelNumber).setValue(MODEL.getBytes(StandardCharsets.US_ASCII));
        characteristic(BleUuids.firmwareRevision).setValue(firmwareRevision.getBytes(StandardCharsets.US_ASCII));
        characteristic(BleUuids.characteristic0001ff01).setValue(
                new byte[]{(byte) Color.red(colour), (byte) Color.green(colour), (byte) Color.blue(colour), 0});
        characteristic(BleUuids.characteristic0001ff04).setValue(new byte[]{(byte) status, (byte) (status >> 8)});
        characteristic(BleUuids.characteristic0001ff13).setValue(new byte[]{(byte) next, (byte) (next >> 8)});
        characteristic(BleUuids.characteristic0001ff06).setValue(new byte[]{1});
        characteristic(BleUuids.characteristic0001ff08).setValue(new byte[]{(byte) status});
        characteristic(BleUuids.characteristic0001ff09).setValue(
                new byte[]{(byte) next, (byte) (received != null ? 1 : 0), (byte) status, 0, 0, 0});
    }

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        if (on) {
            answer(g);
        } else {
            waiting.add(g); // answered when the stick comes in range, unless the app gave up (closed it)
        }
    }

    private void answer(BluetoothGatt g) {
        main.post(() -> {
            if (!on || shadowOf(g).isClosed()) {
                return;
            }
            if (links.isEmpty()) {
                for (BluetoothGattService s : services) {
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        if (c.getDescriptor(CCC) != null) {
                            c.getDescriptor(CCC).setValue(null); // a new link starts unsubscribed
                        }
                    }
                }
            }
            refresh();
            links.add(g);
            shadowOf(g).notifyConnection(device.getAddress());
        });
    }

    private static int u16(byte[] v, int at) {
        return (v[at] & 0xff) | (v[at + 1] & 0xff) << 8;
    }

    private void receive(UUID uuid, byte[] v) {
        if (uuid.equals(BleUuids.characteristic0001ff01) && v.length >= 3) {
            colours.add(Color.rgb(v[0] & 0xff, v[1] & 0xff, v[2] & 0xff));
        } else if (!uuid.equals(BleUuids.characteristic0001ff04) && !uuid.equals(BleUuids.characteristic0001ff13)) {
            return;
        } else if (v.length == 2 && v[0] == 1 && v[1] == -1) {
            received = new ByteArrayOutputStream();
            next = 0;
            bad = false;
        } else if (received != null && v.length == 20) {
            if (u16(v, 0) == next && u16(v, 18) == crc16(v, 18)) {
                received.write(v, 2, 16);
                next++;
            } else {
                bad = true;
            }
        } else if (received != null && v.length == 8 && v[0] == 2 && v[1] == -1) {
            int last = next - 1;
            boolean good = !bad && next > 0 && u16(v, 2) == last && u16(v, 4) == (~last & 0xffff) && u16(v, 6) == crc16(v, 6);
            byte[] data = received.toByteArray();
            received = null;
            if (good && uuid.equals(BleUuids.characteristic0001ff04)) {
                library = data;
                status = crc16(data, data.length);
            } else if (good) {
                firmware = data;
                int n = 0;
                while (n < data.length && data[n] != '\n' && data[n] != -1) {
                    n++;
                }
                firmwareRevision = new String(data, 0, n, StandardCharsets.US_ASCII);
                main.postDelayed(this::reboot, 500);
            }
        }
    }

    private void reboot() {
        powerOff();
        main.postDelayed(this::putInRange, 2000);
    }

    /** Sits between the shadow and the app's callback: sees each write before the app hears of it. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                links.remove(g);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (links.contains(g) && c.getValue() != null) {
                receive(c.getUuid(), c.getValue());
            }
            refresh(); // the written bytes were left on the characteristic
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
