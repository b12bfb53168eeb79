/*
 * Battery detail screen: shows the level as an image, a percent or low-energy text, a status line
 * and the device firmware version. On start it requests a fresh read and, when the connector has a
 * device, installs a response listener and asks for the firmware version; the reply is shown
 * through FirmwareVersionUpdater on the UI thread. Each level change refreshes both the shared
 * header indicator and this screen's own views. onDestroy clears the connector's response listener
 * again.
 */
package app.concert.ticket;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrorex.enhypenapp.R;

import app.bluetooth.DeviceConnector;
import app.util.AppUtil;
import ble.scan.model.OtaDevice;

public class BatteryFragment extends BaseFragment {

    public ImageView batteryIcon;
    public TextView percentText;
    public TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_battery, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitleText("BATTERY");
        setBackButtonVisible(true);
        batteryIcon = (ImageView)getView().findViewById(R.id.iv_battery);
        percentText = (TextView)getView().findViewById(R.id.tv_battery_persent);
        statusText = (TextView)getView().findViewById(R.id.tv_battery_status);

        DeviceConnector.getInstance().requestRead();

        DeviceConnector connector = DeviceConnector.getInstance();

        // Only firmware version replies matter here; mode replies are ignored on this screen.
        DeviceConnector.ResponseListener mListener = new DeviceConnector.ResponseListener() {
            @Override
            public void onResponseEvent(final String vernum) {
                getActivity().runOnUiThread(new FirmwareVersionUpdater(BatteryFragment.this, vernum));
            }
            @Override
            public void onResponseMode(int brightness, int mode) {}
            @Override
            public void onResponseSelfMode(int r, int g, int b, int mode, int brightness) {}
        };

        OtaDevice device = connector.device;
        // Without a device no listener is installed and the version view keeps its layout text.
        if (device != null) {
            // The connector holds a single response listener, so installing this one replaces
            // whatever another screen set.
            connector.responseListener = mListener;
            device.readFirmwareVersion();
        }

        AppUtil.trackScreen(getActivity(), "device_battery");
    }

    @Override
    public void onBatteryChanged(final int batteryLevel) {
        // First refreshes the header indicator from the connector's stored level, then redraws the
        // detail views from the callback's value.
        getActivity().runOnUiThread(new UpdateRunnable(this));
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int battery = batteryLevel;

                int imageResId;
                int textStringId;
                int textColor;
                // At 10 % or less the low energy message replaces the number and its text size is
                // enlarged; higher levels set it back to the layout's 32.
                if (battery <= 10) {
                    percentText.setText(R.string.battery_low_energy);
                    percentText.setTextSize(40);
                    imageResId = R.drawable.battery_1;
                    textStringId = R.string.tx_batterylevel1;
                    textColor = Color.parseColor("#FF0033");
                } else {
                    percentText.setText(battery +"%");
                    percentText.setTextSize(32);
                    // Levels map to five images: up to 20 uses battery_1, 21-40 battery_2, 41-60
                    // battery_3, 61-80 battery_4, above 80 battery_5. Example: 45 shows "45%",
                    // battery_3, the level2 status text and the same color as at 60.
                    if (battery <= 20) {
                        imageResId = R.drawable.battery_1;
                        textStringId = R.string.tx_batterylevel1;
                        textColor = Color.parseColor("#FF0033");
                    } else if (battery <= 40) {
                        imageResId = R.drawable.battery_2;
                        textStringId = R.string.tx_batterylevel1;
                        textColor = Color.parseColor("#FF0033");
                    }  else if (battery <= 60) {
                        imageResId = R.drawable.battery_3;
                        textStringId = R.string.tx_batterylevel2;
                        textColor = Color.parseColor("#FFCC00");
                    } else if (battery <= 80) {
                        imageResId = R.drawable.battery_4;
                        textStringId = R.string.tx_batterylevel3;
                        textColor = Color.parseColor("#00C18C");
                    } else {
                        imageResId = R.drawable.battery_5;
                        textStringId = R.string.tx_batterylevel3;
                        textColor = Color.parseColor("#00C18C");
                    }
                }
                // Every branch above sets all three values, so the views are updated once after
                // the chain.
                batteryIcon.setImageResource(imageResId);
                statusText.setText(textStringId);
                percentText.setTextColor(textColor);
            }
        });
    }

    @Override
    public void onDestroy() {
        // A firmware version that arrives after the screen is gone is not handed to it.
        DeviceConnector.getInstance().responseListener = null;
        super.onDestroy();
    }
}
