/*
 * Narrows DataListener for callers that want a single battery method: battery reads and changes
 * both go to onBatteryLevel, and the firmware version goes to onResponse. Subclasses implement the
 * abstract methods, including a two-argument onDeviceStatus that overloads, not overrides,
 * DataListener's one-argument method.
 */
package ble.scan.listener;

import ble.scan.model.OtaDevice;

/**
 * Routes battery reads and changes to onBatteryLevel and the firmware version to onResponse.
 */
public abstract class DeviceDataCallback extends DataListener {
    @Override
    public void onBatteryRead(int level) {
        onBatteryLevel(level);
    }

    @Override
    public void onBatteryChanged(int level) {
        onBatteryLevel(level);
    }

    @Override
    public void onFirmwareVersion(String version) {
        onResponse(version);
    }

    public abstract void onDeviceStatus(OtaDevice device, int status);

    public abstract void onDeviceData(OtaDevice device, int data);

    public abstract void onMessage(String message);

    public abstract void onResponse(String data);

    public abstract void onBleState(int state);

    public abstract void onBatteryLevel(int level);

    public abstract void onError(int error);
}
