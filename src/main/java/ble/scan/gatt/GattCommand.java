package ble.scan.gatt;

import java.util.UUID;

/**
 * One GATT operation for GattDevice's queue; tag tells the callback which step it answers.
 */
public class GattCommand {
    public UUID serviceUuid;
    public UUID characteristicUuid;
    public CommandType type;
    /**
     * An Integer, so it can be null when the callback needs no step tag.
     */
    public Integer tag;
    /**
     * Bytes for WRITE and WRITE_NO_RESPONSE; a write answer hands them back as its result.
     */
    public byte[] data;
    /**
     * Milliseconds before the command is queued; 0 or less queues it straight away.
     */
    public int delay;

    // OtaDevice switches on the ordinal: keep this order.
    public enum CommandType {
        READ, NOTIFY, WRITE, WRITE_NO_RESPONSE, ENABLE_NOTIFY, DISABLE_NOTIFY
    }

    public interface Callback {
        // true runs the command again
        boolean onTimeout(GattDevice device, GattCommand command);

        void onError(GattDevice device, GattCommand command, String errorMsg);

        void onSuccess(GattDevice device, GattCommand command, Object result);
    }
}
