/*
 * Carries one matched advertisement (the device, its signal strength and the raw scan record) as a
 * Parcelable, so it can be passed between components.
 */
package ble.scan.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class ScanResultItem implements Parcelable {
    public static final Parcelable.Creator<ScanResultItem> CREATOR = new Parcelable.Creator<ScanResultItem>() {
        @Override
        public ScanResultItem createFromParcel(Parcel in) {
            return new ScanResultItem(in);
        }

        @Override
        public ScanResultItem[] newArray(int size) {
            return new ScanResultItem[size];
        }
    };
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public ScanResultItem(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Fields are read in writeToParcel's order: device, rssi, record length, record bytes. The
     * length sizes the array because Parcel.readByteArray throws when the array length differs
     * from what was written.
     */
    public ScanResultItem(Parcel in) {
        this.device = (BluetoothDevice) in.readParcelable(ScanResultItem.class.getClassLoader());
        this.rssi = in.readInt();
        int recordLength = in.readInt();
        this.scanRecord = new byte[recordLength];
        in.readByteArray(this.scanRecord);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, 0);
        dest.writeInt(this.rssi);
        dest.writeInt(this.scanRecord.length);
        dest.writeByteArray(this.scanRecord);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
