package app.ble.ota.sdk.util;

/**
 * Table of the reflected CRC-16 (poly 0xA001): crc = crc >> 8 ^ TABLE[(b ^ crc) & 0xff], from 0.
 */
public class Crc16Table {
    public static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                // Eight reflected shift steps per byte; a 1 shifted out folds in 0xA001, so
                // TABLE[0] stays 0.
                c = (c & 1) != 0 ? c >>> 1 ^ 0xA001 : c >>> 1;
            }
            TABLE[i] = c;
        }
    }
}
