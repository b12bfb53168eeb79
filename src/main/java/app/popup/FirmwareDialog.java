/*
 * Runs a non-cancelable popup that takes one BLE device through a firmware update and, optionally,
 * a library upload, driven by the State field. Confirming in FW_READY downloads the firmware file,
 * and FirmwareDownloadCallback starts the OTA transfer; transferListener turns transfer reports
 * into progress and state changes on the UI thread. Timed steps such as waiting for the device to
 * come back, scanning, timeouts and closing go through PopupHandler messages, which read and
 * replace this dialog's public fields such as device and state. The outcome reaches the caller
 * only through the callback field, which stays null unless assigned after construction.
 */
package app.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppUtil;

import androidx.appcompat.app.AppCompatDialog;

import ble.scan.listener.ConnectionListener;
import ble.scan.listener.DataListener;
import ble.scan.listener.ScanListener;
import ble.scan.model.BleCommandException;
import ble.scan.model.OtaDevice;
import ble.scan.model.ScanResultItem;
import app.ble.ota.sdk.util.Crc16Table;
import app.bluetooth.DeviceRegistry;
import app.concert.network.FileDownloadTask;
import app.fragment.GlobalPrefs;

import com.lorrorex.enhypenapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FirmwareDialog extends AppCompatDialog implements DialogInterface, View.OnClickListener {

    /**
     * Receives a result code and the device when the dialog ends; while it is null the dialog
     * closes without telling anyone.
     */
    public ResultCallback callback;
    public Activity activity;
    public String currentVersion;
    /**
     * Device being updated; PopupHandler replaces it with a fresh OtaDevice when a scan finds the
     * device again, so later steps use the reconnected instance.
     */
    public OtaDevice device;
    /**
     * Fixed at construction from the first device, this is the address the scan matches against
     * even after device is replaced.
     */
    public String deviceAddress;
    /**
     * A PopupHandler; every delayed step and timeout is a message code posted here.
     */
    public Handler handler;
    /**
     * When true the constructor goes straight to the library upload instead of waiting in
     * FW_READY.
     */
    public boolean withLibrary;
    /**
     * Holds the library file read in uploadLibrary; onDeviceStatus computes its CRC and skips the
     * whole check while this is null.
     */
    public byte[] libraryBytes;
    /**
     * Current step; the confirm button, the connection listener and PopupHandler all branch on it.
     */
    public State state;
    public TextView cancelView;
    public TextView confirmView;
    public TextView currentVerView;
    public TextView messageView;
    public TextView percentView;
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView updateVerView;
    /**
     * The three listeners are attached to a device by bindCallbacks or directly by PopupHandler,
     * and they act only through handler messages or runnables on the UI thread.
     */
    public ScanListener scanListener;
    public ConnectionListener connectionListener;
    public DataListener transferListener;

    public FirmwareDialog(Activity activity, String currentVersion, OtaDevice device, boolean withLibrary) {
        super(activity, 0);
        this.withLibrary = false;
        this.callback = null;
        this.scanListener = new ScanListener() {
            @Override
            public void onScanFinished() {
                // Each finished scan without a match schedules message 105 again one second later,
                // so scanning repeats until the device appears or message 106 times out.
                FirmwareDialog.this.handler.sendEmptyMessageDelayed(105, 1000L);
            }

            @Override
            public void onDeviceFound(ScanResultItem item, int rssi) {
                // Only the device whose address matches the one being updated stops the scan and
                // is handed to the handler as message 100, with the scan result attached.
                if(FirmwareDialog.this.deviceAddress.equals(item.device.getAddress())) {
                    DeviceRegistry.getInstance(FirmwareDialog.this.activity).stopScan();
                    Message message = FirmwareDialog.this.handler.obtainMessage(100, item);
                    FirmwareDialog.this.handler.sendMessage(message);
                }

            }
        };
        this.connectionListener = new ConnectionListener() {
            @Override
            public void onConnected(OtaDevice otaDevice) {
                FirmwareDialog owner = FirmwareDialog.this;
                // A connection matters only while waiting for the device to return; message 101
                // then decides between the library upload and finishing.
                if(owner.state == State.WAIT_STICK) {
                    owner.handler.sendEmptyMessageDelayed(101, 100L);
                }

            }

            @Override
            public void onDisconnected(OtaDevice otaDevice) {
                FirmwareDialog owner = FirmwareDialog.this;
                State current = owner.state;
                // While waiting, a drop just schedules a rescan in 5 seconds; after FW_COMPLETE it
                // is ignored; in any other state message 103 closes the dialog with result 4.
                if(current == State.WAIT_STICK) {
                    owner.handler.sendEmptyMessageDelayed(105, 5000L);
                } else if(current != State.FW_COMPLETE) {
                    owner.handler.sendEmptyMessage(103);
                }

            }
        };
        this.transferListener = new DataListener() {
            @Override
            public void onLibraryTransferState(OtaDevice otaDevice, int status) {
                // Status 0 fails the upload, 1 means all library data was sent, 2 is a progress
                // report; any other value is ignored.
                if(status != 0) {
                    if(status != 1) {
                        if(status != 2) {
                            return;
                        }

                        // Captured as final so the runnable posted to the UI thread shows this
                        // report's progress.
                        final int percent = otaDevice.otaState.progress;
                        FirmwareDialog.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareDialog.this.progressBar.setProgress(percent);
                                FirmwareDialog.this.progressBar.setMax(100);
                                FirmwareDialog.this.percentView.setText(percent + "%");
                            }
                        });
                    } else {
                        FirmwareDialog.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareDialog.this.progressBar.setProgress(100);
                                FirmwareDialog.this.progressBar.setMax(100);
                                FirmwareDialog.this.percentView.setText("100%");
                                // Asks the device for its checksum; the answer arrives in
                                // onDeviceStatus, which chooses between LIB_COMPLETE and failure.
                                FirmwareDialog.this.device.readDeviceStatus();
                            }
                        });
                    }
                } else {
                    FirmwareDialog.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FirmwareDialog.this.failLibraryUpload();
                        }
                    });
                }

            }

            @Override
            public void onOtaTransferState(OtaDevice otaDevice, int status) {
                // Same status codes as the library transfer: 0 only changes the message text, 1
                // finishes the firmware step, 2 updates the progress bar and percentage.
                if(status != 0) {
                    if(status != 1) {
                        if(status != 2) {
                            return;
                        }

                        final int percent = otaDevice.otaState.progress;
                        FirmwareDialog.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareDialog.this.progressBar.setProgress(percent);
                                FirmwareDialog.this.progressBar.setMax(100);
                                FirmwareDialog.this.percentView.setText(percent + "%");
                            }
                        });
                    } else {
                        FirmwareDialog.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareDialog.this.progressBar.setProgress(100);
                                FirmwareDialog.this.progressBar.setMax(100);
                                FirmwareDialog.this.percentView.setText("100%");
                                FirmwareDialog.this.messageView.setText(R.string.alert_firmware_download_complete);
                                FirmwareDialog owner = FirmwareDialog.this;
                                // In FW_COMPLETE the confirm button posts message 104 to wait for
                                // the device, and later disconnects no longer close the dialog.
                                owner.state = State.FW_COMPLETE;
                                // Brings back the button bar with confirm as its only button.
                                owner.setButtonVisibility(false, true);
                            }
                        });
                    }
                } else {
                    FirmwareDialog.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FirmwareDialog.this.messageView.setText(R.string.alert_firmware_fail);
                        }
                    });
                }

            }

            @Override
            public void onDeviceStatus(final int checksum) {
                FirmwareDialog.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareDialog owner = FirmwareDialog.this;
                        int expected = checksum;
                        byte[] data = owner.libraryBytes;
                        if(data != null) {
                            int length = data.length;
                            int padIndex = 0;
                            int crc = 0;
                            for (int index = 0; index < length; index++) {
                                // Table-driven CRC-16 that shifts right by 8 and indexes the table
                                // with the low byte of the data byte XOR the running crc.
                                crc = crc >> 8 ^ Crc16Table.TABLE[(data[index] ^ crc) & 0xff];
                            }
                            // the checksum covers the data padded with 0xff bytes to a multiple of 16
                            int remainder = length % 16;
                            int padding = remainder != 0 ? 16 - remainder : 0;
                            // Example: 20 bytes leave remainder 4, so 12 more rounds fold in 0xff;
                            // 32 bytes need no padding rounds.
                            for (; padIndex < padding; padIndex++) {
                                crc = Crc16Table.TABLE[(crc ^ 0xff) & 0xff] ^ crc >> 8;
                            }
                            // A match marks LIB_COMPLETE and message 107 releases the device; a
                            // mismatch goes to failLibraryUpload and then closes with result 4.
                            if(expected == crc) {
                                owner.state = State.LIB_COMPLETE;
                                owner.messageView.setText(R.string.alert_lib_download_complete);
                                owner.handler.sendEmptyMessageDelayed(107, 0L);
                            } else {
                                owner.failLibraryUpload();
                            }

                        }
                    }
                });
            }
        };
        this.activity = activity;
        this.currentVersion = currentVersion;
        this.device = device;
        this.withLibrary = withLibrary;
        // Copied once so the scan can still recognise the device after the device field is
        // swapped.
        this.deviceAddress = device.address;
        // Back presses cannot close the dialog; it closes only through the dismiss calls here and
        // in PopupHandler.
        this.setCancelable(false);
        this.setContentView(R.layout.layout_popup_fw_down);
        this.titleView = (TextView)this.findViewById(R.id.tv_alert_title);
        this.messageView = (TextView)this.findViewById(R.id.tv_alert_message);
        this.cancelView = (TextView)this.findViewById(R.id.tv_alert_cancel);
        this.confirmView = (TextView)this.findViewById(R.id.tv_alert_confirm);
        this.currentVerView = (TextView)this.findViewById(R.id.tv_curr_ver);
        this.updateVerView = (TextView)this.findViewById(R.id.tv_update_ver);
        this.percentView = (TextView)this.findViewById(R.id.tv_percent);
        this.progressBar = (ProgressBar)this.findViewById(R.id.pb_fw_download);
        // Both buttons route to onClick, which switches on the view id.
        this.confirmView.setOnClickListener(this);
        this.cancelView.setOnClickListener(this);
        // Builds text such as "<current label> v1.2" for a current version of 1.2; the target line
        // takes its version from the fw_version preference.
        StringBuilder text = new StringBuilder();
        text.append(this.getContext().getString(R.string.alert_firmware_current));
        text.append(" v");
        text.append(this.currentVersion);
        this.currentVerView.setText(text.toString());
        text = new StringBuilder();
        text.append(this.getContext().getString(R.string.alert_firmware_update));
        text.append(" v");
        text.append(GlobalPrefs.getGlobalString(this.getContext(), "fw_version"));
        this.updateVerView.setText(text.toString());
        // Created before uploadLibrary can run, since a failed library read posts to it at once.
        this.handler = new PopupHandler(this);
        // With a library the upload starts right away; otherwise the dialog waits for confirm in
        // FW_READY.
        if(this.withLibrary) {
            this.uploadLibrary();
        } else {
            this.state = State.FW_READY;
        }

    }

    /**
     * Switches the popup to library-upload mode and sends the library file to the current device.
     * LIB_READY is set first and LIB_DOWNLOAD once listeners are bound, so confirm does nothing in
     * between, and the button bar stays hidden. A failed read calls failLibraryUpload and returns
     * before sending; a failed send calls it too.
     */
    public final void uploadLibrary() {
        this.state = State.LIB_READY;
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(R.string.alert_lib_download);
        this.messageView.setText(R.string.alert_lib_download_start);
        this.findViewById(R.id.ll_version).setVisibility(View.GONE);
        this.findViewById(R.id.ll_progress).setVisibility(View.VISIBLE);
        this.findViewById(R.id.tv_alert_message_sub).setVisibility(View.GONE);
        this.findViewById(R.id.tv_wait_stick).setVisibility(View.GONE);
        this.findViewById(R.id.bottom_buttons).setVisibility(View.GONE);
        this.percentView.setText("0%");
        this.progressBar.setProgress(0);
        // Binds to whichever device instance is current, which after a rescan is the reconnected
        // one.
        this.bindCallbacks(this.device);
        this.state = State.LIB_DOWNLOAD;
        this.messageView.setText(R.string.alert_firmware_download_desc);

        try {
            File file = new File(this.activity.getFilesDir(), "event.lib");
            FileInputStream stream = new FileInputStream(file);
            // The buffer is sized from available() and filled by one read call; onDeviceStatus
            // later compares the device's checksum against exactly these bytes.
            this.libraryBytes = new byte[stream.available()];
            stream.read(this.libraryBytes);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            this.failLibraryUpload();
            return;
        }

        try {
            this.device.sendLibraryData(this.libraryBytes);
        } catch (BleCommandException e) {
            e.printStackTrace();
            this.failLibraryUpload();
        }
    }

    // Shows the failed upload, then message 108 closes the dialog with a failure result.
    public final void failLibraryUpload() {
        this.messageView.setText(R.string.failed_lib_upload);
        this.handler.sendEmptyMessageDelayed(108, 2000L);
    }

    /**
     * Static entry point used by PopupHandler's delayed runnable for message 109.
     */
    public static void uploadLibraryFor(FirmwareDialog dialog) {
        dialog.uploadLibrary();
    }

    /**
     * Routes connection and transfer events to this dialog; PopupHandler message 107 later clears
     * both fields before disconnecting.
     */
    public final void bindCallbacks(OtaDevice otaDevice) {
        otaDevice.connectionListener = this.connectionListener;
        otaDevice.dataListener = this.transferListener;
    }

    @Override
    public void onClick(View view) {
        // Cancel asks for confirmation first: one listener only closes the question, the other
        // closes this dialog too and reports result 3.
        switch(view.getId()) {
            case R.id.tv_alert_cancel:
                AppUtil.showConfirmDialog(this.activity, R.string.alert_fw_update_cancel, R.string.fw_download_retry, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface popup, int which) {
                        popup.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface popup, int which) {
                        popup.dismiss();
                        FirmwareDialog.this.dismiss();
                        ResultCallback result = FirmwareDialog.this.callback;
                        if(result != null) {
                            result.onResult(3, FirmwareDialog.this.device);
                        }

                    }
                });
                break;
            case R.id.tv_alert_confirm:
                State current = this.state;
                // Confirm acts by state: FW_READY starts the firmware download, LIB_COMPLETE
                // closes with result 1, FW_COMPLETE posts message 104; FW_DOWNLOAD, WAIT_STICK,
                // LIB_READY and LIB_DOWNLOAD do nothing.
                if(current != State.FW_READY) {
                    if(current == State.LIB_READY) {
                        // no action while the library upload is being prepared
                    } else if(current == State.LIB_COMPLETE) {
                        this.dismiss();
                        ResultCallback result = this.callback;
                        if(result != null) {
                            result.onResult(1, this.device);
                        }
                    } else if(current == State.FW_COMPLETE) {
                        this.handler.sendEmptyMessageDelayed(104, 0L);
                    }
                } else {
                    this.state = State.FW_DOWNLOAD;
                    this.titleView.setText(R.string.alert_firmware_download);
                    this.messageView.setText(R.string.alert_firmware_download_desc);
                    this.findViewById(R.id.ll_version).setVisibility(View.GONE);
                    this.findViewById(R.id.ll_progress).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.tv_alert_message_sub).setVisibility(View.GONE);
                    this.percentView.setText("0%");
                    this.progressBar.setProgress(0);
                    // Hides the whole button bar for the length of the download.
                    this.setButtonVisibility(false, false);
                    this.bindCallbacks(this.device);
                    // The firmware URL comes from the fw_url preference, and the download writes
                    // fw.bin in app files, the same file FirmwareDownloadCallback reads back.
                    String url = GlobalPrefs.getGlobalString(this.activity, "fw_url");
                    FileDownloadTask task = new FileDownloadTask(this.activity, new File(this.activity.getFilesDir(), "fw.bin"));
                    task.listener = new FirmwareDownloadCallback(this);
                    task.execute(new String[]{url});
                }
            default:
        }
    }

    /**
     * Has three outcomes: showCancel true shows the bar and cancel and leaves confirm as it was;
     * (false, true) shows the bar and hides cancel; (false, false) hides the whole bar. Example:
     * after the firmware finishes, (false, true) leaves confirm as the only button.
     */
    public final void setButtonVisibility(boolean showCancel, boolean showConfirm) {
        View view;
        if(showCancel || showConfirm) {
            if(showCancel) {
                this.findViewById(R.id.bottom_buttons).setVisibility(View.VISIBLE);
                this.findViewById(R.id.tv_alert_cancel).setVisibility(View.VISIBLE);
                return;
            }

            if(!showConfirm) {
                return;
            }

            this.findViewById(R.id.bottom_buttons).setVisibility(View.VISIBLE);
            view = this.findViewById(R.id.tv_alert_cancel);
        } else {
            view = this.findViewById(R.id.bottom_buttons);
        }

        view.setVisibility(View.GONE);
    }

    /**
     * Gets a result code and the device current at that moment: 1 after a verified library, 2
     * after the device returns when mode is not 1, 3 on cancel or the wait timeout, 4 from
     * messages 102, 103 and 108.
     */
    public interface ResultCallback {
        void onResult(int state, OtaDevice device);
    }

    /**
     * Firmware steps, then the wait for the device to return, then the library steps.
     */
    public enum State {
        FW_READY,
        FW_DOWNLOAD,
        FW_COMPLETE,
        WAIT_STICK,
        LIB_READY,
        LIB_DOWNLOAD,
        LIB_COMPLETE;
    }
}
