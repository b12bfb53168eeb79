/*
 * Scans for BLE devices whose advertised name matches one of a given list, collecting matches and
 * reporting them to a listener. startScan runs initBluetooth when needed, which fetches the
 * adapter and creates the timeout handler and low-latency settings. It then posts a 20-second
 * timeout message and starts an unfiltered scan. onScanResult filters by name. The timeout, a scan
 * failure or a direct stopScan ends the scan through stopScan, which clears the scanning flag and
 * removes the pending timeout. The adapter and handler are static, so every instance shares them.
 */
package ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import ble.scan.listener.ScanListener;
import ble.scan.model.AppContextHolder;
import ble.scan.model.BleCommandException;
import ble.scan.model.OtaDevice;
import ble.scan.model.ScanResultItem;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {
    public static BleScanner instance;
    public static Context appContext;
    public static BluetoothAdapter bluetoothAdapter = null;
    public static Handler timeoutHandler;
    public static AppContextHolder contextHolder;
    public String[] names = null;
    public BluetoothLeScanner leScanner = null;
    public ScanSettings scanSettings = null;
    public List<ScanResultItem> results = new ArrayList();
    public List<OtaDevice> devices = new ArrayList();
    public boolean scanning = false;
    public ScanListener scanListener = null;
    /**
     * For each entry of names equal to the device's advertised name, one ScanResultItem is built,
     * passed to the listener and appended to results. A device that advertises repeatedly is added
     * once per report, and a name listed twice adds it twice. A device with no name never matches,
     * since String.equals(null) is false.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            int nameCnt = BleScanner.this.names.length;
            for (int i = 0; i < nameCnt; i++) {
                if (BleScanner.this.names[i].equals(result.getDevice().getName())) {
                    ScanResultItem resultItem = new ScanResultItem(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    if (BleScanner.this.scanListener != null) {
                        BleScanner.this.scanListener.onDeviceFound(resultItem, result.getRssi());
                    }
                    BleScanner.this.results.add(resultItem);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A scan that could not start ends as its timeout would end it.
            timeoutHandler.sendEmptyMessage(100);
        }
    };

    /**
     * appContext must be set before the first call, since it is dereferenced at once. Without LE
     * support or an adapter the method returns before timeoutHandler and leScanner are set, so
     * startScan then throws.
     */
    public final void initBluetooth() {
        contextHolder = new AppContextHolder(appContext);
        if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        bluetoothAdapter = ((BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        // Message 100 is the scan timeout posted by startScan
        timeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    BleScanner.this.stopScan();
                    if (BleScanner.this.scanListener != null) {
                        BleScanner.this.scanListener.onScanFinished();
                    }
                }
            }
        };
        this.leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // A report delay of 0 delivers each result immediately through onScanResult rather than in
        // batches.
        this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
    }

    @SuppressLint({"MissingPermission"})
    public void startScan(String[] name) throws BleCommandException {
        // Initialization runs lazily on the first scan; without an LE scanner (Bluetooth off)
        // the scan is refused before anything is started.
        boolean serviceValidated = bluetoothAdapter != null && this.leScanner != null;
        if (!serviceValidated) {
            initBluetooth();
        }
        // A second scan is refused while one is active, so only one timeout message is ever
        // pending.
        if (this.scanning) {
            throw new BleCommandException("현재 스캔 중입니다.");
        }
        if (this.leScanner == null) {
            throw new BleCommandException("no LE scanner");
        }
        // Results from the previous scan stay readable until the next start clears them here.
        this.results.clear();
        // After 20000 ms, message 100 reaches the handler, which stops the scan and calls
        // onScanFinished.
        timeoutHandler.sendEmptyMessageDelayed(100, 20000L);
        // names is set before the scan begins because onScanResult reads it on the first report.
        this.names = name;
        this.scanning = true;
        // The empty filter list makes the scanner report every device, so name matching happens
        // only in onScanResult.
        List<ScanFilter> filters = new ArrayList<>();
        this.leScanner.startScan(filters, this.scanSettings, this.scanCallback);
    }

    @SuppressLint({"MissingPermission"})
    public void stopScan() {
        // The scanning guard makes repeated calls harmless and keeps leScanner.stopScan from
        // running when no scan was started. Removing message 100 keeps a stale timeout from ending
        // a later scan. A direct call here does not fire onScanFinished; only the timeout path
        // does.
        if (this.scanning) {
            this.scanning = false;
            timeoutHandler.removeMessages(100);
            this.leScanner.stopScan(this.scanCallback);
        }
    }
}
