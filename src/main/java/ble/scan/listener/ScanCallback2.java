package ble.scan.listener;

import ble.scan.model.ScanResultItem;

public interface ScanCallback2 {
    void onDeviceFound(ScanResultItem item, int rssi);

    void onScanFinished();
}
