/*
 * Reports reads, writes and notification switches of GATT commands.
 */
package ble.scan.gatt;

public interface OperationCallback {
    void onRead(GattCommand command, byte[] data);

    void onWrite(GattCommand command, byte[] data);

    void onNotifyEnabled();

    void onNotifyDisabled();
}
