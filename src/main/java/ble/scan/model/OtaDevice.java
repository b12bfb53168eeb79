/*
 * Wraps one GATT connection for a scanned device: it issues reads and writes through the inherited
 * sendCommand, routes their results to listeners, and streams a byte payload in 16-byte packets.
 * Ordinary requests use gattOperationCallback, which dispatches by command type and
 * characteristic. Transfer commands use otaCallback, which chains steps by tag: start (7), data
 * packets (1), a read every 128 bytes (2), the last packet (3) and the end record (8). Progress
 * lives in otaState, filled by startOtaTransfer and cleared by resetOtaState. The DataListener
 * receives transfer state 0 on failure, 1 after the end record and 2 on progress.
 */
package ble.scan.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ble.scan.gatt.GattCommand;
import ble.scan.gatt.GattDevice;
import ble.scan.gatt.NotifyCallback;
import ble.scan.gatt.OperationCallback;
import ble.scan.listener.ConnectionListener;
import ble.scan.listener.DataListener;
import ble.scan.log.BleLogger;
import ble.scan.ota.OtaState;
import common.util.HexUtils;

import java.util.List;
import java.util.UUID;

public class OtaDevice extends GattDevice implements Parcelable {
    public static final String TAG = OtaDevice.class.getSimpleName();
    /**
     * CREATOR rebuilds an instance through the Parcel constructor, in the field order written by
     * writeToParcel.
     */
    public static final Parcelable.Creator<OtaDevice> CREATOR = new Parcelable.Creator<OtaDevice>() {
        @Override
        public OtaDevice createFromParcel(Parcel in) {
            return new OtaDevice(in);
        }

        @Override
        public OtaDevice[] newArray(int size) {
            return new OtaDevice[size];
        }
    };
    public ConnectionListener connectionListener = null;
    public DataListener dataListener = null;
    public OperationCallback operationCallback = null;
    public NotifyCallback notifyCallback = null;
    /**
     * Both callbacks are created once per device and reused for every command, so their handlers
     * read the device's current fields rather than per-command state.
     */
    public final GattOperationCallback gattOperationCallback = new GattOperationCallback();
    /**
     * The whole transfer chain shares otaState; each start or reset overwrites its counters,
     * including those of a transfer still running.
     */
    public final OtaState otaState = new OtaState();
    public final OtaCallback otaCallback = new OtaCallback();

    public OtaDevice(BluetoothDevice device, byte[] record, int rssi) {
        super(device, record, rssi);
    }

    /**
     * Fields are read in the order writeToParcel writes them: device, rssi, record length, record
     * bytes. The explicit length sizes the array because Parcel.readByteArray throws unless the
     * array length matches what was written. Listeners and otaState start empty and are not
     * carried across.
     */
    public OtaDevice(Parcel in) {
        this.device = (BluetoothDevice) in.readParcelable(OtaDevice.class.getClassLoader());
        this.rssi = in.readInt();
        int recordLength = in.readInt();
        this.scanRecord = new byte[recordLength];
        in.readByteArray(this.scanRecord);
    }

    @Override
    public void onConnected() {
        // Reapplies the inherited notifyEnabled flag once the link is up.
        setNotifyEnabled(notifyEnabled);
    }

    @Override
    public boolean connect() {
        return super.connect();
    }

    /**
     * Connect timeouts and failures notify no listener. Callers only hear onConnected after
     * service discovery, or onDisconnected.
     */
    @Override
    public void onConnectTimeout() {
    }

    @Override
    public void onConnectFailed() {
    }

    @Override
    public void onDisconnected() {
        // Notifications are switched off before the listener hears of the disconnect.
        setNotifyEnabled(false);
        if (this.connectionListener != null) {
            this.connectionListener.onDisconnected(this);
        }
    }

    @Override
    public void onCharacteristicChanged(byte[] values, UUID service, UUID characteristic, Object extras) {
        if (characteristic == BleUuids.characteristic0001ff06) {
            if (this.dataListener != null) {
                // values is used here without a null or empty guard, so an empty notification
                // throws.
                byte power = values[0];
            }
        } else if (characteristic == BleUuids.batteryLevel && this.dataListener != null) {
            this.dataListener.onBatteryChanged(values[0]);
        }
    }

    /**
     * Handles results of readFirmwareVersion, readDeviceStatus, writeConfig and any other request
     * sent with gattOperationCallback. Timeouts and errors are only logged; nothing is reported to
     * listeners.
     */
    public final class GattOperationCallback implements GattCommand.Callback {
        public GattOperationCallback() {
        }

        @Override
        public boolean onTimeout(GattDevice connection, GattCommand command) {
            Log.i(OtaDevice.TAG, "CharacteristicCommandCallback success");
            return false;
        }

        @Override
        public void onError(GattDevice connection, GattCommand command, String errorMsg) {
            Log.i(OtaDevice.TAG, "CharacteristicCommandCallback success");
        }

        @Override
        public void onSuccess(GattDevice connection, GattCommand command, Object result) {
            // A non-null result must be a byte[], otherwise the cast throws ClassCastException. A
            // null result reaches the callbacks as null data.
            byte[] data = null;
            if (result != null) {
                data = (byte[]) result;
            }
            // Branches on the declaration position of command.type, so reordering the CommandType
            // constants changes which branch runs. Position 0 is the only one that also decodes
            // the value through handleReadResult. Positions 2 and 3 both report onWrite.
            switch (command.type.ordinal()) {
                case 0:
                    if (OtaDevice.this.operationCallback != null) {
                        OtaDevice.this.operationCallback.onRead(command, data);
                    }
                    OtaDevice.this.handleReadResult(command, data);
                    return;
                case 1:
                    if (OtaDevice.this.notifyCallback != null) {
                        OtaDevice.this.notifyCallback.onNotify(command, data);
                        return;
                    }
                    return;
                case 2:
                    if (OtaDevice.this.operationCallback != null) {
                        OtaDevice.this.operationCallback.onWrite(command, data);
                        return;
                    }
                    return;
                case 3:
                    if (OtaDevice.this.operationCallback != null) {
                        OtaDevice.this.operationCallback.onWrite(command, data);
                        return;
                    }
                    return;
                case 4:
                    if (OtaDevice.this.operationCallback != null) {
                        OtaDevice.this.operationCallback.onNotifyEnabled();
                        return;
                    }
                    return;
                case 5:
                    if (OtaDevice.this.operationCallback != null) {
                        OtaDevice.this.operationCallback.onNotifyDisabled();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Matches the command's characteristic by identity against BleUuids fields and decodes value
     * only when a DataListener is set. value must be non-null and long enough for the indices each
     * branch reads.
     */
    protected void handleReadResult(GattCommand command, byte[] value) {
        if (command.characteristicUuid == BleUuids.modelNumber) {
            if (this.dataListener != null) {
                // new String(byte[]) decodes with the platform default charset.
                this.dataListener.onModelNumber(new String(value));
            }
        } else if (command.characteristicUuid == BleUuids.characteristic0001ff06) {
            if (this.dataListener != null) {
                byte power = value[0];
            }
        } else if (command.characteristicUuid == BleUuids.firmwareRevision) {
            if (this.dataListener != null) {
                this.dataListener.onFirmwareVersion(new String(value));
            }
        } else if (command.characteristicUuid == BleUuids.batteryLevel) {
            if (this.dataListener != null) {
                this.dataListener.onBatteryRead(value[0]);
            }
        } else if (command.characteristicUuid == BleUuids.characteristic0001ff04) {
            if (this.dataListener != null) {
                // Reads a little-endian 16-bit status, where & 255 stops sign extension. Example:
                // value {0x34, 0x12} gives 0x1234 = 4660, and a low byte of 0x80 contributes 128
                // rather than -128.
                int status = (value[1] & 255) << 8 | (value[0] & 255);
                this.dataListener.onDeviceStatus(status);
            }
        } else if (command.characteristicUuid == BleUuids.characteristic0001ff09) {
            if (this.dataListener != null) {
                byte packetCnt = value[0];
                byte ota = value[1];
                byte chksum = value[2];
                byte ftr = value[3];
                byte ftt = value[4];
                byte patched = value[5];
            }
        } else if (command.characteristicUuid == BleUuids.characteristic0001ff08 && this.dataListener != null) {
            byte chksum = value[0];
        }
    }

    /**
     * Reports state 0 for a failed step. ff13 commands go to onOtaTransferState and ff04 commands
     * to onLibraryTransferState; other characteristics report nothing.
     */
    public void notifyFailure(GattCommand command) {
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            if (command.characteristicUuid == BleUuids.characteristic0001ff13) {
                dataListener.onOtaTransferState(this, 0);
            } else if (command.characteristicUuid == BleUuids.characteristic0001ff04) {
                dataListener.onLibraryTransferState(this, 0);
            }
        }
    }

    /**
     * The tags set by this and the next two methods are not read back by gattOperationCallback,
     * which dispatches by type and characteristic instead.
     */
    public void readFirmwareVersion() {
        GattCommand command = new GattCommand();
        command.serviceUuid = BleUuids.deviceInfoService;
        command.characteristicUuid = BleUuids.firmwareRevision;
        command.type = GattCommand.CommandType.READ;
        command.tag = 102;
        sendCommand(this.gattOperationCallback, command);
    }

    /**
     * The value read here reaches handleReadResult and is decoded as a two-byte little-endian
     * status.
     */
    public void readDeviceStatus() {
        GattCommand command = new GattCommand();
        command.serviceUuid = BleUuids.service0001fe02;
        command.characteristicUuid = BleUuids.characteristic0001ff04;
        command.type = GattCommand.CommandType.READ;
        command.tag = 105;
        sendCommand(this.gattOperationCallback, command);
    }

    /**
     * Each argument keeps only its low 8 bits, so 300 is sent as 44. The four bytes go out in red,
     * green, blue, onvoice order.
     */
    public void writeConfig(int red, int green, int blue, int onvoice) {
        byte[] config = {(byte) red, (byte) green, (byte) blue, (byte) onvoice};
        GattCommand command = new GattCommand();
        command.serviceUuid = BleUuids.service0001fe01;
        command.characteristicUuid = BleUuids.characteristic0001ff01;
        command.type = GattCommand.CommandType.WRITE;
        command.tag = 108;
        command.data = config;
        sendCommand(this.gattOperationCallback, command);
    }

    /**
     * Drives the transfer: each successful step sends the next one, so the chain advances only as
     * the stack reports success for the previous command.
     */
    public final class OtaCallback implements GattCommand.Callback {
        public OtaCallback() {
        }

        @Override
        public boolean onTimeout(GattDevice connection, GattCommand command) {
            Log.d(OtaDevice.TAG, "timeout : " + HexUtils.toHex(command.data, ":"));
            // A timed-out end record (tag 8) is handled the same way as its success below. Any
            // other timed-out step aborts the transfer with state 0.
            if (command.tag.equals(8)) {
                OtaDevice.this.resetOtaState();
                OtaDevice.updateProgress(OtaDevice.this, command);
                OtaDevice.this.retryCommand(command);
                return false;
            }
            OtaDevice.this.resetOtaState();
            OtaDevice.this.notifyFailure(command);
            return false;
        }

        @Override
        public void onError(GattDevice connection, GattCommand command, String errorMsg) {
            Log.d(OtaDevice.TAG, "error packet : " + command.tag + " errorMsg : " + errorMsg);
            // Errors follow the same split as timeouts.
            if (command.tag.equals(8)) {
                OtaDevice.this.resetOtaState();
                OtaDevice.updateProgress(OtaDevice.this, command);
                OtaDevice.this.retryCommand(command);
                return;
            }
            OtaDevice.this.resetOtaState();
            OtaDevice.this.notifyFailure(command);
        }

        @Override
        public void onSuccess(GattDevice connection, GattCommand command, Object result) {
            // Tag 4 reads are only logged; the chain does not continue from them.
            if (command.tag.equals(4)) {
                byte[] packet = (byte[]) result;
                Log.d(OtaDevice.TAG, "read =========> " + HexUtils.toHex(packet, "-"));
                return;
            }
            boolean libraryService = false;
            // Success of a tag 5 command sends the start command to the same service and
            // characteristic.
            if (command.tag.equals(5)) {
                OtaDevice.this.sendStartCommand(command.serviceUuid, command.characteristicUuid);
                return;
            }
            if (command.tag.equals(7)) {
                // The library service gets a 3000 delay before the first packet; any other service
                // starts at once.
                if (command.serviceUuid.equals(BleUuids.service0001fe02)) {
                    libraryService = true;
                }
                int delay = libraryService ? 3000 : 0;
                OtaDevice.writeOtaPacket(OtaDevice.this, delay, command.serviceUuid, command.characteristicUuid);
                return;
            } else if (command.tag.equals(8)) {
                // After the end record, the transfer state is cleared and retryCommand reports
                // state 1.
                OtaDevice.this.resetOtaState();
                OtaDevice.updateProgress(OtaDevice.this, command);
                OtaDevice.this.retryCommand(command);
                return;
            } else if (command.tag.equals(3)) {
                OtaDevice.this.sendOtaEndCommand(command.serviceUuid, command.characteristicUuid);
                return;
            } else if (command.tag.equals(1)) {
                // packetIndex already holds the packet just sent, because writeOtaPacket advances
                // it before sending. Example: after index 7, (7 + 1) * 16 = 128, so a tag 2 read
                // goes out and its success sends index 8. After index 8, 144 is not a multiple of
                // 128, so index 9 follows directly.
                int sentLength = (OtaDevice.this.otaState.packetIndex + 1) * 16;
                Log.i(OtaDevice.TAG, "Transmit onCommandSampled byte length : " + sentLength);
                // Every 128 bytes a read is issued before the next packet is written
                if (sentLength > 0 && sentLength % 128 == 0) {
                    Log.i(OtaDevice.TAG, "onCommandSampled Transmit read packet " + (OtaDevice.this.otaState.packetIndex + 1));
                    GattCommand readCommand = new GattCommand();
                    readCommand.serviceUuid = command.serviceUuid;
                    readCommand.characteristicUuid = command.characteristicUuid;
                    readCommand.type = GattCommand.CommandType.READ;
                    readCommand.tag = 2;
                    OtaDevice.this.sendCommand(OtaDevice.this.otaCallback, readCommand);
                } else {
                    OtaDevice.writeOtaPacket(OtaDevice.this, 0, command.serviceUuid, command.characteristicUuid);
                }
                OtaDevice.updateProgress(OtaDevice.this, command);
                return;
            } else if (!command.tag.equals(2)) {
                return;
            }
            // Only the tag 2 read reaches here, and its success resumes packet writes at the next
            // index.
            OtaDevice.writeOtaPacket(OtaDevice.this, 0, command.serviceUuid, command.characteristicUuid);
        }
    }

    /**
     * On ff13 the calling thread is blocked for 3 seconds before state 1 is reported; an interrupt
     * is printed and the report still follows. ff04 reports state 1 at once.
     */
    public void retryCommand(GattCommand command) {
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            if (command.characteristicUuid == BleUuids.characteristic0001ff13) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.dataListener.onOtaTransferState(this, 1);
            } else if (command.characteristicUuid == BleUuids.characteristic0001ff04) {
                dataListener.onLibraryTransferState(this, 1);
            }
        }
    }

    /**
     * A null payload is refused. An empty one is accepted and leaves zero packets, so the start
     * command is sent and writeOtaPacket then sends nothing.
     */
    public void sendLibraryData(byte[] data) throws BleCommandException {
        if (data == null) {
            throw new BleCommandException("library null");
        }
        startOtaTransfer(data, BleUuids.service0001fe02, BleUuids.characteristic0001ff04);
    }

    /**
     * Any queued handler messages from an earlier transfer are dropped first. The packet count is
     * the payload length divided by 16, rounded up: 40 bytes gives 2 with remainder 8, so 3
     * packets. packetIndex -1 means no packet has been sent yet. The array is stored by reference,
     * so changing it during the transfer changes the packets sent.
     */
    public final void startOtaTransfer(byte[] data, UUID service, UUID characteristic) {
        resetOtaState();
        OtaState state = this.otaState;
        state.progress = 0;
        state.totalPackets = 0;
        state.packetIndex = -1;
        state.payload = data;
        int length = data.length;
        int remainder = length % 16;
        int packetCount = length / 16;
        if (remainder != 0) {
            packetCount++;
        }
        state.totalPackets = packetCount;
        sendStartCommand(service, characteristic);
    }

    /**
     * Writes the two bytes 0x01 0xFF with tag 7; when this succeeds, otaCallback sends the first
     * data packet.
     */
    public final void sendStartCommand(UUID service, UUID characteristic) {
        GattCommand gattCommand = new GattCommand();
        gattCommand.serviceUuid = service;
        gattCommand.characteristicUuid = characteristic;
        gattCommand.type = GattCommand.CommandType.WRITE_NO_RESPONSE;
        gattCommand.tag = 7;
        gattCommand.data = new byte[]{1, -1};
        sendCommand(this.otaCallback, gattCommand);
    }

    /**
     * Sends the packet after packetIndex and returns true only if that packet was the last one.
     * When no packets remain or totalPackets is 0, it sends nothing and returns false.
     */
    public static boolean writeOtaPacket(OtaDevice conn, int delay, UUID service, UUID characteristic) {
        OtaState state = conn.otaState;
        int total = state.totalPackets;
        boolean lastPacket = false;
        if (total > 0 && state.packetIndex + 1 < total) {
            GattCommand command = new GattCommand();
            command.serviceUuid = service;
            command.characteristicUuid = characteristic;
            command.type = GattCommand.CommandType.WRITE_NO_RESPONSE;
            int index = state.packetIndex + 1;
            int length = state.payload.length;
            // A payload of 16 bytes or less goes out whole as one packet. Longer payloads send 16
            // bytes per packet except the last, which takes the rest: for 40 bytes, index 2
            // carries 40 - 2 * 16 = 8 bytes.
            if (length > 16) {
                if (index + 1 == state.totalPackets) {
                    length -= index * 16;
                } else {
                    length = 16;
                }
            }
            // The added 4 is removed again in the copy below, so only the payload bytes are
            // copied.
            length += 4;
            // 20-byte record: little-endian packet index, payload, 0xFF padding; the CRC is added by OtaState
            byte[] record = new byte[20];
            for (int i = 0; i < 20; i++) {
                record[i] = (byte) 255;
            }
            // Payload bytes land from offset 2, and the unused tail keeps its 0xFF fill. Example:
            // index 2 of a 40-byte payload copies bytes 32 to 39 into record[2..9], and
            // record[10..19] stay 0xFF before the CRC is placed.
            System.arraycopy(state.payload, index * 16, record, 2, length - 4);
            // The index is stored little-endian, so 300 becomes 44 then 1.
            record[0] = (byte) (index & 255);
            record[1] = (byte) ((index >> 8) & 255);
            int chk = state.calculateCrc(record);
            state.putCrc(record, chk);
            BleLogger.log("ota packet ---> index : " + index + " total : " + state.totalPackets + " crc : " + chk + " content : " + HexUtils.toHex(record, ":"));
            // packetIndex is advanced before sending, so callbacks for this command see its own
            // index.
            state.packetIndex = index;
            command.data = record;
            // The last packet is tagged 3 so that its success sends the end record; all others are
            // tagged 1.
            if (state.packetIndex + 1 == state.totalPackets) {
                command.tag = 3;
                lastPacket = true;
            } else {
                command.tag = 1;
            }
            command.delay = delay;
            conn.sendCommand(conn.otaCallback, command);
        }
        return lastPacket;
    }

    public static void updateProgress(OtaDevice conn, GattCommand command) {
        OtaState state = conn.otaState;
        // Percent of packets sent, rounded down: after index 0 of 3 it is floor(1 / 3 * 100) = 33,
        // and after index 2 it is 100. A listener gets state 2 only when the whole percent
        // changes, so there is at most one report per percent value.
        int progress = (int) Math.floor((float) (state.packetIndex + 1) / state.totalPackets * 100.0f);
        boolean changed = progress != state.progress;
        if (changed) {
            state.progress = progress;
            DataListener dataListener = conn.dataListener;
            if (dataListener != null) {
                if (command.characteristicUuid == BleUuids.characteristic0001ff13) {
                    dataListener.onOtaTransferState(conn, 2);
                } else if (command.characteristicUuid == BleUuids.characteristic0001ff04) {
                    dataListener.onLibraryTransferState(conn, 2);
                }
            }
        }
    }

    public final void resetOtaState() {
        // Drops every callback and message queued on the inherited handler before clearing the
        // counters.
        this.handler.removeCallbacksAndMessages(null);
        OtaState state = this.otaState;
        state.progress = 0;
        state.totalPackets = 0;
        state.packetIndex = -1;
        state.payload = null;
    }

    // End-of-transfer command: last packet index and its complement, followed by the CRC
    protected void sendOtaEndCommand(UUID service, UUID characteristic) {
        GattCommand gattCommand = new GattCommand();
        gattCommand.serviceUuid = service;
        gattCommand.characteristicUuid = characteristic;
        gattCommand.type = GattCommand.CommandType.WRITE_NO_RESPONSE;
        gattCommand.tag = 8;
        // Uses the index of the last packet sent, which is totalPackets - 1 when reached through a
        // tag 3 success.
        int index = this.otaState.packetIndex;
        byte[] record = new byte[8];
        record[0] = 2;
        record[1] = (byte) 255;
        record[2] = (byte) (index & 255);
        record[3] = (byte) ((index >> 8) & 255);
        // Example: index 2 gives ~2 = -3, stored as 0xFD 0xFF.
        int complement = ~index;
        record[4] = (byte) (complement & 255);
        record[5] = (byte) ((complement >> 8) & 255);
        // Bytes 6 and 7 are zero when the CRC is computed over the whole record.
        record[6] = 0;
        record[7] = 0;
        int chk = this.otaState.calculateCrc(record);
        this.otaState.putCrc(record, chk);
        gattCommand.data = record;
        sendCommand(this.otaCallback, gattCommand);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, 0);
        dest.writeInt(this.rssi);
        dest.writeInt(this.scanRecord.length);
        dest.writeByteArray(this.scanRecord);
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        if (this.connectionListener != null) {
            this.connectionListener.onConnected(this);
        }
    }
}
