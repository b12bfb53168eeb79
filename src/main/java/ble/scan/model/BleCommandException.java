/*
 * Checked exception with a message; startScan and sendLibraryData throw it to refuse a request.
 */
package ble.scan.model;

public class BleCommandException extends Exception {
    public BleCommandException(String msg) {
        super(msg);
    }
}
