/*
 * Drives a message-based sequence for a PairingConfirmFragment. It reads the device firmware
 * version with timeout retries and compares it with the version stored in preferences. It then
 * either starts the LED color cycle or reports older firmware. A separate path reads the device
 * status before it shows the connect dialog. Messages 102 and 105 install a DataListener on the
 * device and send a request, and a delayed 103 or 106 acts as the timeout, which the listener
 * cancels when an answer arrives. The shared state lives on the fragment (timer, retryCount,
 * firmwareVersion, device), and follow-up messages are posted through the fragment's handler.
 */
package app.concert.ticket;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import app.fragment.GlobalPrefs;
import app.util.AppUtil;
import ble.scan.listener.DataListener;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.MainActivity;

import java.util.Timer;

public class FirmwareHandler extends Handler {

    public final PairingConfirmFragment fragment;

    public FirmwareHandler(PairingConfirmFragment fragment) {
        this.fragment = fragment;
    }

    private void showFailReadDeviceInfoDialog() {
        // Hides the loading indicator and shows the alert on the UI thread. Confirming disconnects
        // a connected device and pops the back stack, and any exception from those steps is
        // printed, not rethrown.
        fragment.getActivity().runOnUiThread(() -> {
            fragment.hideLoading();
            AppUtil.showAlertDialog(fragment.getContext(), R.string.alert_fail_read_fw_version,
                    (dialog, which) -> {
                        dialog.dismiss();
                        try {
                            if (fragment.device != null && fragment.device.isConnected()) {
                                fragment.device.disconnect();
                            }
                            fragment.getFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: { // Cycle the LED colors
                // A non-null timer means the cycle is already running, so a repeated 100 does not
                // start a second timer. The first tick comes after 1 s, then one every 1 s.
                if (fragment.timer == null) {
                    fragment.hideLoading();
                    LedCycleTask task = new LedCycleTask(fragment);
                    fragment.timer = new Timer();
                    fragment.timer.schedule(task, 1000, 1000);
                }
                break;
            }
            case 101: {
                // Debounce: pending 101 and 102 messages are dropped and a single 102 is scheduled
                // 3 s later, so a burst of 101s leads to one firmware read.
                fragment.handler.removeMessages(101);
                fragment.handler.removeMessages(102);
                fragment.handler.sendEmptyMessageDelayed(102, 3000);
                break;
            }
            case 102: {
                fragment.device.dataListener = new DataListener() {

                    // Firmware
                    @Override
                    public void onFirmwareVersion(String fw) {
                        // Firmware Callback

                        fragment.handler.removeMessages(103);
                        // An answer arrived, so the pending 103 timeout is removed and the retry
                        // count starts over.
                        fragment.retryCount = 0;

                        // Only the part before the first underscore is compared; for example
                        // "1.4.0_b" gives "1.4.0".
                        String updateVersionOnly = fw.split("_")[0];
                        String prevFwVersion = GlobalPrefs.getGlobalString(fragment.getContext(), "fw_version");

                        String prevFwVersionString = prevFwVersion.split("_")[0];
                        // Update version string
                        fragment.firmwareVersion = updateVersionOnly;

                        // Compare the dotted version numbers part by part
                        int compare = 0;
                        // An empty stored version counts as the device being newer (compare 1).
                        if(prevFwVersionString == null || prevFwVersionString.length() == 0) compare = 1;
                        else {
                            String[] curArr = updateVersionOnly.split("\\.");
                            String[] prevArr = prevFwVersionString.split("\\.");
                            int min = curArr.length < prevArr.length ? curArr.length : prevArr.length;

                            // Numeric parts are compared up to the shorter length, and the first
                            // differing part decides; for example "1.10.0" against "1.9.2" gives 1
                            // at the second part, since 10 > 9. A non-numeric part makes parseInt
                            // throw NumberFormatException out of this callback.
                            for(int i=0; i<min; i++) {
                                int cur = Integer.parseInt(curArr[i]);
                                int prev = Integer.parseInt(prevArr[i]);
                                if(cur > prev) {
                                    compare = 1;
                                    break;
                                } else if(cur < prev) {
                                    compare = -1;
                                    break;
                                }
                            }
                            // When all shared parts are equal, the longer version is newer:
                            // "1.2.1" against "1.2" gives 1, while "1.2" against "1.2" stays 0.
                            if(compare == 0) {
                                if(curArr.length > prevArr.length) compare = 1;
                                else if(curArr.length < prevArr.length) compare = -1;
                            }
                        }

                        // An equal version counts as latest and starts the LED cycle.
                        boolean latest = compare >= 0;

                        if (latest) {
                            fragment.handler.sendEmptyMessage(100);
                        } else {
                            // Older firmware: the device is set to the R, G and B parts of
                            // R.color.green, and 104 carries the raw fw string, including any
                            // underscore suffix.
                            int color = fragment.getResources().getColor(R.color.green);
                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);
                            fragment.device.writeConfig(r, g, b, 0);
                            Message message = fragment.handler.obtainMessage(104, fw);
                            fragment.handler.sendMessage(message);
                        }
                    }

                };
                // The listener is installed before the read, so the reply finds it; the 103 posted
                // next is the 3 s timeout.
                fragment.device.readFirmwareVersion();
                fragment.handler.sendEmptyMessageDelayed(103, 3000);
                break;
            }
            case 103: {
                fragment.retryCount++;
                // Any still-queued request or timeout is dropped, so each retry runs exactly one
                // 102 and one 103.
                fragment.handler.removeMessages(102);
                fragment.handler.removeMessages(103);
                // retryCount runs 1 to 3 here, so there are three retries, four requests in all,
                // before the failure dialog.
                if (fragment.retryCount <= 3) {
                    fragment.handler.sendEmptyMessage(102);
                } else {
                    fragment.retryCount = 0;
                    // If the fragment is no longer attached, the sequence stops without a dialog,
                    // with retryCount already reset to 0.
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    showFailReadDeviceInfoDialog();
                }
                break;
            }
            case 104: {
                // Device firmware is older than the stored version
                ((MainActivity) fragment.getActivity()).stateListener = null;
                String fwVersion = (String) msg.obj;

                // Each path that ends in showConnectDialog clears the activity's stateListener
                // first. The flag is false here, for older firmware, and true on the status paths
                // 106 and 107.
                fragment.showConnectDialog(fragment, fwVersion, false);
                break;
            }
            case 105: {
                fragment.handler.removeMessages(105);
                // Status reply: an error above zero shows a dialog whose confirm continues with
                // 107 and whose cancel only closes it; zero or less goes straight to 107.
                fragment.device.dataListener = new DataListener() {
                    @Override
                    public void onDeviceStatus(int error) {

                        fragment.handler.removeMessages(106);

                        if (error > 0) {
                            fragment.getActivity().runOnUiThread(() -> AppUtil.showConfirmDialog(
                                    fragment.getContext(),
                                    R.string.alert_lib_download,
                                    R.string.tx_lib_upload_retry,
                                    R.string.confirm,
                                    R.string.cancel,
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        fragment.handler.sendEmptyMessage(107);
                                    },
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                    }));
                        } else fragment.handler.sendEmptyMessage(107);
                    }
                };
                fragment.device.readDeviceStatus();
                fragment.handler.removeMessages(106);
                // 106 is the 3 s timeout for the status read; the listener removes it when a reply
                // arrives.
                fragment.handler.sendEmptyMessageDelayed(106, 3000);
                break;
            }
            case 106: {
                fragment.handler.removeMessages(105);
                // On timeout the listener is detached, so a late status reply is ignored, and the
                // connect dialog is shown just as 107 shows it.
                fragment.device.dataListener = null;

                ((MainActivity) fragment.getActivity()).stateListener = null;
                fragment.showConnectDialog(fragment, fragment.firmwareVersion, true);
                break;
            }
            case 107: {
                ((MainActivity) fragment.getActivity()).stateListener = null;
                fragment.showConnectDialog(fragment, fragment.firmwareVersion, true);
                break;
            }
        }
    }

}
