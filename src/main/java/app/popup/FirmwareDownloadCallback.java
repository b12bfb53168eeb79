/*
 * Finishes the firmware download for a FirmwareDialog: on success it reads fw.bin from app files
 * and starts the OTA transfer on the dialog's current device, whose reports then reach the
 * dialog's transfer listener.
 */
package app.popup;

import ble.scan.model.BleUuids;
import app.concert.network.DownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FirmwareDownloadCallback implements DownloadListener {
    public final FirmwareDialog dialog;
    @Override
    public void onDownloadError(String message) {
    }

    @Override
    public void onDownloadSuccess(String result) {
        FirmwareDialog owner = this.dialog;
        owner.state = FirmwareDialog.State.FW_DOWNLOAD;

        byte[] data;
        // If the file cannot be read, the error is only logged and no transfer starts.
        try {
            File file = new File(owner.activity.getFilesDir(), "fw.bin");
            FileInputStream stream = new FileInputStream(file);
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return;
        }

        owner.device.startOtaTransfer(data, BleUuids.service0001fe02, BleUuids.characteristic0001ff13);

    }

    public FirmwareDownloadCallback(FirmwareDialog dialog) {
        this.dialog = dialog;
    }
}
