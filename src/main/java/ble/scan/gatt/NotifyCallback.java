/*
 * Receives a notification's bytes along with the command it answers.
 */
package ble.scan.gatt;

public interface NotifyCallback {
    void onNotify(GattCommand command, byte[] data);
}
