package ble.scan.ota;

import app.ble.ota.sdk.util.Crc16Table;

/**
 * Progress of a packet transfer and the CRC-16 of its records (last two bytes, little-endian).
 */
public class OtaState {
    public int progress;
    public int totalPackets;
    public int packetIndex = -1;
    public byte[] payload;

    public int calculateCrc(byte[] record) {
        int crc = 0;
        // The last two bytes hold the CRC and are skipped; a record shorter than 2 gives 0.
        for (int i = 0; i < record.length - 2; i++) {
            crc = crc >> 8 ^ Crc16Table.TABLE[(record[i] ^ crc) & 0xff];
        }
        return crc;
    }

    public void putCrc(byte[] record, int crc) {
        // Low byte first, e.g. crc 0x1234 stores 0x34 then 0x12.
        record[record.length - 2] = (byte) (crc & 0xff);
        record[record.length - 1] = (byte) (crc >> 8 & 0xff);
    }
}
