/*
 * Runs FirmwareDialog's timed steps as numbered messages on one Handler, so scanning,
 * reconnecting, timeouts and closing happen in sequence on the handler's thread. Messages 104, 105
 * and 100 form the wait-for-device loop: enter WAIT_STICK, scan repeatedly, then connect to the
 * match; 101 follows the reconnect and either posts 109 for the library upload or finishes with
 * result 2. Timeouts 102 and 106 and failures 103 and 108 end the dialog, and 107 releases the
 * device after a verified library. The handler reads and writes the dialog's public fields,
 * including replacing its device.
 */
package app.popup;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.util.AppUtil;

import ble.scan.model.OtaDevice;
import ble.scan.model.ScanResultItem;
import app.bluetooth.DeviceRegistry;
import app.concert.model.EventState;

import com.lorrorex.enhypenapp.R;

public class PopupHandler extends Handler {
    public final FirmwareDialog dialog;
    public PopupHandler(FirmwareDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        // Listeners are cleared before disconnect, so this dialog's handlers are no longer
        // attached to the device; then only confirm is shown, which in LIB_COMPLETE closes with
        // result 1.
        if(what == 107) {
            OtaDevice device = this.dialog.device;
            device.connectionListener = null;
            device.dataListener = null;
            device.disconnect();
            this.dialog.setButtonVisibility(false, true);
        } else {
            // 102, 103 and 108 leave this block and close the popup with a failure result
            closeAndReport: {
                // The nested checks read inside out: 108 skips to the close, 106 runs the timeout
                // alert, 105 starts a scan, 104 sets up the wait, and other codes fall through to
                // the checks below.
                if(what != 108) {
                    if(what != 106) {
                        if(what != 105) {
                            if(what != 104) {
                                if(what == 102 || what == 103) {
                                    break closeAndReport;
                                }

                                // 109 writes the green colour resource, split into red, green and
                                // blue, to the device with a trailing 0, then starts the library
                                // upload 300 ms later from a new Handler.
                                if(what == 109) {
                                    FirmwareDialog owner = this.dialog;
                                    int color = owner.getContext().getResources().getColor(R.color.green);
                                    int red = Color.red(color);
                                    int green = Color.green(color);
                                    int blue = Color.blue(color);
                                    owner.device.writeConfig(red, green, blue, 0);
                                    (new Handler()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            FirmwareDialog.uploadLibraryFor(PopupHandler.this.dialog);
                                        }
                                    }, 300L);
                                    return;
                                }

                                // Codes other than 100 and 101 reach the default branch and are
                                // ignored.
                                switch(what) {
                                // 100 means the scan found the device: older 102 and 106 timeouts
                                // are replaced by a new 20-second connect timeout, and a new
                                // OtaDevice built from the scan result takes the listeners and
                                // connects.
                                case 100:
                                    this.dialog.handler.removeMessages(102);
                                    this.dialog.handler.removeMessages(106);
                                    ScanResultItem item = (ScanResultItem)msg.obj;
                                    FirmwareDialog owner = this.dialog;
                                    owner.handler.sendEmptyMessageDelayed(102, 20000L);
                                    owner.device = new OtaDevice(item.device, item.scanRecord, item.rssi);
                                    owner.device.connectionListener = owner.connectionListener;
                                    owner.device.dataListener = owner.transferListener;
                                    owner.device.connect(owner.getContext());
                                    return;
                                // 101 means the device reconnected while waiting: both timeouts
                                // are cancelled; when EventState.mode is 1, message 109 follows
                                // after 3 seconds, otherwise the dialog closes with result 2 after
                                // 3 seconds.
                                case 101:
                                    this.dialog.handler.removeMessages(102);
                                    this.dialog.handler.removeMessages(106);
                                    if(EventState.mode == 1) {
                                        this.dialog.handler.sendEmptyMessageDelayed(109, 3000L);
                                        return;
                                    }

                                    // Posted as a runnable on the same handler, so a later
                                    // removeCallbacksAndMessages(null) from 102, 103 or 108
                                    // cancels it.
                                    this.dialog.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            PopupHandler.this.dialog.dismiss();
                                            FirmwareDialog owner = PopupHandler.this.dialog;
                                            FirmwareDialog.ResultCallback callback = owner.callback;
                                            if(callback != null) {
                                                OtaDevice device = owner.device;
                                                callback.onResult(2, device);
                                            }

                                        }
                                    }, 3000L);
                                default:
                                    return;
                                }
                            } else {
                                // 104 enters WAIT_STICK, hides title, version, progress and
                                // buttons, shows the waiting text for the current mode, and
                                // schedules the first scan after 1 second and the overall
                                // 60-second timeout.
                                FirmwareDialog owner = this.dialog;
                                owner.state = FirmwareDialog.State.WAIT_STICK;
                                owner.handler.sendEmptyMessageDelayed(105, 1000L);
                                owner.titleView.setVisibility(View.GONE);
                                owner.findViewById(R.id.ll_version).setVisibility(View.GONE);
                                owner.findViewById(R.id.ll_progress).setVisibility(View.GONE);
                                owner.findViewById(R.id.tv_wait_stick).setVisibility(View.VISIBLE);
                                owner.findViewById(R.id.bottom_buttons).setVisibility(View.GONE);
                                if(EventState.mode == 1) {
                                    owner.messageView.setText(R.string.alert_waiting_stick_desc_concert);
                                } else {
                                    owner.messageView.setText(R.string.alert_waiting_stick_desc_self);
                                }

                                // When the device is not connected the pending scan is replaced by
                                // a fresh 1-second one; either way this branch leaves one 105 from
                                // itself in the queue.
                                if(!owner.device.isConnected()) {
                                    owner.handler.removeMessages(105);
                                    owner.handler.sendEmptyMessageDelayed(105, 1000L);
                                }

                                // Removing first keeps a single 60-second timeout pending if 104
                                // arrives again.
                                owner.handler.removeMessages(106);
                                owner.handler.sendEmptyMessageDelayed(106, 60000L);
                                return;
                            }
                        }

                        // 105 starts a scan with the dialog's scanListener, whose callbacks
                        // continue the loop with 105 or move on with 100.
                        FirmwareDialog owner = this.dialog;
                        DeviceRegistry.getInstance(owner.activity).startScan(owner.scanListener);
                        return;
                    }

                    // 106 means the device did not return within 60 seconds: scanning and the
                    // pending 105 and 106 messages stop, the dialog closes, and result 3 is
                    // reported only when the user taps the alert.
                    DeviceRegistry.getInstance(this.dialog.activity).stopScan();
                    this.dialog.handler.removeMessages(105);
                    this.dialog.handler.removeMessages(106);
                    this.dialog.dismiss();
                    AppUtil.showAlertDialog(this.dialog.getContext(), R.string.alert_power_on_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface popup, int which) {
                            popup.dismiss();
                            FirmwareDialog owner = PopupHandler.this.dialog;
                            FirmwareDialog.ResultCallback callback = owner.callback;
                            if(callback != null) {
                                OtaDevice device = owner.device;
                                callback.onResult(3, device);
                            }

                        }
                    });
                    return;
                }
            }

            // Uses the current device, possibly the one rebuilt by message 100, and disconnects it
            // only when it is non-null and connected.
            OtaDevice device = this.dialog.device;
            if(device != null && device.isConnected()) {
                device.disconnect();
            }

            // drops every pending step: the timeouts, the wait-for-stick scan, a posted success
            this.dialog.handler.removeCallbacksAndMessages(null);
            this.dialog.dismiss();
            FirmwareDialog owner = this.dialog;
            FirmwareDialog.ResultCallback callback = owner.callback;
            if(callback != null) {
                callback.onResult(4, owner.device);
            }

        }
    }
}
