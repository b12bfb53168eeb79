/*
 * Keeps one BLE GATT link and runs reads, writes, notification waits and notification switches one
 * at a time. connect moves state from 1 to 2 and starts a connect timeout. The GATT callbacks are
 * posted to the main looper, where a connection moves the state to 3 and a successful discovery
 * moves it to 4, which stops the timeout and starts the queue. sendCommand adds work to the queue;
 * next starts the head command, and answer, the command timeout or drop ends it, with done
 * reporting to the callback and starting the following command. drop puts the device back in state
 * 1, closes the BluetoothGatt and fails the current and queued commands with "disconnected".
 */
package ble.scan.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ble.scan.model.BleUuids;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A GATT client that runs its commands one at a time. GATT callbacks may come on any thread; they
 * are posted to the main looper, where the queue and the hooks run.
 * state: 1 disconnected, 2 connecting, 3 connected, 4 ready (services discovered).
 */
@SuppressLint("MissingPermission")
public abstract class GattDevice {
    /**
     * Time from connect until services must be discovered; connectTimeout is removed in
     * onDiscovered or drop.
     */
    public static final long CONNECT_TIMEOUT = 15000L;
    /**
     * How long a started command may wait for its GATT answer before the timeout runnable ends it.
     */
    public static final long COMMAND_TIMEOUT = 5000L;
    /**
     * The standard Client Characteristic Configuration descriptor; writing it turns notifications
     * on or off at the peripheral.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothDevice device;
    public String address;
    public byte[] scanRecord;
    public int rssi;
    public BluetoothGatt gatt;
    public Context context;
    // delayed commands wait here; removing its messages drops them
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The volatile state lets isConnected and isReady read it from any thread, while stateLock
     * makes the check-and-set in connect and the swap in drop atomic.
     */
    public final Object stateLock = new Object();
    public volatile int state = 1;
    // whether onConnected turns the notifications on
    public boolean notifyEnabled = true;

    /**
     * main carries queue work, GATT callbacks and both timeouts. Delayed commands go on handler
     * instead, so clearing handler drops them without touching the timeouts.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    /**
     * current is the started command awaiting its answer, or null while nothing runs; next starts
     * nothing while it is set.
     */
    private Pending current;

    /**
     * Pairs a command with the callback to report to; the callback may be null, as for the
     * notification switches.
     */
    private static final class Pending {
        GattCommand.Callback callback;
        GattCommand command;
    }

    public GattDevice() {
    }

    /**
     * The no-argument constructor leaves device and address null, so connect needs this one or
     * fields set by a subclass.
     */
    public GattDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
        this.address = device.getAddress();
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public abstract void onConnected();

    public abstract void onConnectTimeout();

    public abstract void onConnectFailed();

    public abstract void onDisconnected();

    public abstract void onCharacteristicChanged(byte[] values, UUID service, UUID characteristic, Object extras);

    public abstract void onServicesDiscovered(List<BluetoothGattService> services);

    public boolean connect(Context context) {
        this.context = context;
        return connect();
    }

    /**
     * Works only from state 1: a second call while connecting or connected returns false and
     * changes nothing. The timeout is posted before connectGatt, so a link that never answers
     * still ends in onConnectTimeout.
     */
    public boolean connect() {
        synchronized (stateLock) {
            if (state != 1) return false;
            state = 2;
        }
        main.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        gatt = device.connectGatt(context, false, gattCallback);
        return true;
    }

    public boolean isConnected() {
        // States 3 and 4 both count, so a link whose services are not yet known is already
        // connected.
        return state >= 3;
    }

    public boolean isReady() {
        return state == 4;
    }

    public void disconnect() {
        // drop returns the old state; onDisconnected runs only if there was a link or an attempt,
        // so a second disconnect reports nothing.
        if (drop() != 1) onDisconnected();
    }

    public void close() {
        // drop already closes the BluetoothGatt, so close needs nothing beyond disconnect.
        disconnect();
    }

    // Enables or disables the notifications OtaDevice handles (battery level, ff06).
    public void setNotifyEnabled(boolean enable) {
        // When not connected nothing is queued. At state 3 the commands wait in the queue until
        // discovery.
        if (!isConnected()) return;
        for (UUID[] n : notifyUuids()) {
            GattCommand command = new GattCommand();
            command.serviceUuid = n[0];
            command.characteristicUuid = n[1];
            command.type = enable ? GattCommand.CommandType.ENABLE_NOTIFY : GattCommand.CommandType.DISABLE_NOTIFY;
            // With no callback, a failure only reaches the log through done.
            sendCommand(null, command);
        }
    }

    /**
     * Also used by onChanged to map incoming UUIDs to these same instances.
     */
    static UUID[][] notifyUuids() {
        return new UUID[][]{{BleUuids.batteryService, BleUuids.batteryLevel}, {BleUuids.service0001fe06, BleUuids.characteristic0001ff06}};
    }

    /**
     * Queues the command (after command.delay ms on handler); the callback gets onSuccess or
     * onError, or onTimeout when no answer comes within COMMAND_TIMEOUT. Any thread may call this.
     */
    public void sendCommand(GattCommand.Callback callback, GattCommand command) {
        final Pending p = new Pending();
        p.callback = callback;
        p.command = command;
        Runnable add = () -> {
            queue.add(p);
            next();
        };
        // With a delay, the add runs on handler, so removing handler's messages cancels the
        // command before it is queued. Otherwise it joins the queue on a later main-looper turn,
        // in the order the posts were made.
        if (command.delay > 0) handler.postDelayed(add, command.delay); else main.post(add);
    }

    private void next() {
        // commands wait while connecting and run once the services are known
        if (current != null || queue.isEmpty() || state == 2 || state == 3) return;
        // current is set before the state check so done can clear it and move on. In state 1 each
        // queued command fails in turn with "not connected".
        Pending p = current = queue.poll();
        if (state != 4) {
            done(p, "not connected", null);
            return;
        }
        GattCommand c = p.command;
        BluetoothGattService service = gatt.getService(c.serviceUuid);
        // A missing service or characteristic leaves ok false, so the command fails with "cannot
        // TYPE uuid" without any radio call.
        BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(c.characteristicUuid);
        boolean ok = ch != null;
        if (ok) switch (c.type) {
            case READ:
                ok = gatt.readCharacteristic(ch);
                break;
            case WRITE:
            case WRITE_NO_RESPONSE:
                int writeType = c.type == GattCommand.CommandType.WRITE ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                // Only a SUCCESS status code counts as started; any other code fails the command
                // at once.
                ok = gatt.writeCharacteristic(ch, c.data, writeType) == BluetoothStatusCodes.SUCCESS;
                break;
            case ENABLE_NOTIFY:
            case DISABLE_NOTIFY:
                boolean enable = c.type == GattCommand.CommandType.ENABLE_NOTIFY;
                BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG);
                // The local subscription is set first. A characteristic without the configuration
                // descriptor has nothing to write, so the command succeeds at once with a null
                // result.
                ok = gatt.setCharacteristicNotification(ch, enable);
                if (ok && config == null) {
                    done(p, null, null);
                    return;
                }
                ok = ok && gatt.writeDescriptor(config, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
                break;
            default:
                // NOTIFY waits for the next notification of the characteristic
        }
        // A started command waits for answer or the timeout. NOTIFY reaches here with ok still
        // true, so it ends with the next change of its characteristic or after COMMAND_TIMEOUT.
        if (ok) main.postDelayed(timeout, COMMAND_TIMEOUT);
        else done(p, "cannot " + c.type + " " + c.characteristicUuid, null);
    }

    private void done(Pending p, String error, Object result) {
        // The pending timeout belongs to this command, so it is removed first. With no callback,
        // an error is only logged and success is silent.
        main.removeCallbacks(timeout);
        current = null;
        if (p.callback == null) {
            if (error != null) Log.w("GattDevice", error);
        } else if (error == null) {
            p.callback.onSuccess(this, p.command, result);
        } else {
            p.callback.onError(this, p.command, error);
        }
        next();
    }

    // an answer ends the current command when it is for its characteristic and of its kind
    private void answer(BluetoothGatt g, UUID uuid, GattCommand.CommandType a, GattCommand.CommandType b, int status, byte[] value) {
        Pending p = current;
        // Stale answers are ignored: those from a replaced BluetoothGatt, those arriving with
        // nothing running, those of another kind, and those for another characteristic.
        if (g != gatt || p == null || (p.command.type != a && p.command.type != b) || !p.command.characteristicUuid.equals(uuid)) return;
        // The result is the received value for reads and notifications, and the command's own data
        // for writes and descriptor writes, which pass null. A status other than success becomes
        // "gatt status N".
        done(p, status == BluetoothGatt.GATT_SUCCESS ? null : "gatt status " + status, value != null ? value : p.command.data);
    }

    private final Runnable timeout = () -> {
        Pending p = current;
        current = null;
        // If onTimeout returns true, the command goes to the front of the queue, so it runs again
        // before any later command.
        if (p != null && p.callback != null && p.callback.onTimeout(this, p.command)) queue.addFirst(p);
        next();
    };

    private final Runnable connectTimeout = () -> {
        // Fires only while discovery has not finished. The hook runs unless the device was already
        // in state 1.
        if (drop() != 1) onConnectTimeout();
    };

    // closes the link and fails the queued commands; returns the state it had
    private int drop() {
        int old;
        synchronized (stateLock) {
            old = state;
            // The swap under the lock lets callers tell from the returned value whether this drop
            // ended anything: 1 means it was already down.
            state = 1;
        }
        main.removeCallbacks(connectTimeout);
        BluetoothGatt g = gatt;
        gatt = null;
        // gatt is nulled first, so callbacks still posted for the old object fail the g != gatt
        // checks.
        if (g != null && old != 1) {
            g.disconnect();
            g.close();
        }
        // The queue and current are copied and cleared before any callback runs. The current
        // command is reported first, then the queue in order.
        List<Pending> failed = new ArrayList<>(queue);
        if (current != null) failed.add(0, current);
        queue.clear();
        main.removeCallbacks(timeout);
        current = null;
        for (Pending p : failed) {
            if (p.callback != null) p.callback.onError(this, p.command, "disconnected");
        }
        return old;
    }

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        if (g != gatt) return;
        // A connection counts only while connecting. A late connect after a timeout finds gatt
        // changed or the state at 1 and is ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS && state == 2) {
            synchronized (stateLock) {
                state = 3;
            }
            onConnected();
            // If discovery cannot start, disconnect reports onDisconnected, since the state is
            // already 3.
            if (!g.discoverServices()) disconnect();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A link lost at state 2 is a failed connect; one lost at 3 or 4 is a disconnect. At
            // 1, drop already ran and nothing is reported.
            int old = drop();
            if (old == 2) onConnectFailed();
            else if (old > 2) onDisconnected();
        }
    }

    private void onDiscovered(BluetoothGatt g, int status) {
        // Acts only at state 3, so a result after drop or a second result is ignored.
        if (g != gatt || state != 3) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (drop() != 1) onConnectFailed();
            return;
        }
        // Discovery ends the connect phase, so the 15 s timeout stops here and not at the
        // connection event.
        main.removeCallbacks(connectTimeout);
        synchronized (stateLock) {
            state = 4;
        }
        // Subclasses see the services before next starts the commands queued while connecting.
        onServicesDiscovered(g.getServices());
        next();
    }

    private void onChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
        if (g != gatt) return;
        // A change can end a waiting NOTIFY command and is also passed to the hook in every case.
        answer(g, ch.getUuid(), GattCommand.CommandType.NOTIFY, GattCommand.CommandType.NOTIFY, BluetoothGatt.GATT_SUCCESS, value);
        // hand on the BleUuids instances: OtaDevice compares with ==
        UUID service = ch.getService().getUuid();
        UUID characteristic = ch.getUuid();
        for (UUID[] n : notifyUuids()) {
            if (n[1].equals(characteristic)) {
                service = n[0];
                characteristic = n[1];
            }
        }
        onCharacteristicChanged(value, service, characteristic, null);
    }

    /**
     * Each callback only posts to the main looper, so every state change and hook runs there in
     * the order the stack delivered them.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> onConnectionState(g, status, newState));
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> onDiscovered(g, status));
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            main.post(() -> answer(g, ch.getUuid(), GattCommand.CommandType.READ, GattCommand.CommandType.READ, status, value));
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            main.post(() -> answer(g, ch.getUuid(), GattCommand.CommandType.WRITE, GattCommand.CommandType.WRITE_NO_RESPONSE, status, null));
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Descriptor writes are matched by the characteristic owning the descriptor, so they
            // end only notification-switch commands for it.
            main.post(() -> answer(g, d.getCharacteristic().getUuid(), GattCommand.CommandType.ENABLE_NOTIFY, GattCommand.CommandType.DISABLE_NOTIFY, status, null));
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            main.post(() -> onChanged(g, ch, value));
        }
    };
}
