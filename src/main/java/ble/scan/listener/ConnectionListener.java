package ble.scan.listener;

import ble.scan.model.OtaDevice;

/**
 * Both events carry the device, so one listener can follow several devices.
 */
public interface ConnectionListener {
    // sent once services are discovered: the device is ready
    void onConnected(OtaDevice device);

    void onDisconnected(OtaDevice device);
}
