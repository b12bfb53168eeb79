/*
 * Gets each device a scan finds with its RSSI, then the scan's end.
 */
package ble.scan.listener;

import ble.scan.model.ScanResultItem;

public interface ScanListener {
    void onDeviceFound(ScanResultItem item, int rssi);

    void onScanFinished();
}
