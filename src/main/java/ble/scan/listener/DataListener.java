package ble.scan.listener;

import ble.scan.model.OtaDevice;

/**
 * Values read from or pushed by the device. Transfer state: 0 failed, 1 complete, 2 progress
 * (device.otaState.progress holds the percent).
 */
public abstract class DataListener {
    /**
     * Empty defaults: a subclass overrides only the events it needs.
     */
    public void onBatteryChanged(int level) {
    }

    public void onBatteryRead(int level) {
    }

    public void onModelNumber(String model) {
    }

    public void onFirmwareVersion(String version) {
    }

    // the ff04 status: after a library upload, the CRC-16 the device computed
    public void onDeviceStatus(int status) {
    }

    public void onOtaTransferState(OtaDevice device, int state) {
    }

    /**
     * Same 0, 1, 2 states as the OTA transfer, for a library upload.
     */
    public void onLibraryTransferState(OtaDevice device, int state) {
    }
}
