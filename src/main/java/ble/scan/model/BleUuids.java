/*
 * Holds the GATT service and characteristic UUIDs that OtaDevice addresses. The first five are
 * standard Bluetooth SIG 16-bit assigned numbers on the Bluetooth base UUID: battery service and
 * level, and device information with model number and firmware revision. The rest share a separate
 * base. OtaDevice compares characteristics with ==, so a match needs these same UUID objects
 * rather than equal ones parsed elsewhere. Reassigning a field would stop commands built earlier
 * from matching.
 */
package ble.scan.model;

import java.util.UUID;

public class BleUuids {
    public static UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static UUID batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static UUID modelNumber = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static UUID firmwareRevision = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static UUID service0001fe01 = UUID.fromString("0001fe01-0000-1000-8000-00805f9800c4");
    public static UUID characteristic0001ff01 = UUID.fromString("0001ff01-0000-1000-8000-00805f9800c4");
    public static UUID service0001fe02 = UUID.fromString("0001fe02-0000-1000-8000-00805f9800c4");
    public static UUID characteristic0001ff04 = UUID.fromString("0001ff04-0000-1000-8000-00805f9800c4");
    public static UUID characteristic0001ff13 = UUID.fromString("0001ff13-0000-1000-8000-00805f9800c4");
    public static UUID service0001fe06 = UUID.fromString("0001fe06-0000-1000-8000-00805f9800c4");
    public static UUID characteristic0001ff06 = UUID.fromString("0001ff06-0000-1000-8000-00805f9800c4");
    public static UUID characteristic0001ff08 = UUID.fromString("0001ff08-0000-1000-8000-00805f9800c4");
    public static UUID characteristic0001ff09 = UUID.fromString("0001ff09-0000-1000-8000-00805f9800c4");

    static {
        UUID.fromString("0001fe07-0000-1000-8000-00805f9800c4");
        UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0001ff02-0000-1000-8000-00805f9800c4");
        UUID.fromString("0001ff07-0000-1000-8000-00805f9800c4");
    }
}
