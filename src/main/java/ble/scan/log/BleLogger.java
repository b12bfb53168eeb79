/*
 * Sends Bluetooth-layer messages to the debug log under tag BleLogger.
 */
package ble.scan.log;

import android.util.Log;

public class BleLogger {
    public static void log(String message) {
        Log.d("BleLogger", message);
    }
}
