/*
 * Custom color screen: the user picks a color on a wheel and a brightness on a seek bar, and the
 * scaled color is shown in a circle and sent to the connected device. UI callbacks only store the
 * newest color in ColorUpdateThread.pendingColor under the thread's monitor. The thread checks
 * that field every 100 ms and writes to the device only when it differs from what it last handled,
 * so rapid picks collapse into at most one write per pass. The thread starts in onActivityCreated,
 * and onDestroy tells it to stop.
 */
package app.concert.ticket;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.widget.ColorCircleView;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import app.util.AppUtil;
import app.bluetooth.DeviceConnector;
import ble.scan.model.OtaDevice;
import app.concert.model.EventState;

public class ColorPickerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    public ColorPickerView colorPicker;
    public ColorCircleView colorCircleView;
    public SeekBar brightnessBar;

    /**
     * Taken from the connector once when the screen starts; the thread keeps using this reference.
     */
    public OtaDevice device;
    public ColorUpdateThread colorThread;
    /**
     * Unscaled color last picked on the wheel, kept so a brightness change can reapply it; starts
     * as black.
     */
    public int selectedColor = 0;

    // Sends the latest pending color to the device, polling every 100 ms.
    public class ColorUpdateThread extends Thread {
        /**
         * Cleared by onDestroy; the loop ends after the pass in progress.
         */
        public boolean running = true;
        public int pendingColor = 0;

        @Override
        public void run() {
            // Starts equal to pendingColor's initial value, so nothing is written until a
            // different color is pending.
            int lastColor = 0;
            while (running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int color;
                // Locks the thread object, the same monitor updateColor holds while storing a new
                // color.
                synchronized (this) {
                    color = pendingColor;
                }

                if (lastColor != color) {
                    // With no device the change is simply marked as handled.
                    if (device != null) {
                        int r = Color.red(color);
                        int g = Color.green(color);
                        int b = Color.blue(color);
                        // A change seen while the device is not ready stays pending and is tried
                        // again on the next pass.
                        if (device.isReady()) {
                            device.writeConfig(r, g, b, 0);
                        } else {
                            continue;
                        }
                    }
                    lastColor = color;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_self, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(EventState.modeLabel);
        setBackButtonVisible(true);

        device = DeviceConnector.getInstance().device;

        colorPicker = (ColorPickerView) getView().findViewById(R.id.colorPickerView);
        colorCircleView = (ColorCircleView) getView().findViewById(R.id.color_view);

        colorPicker.setColorListener(new ColorEnvelopeListener() {
            @Override
            public void onColorSelected(ColorEnvelope colorEnvelope, boolean fromUser) {
                // Index 0 of the ARGB array is alpha and is dropped; 1 to 3 are red, green and
                // blue.
                int r = colorEnvelope.getArgb()[1];
                int g = colorEnvelope.getArgb()[2];
                int b = colorEnvelope.getArgb()[3];
                selectedColor = Color.rgb(r, g, b);
                updateColor(r, g, b);
            }
        });
        colorPicker.setLifecycleOwner(this);

        brightnessBar = (SeekBar) getView().findViewById(R.id.sb_bright);
        // Brightness starts at full, matching the label set next, so the first pick goes out
        // unscaled.
        brightnessBar.setProgress(100);
        TextView tv_bright = (TextView)getView().findViewById(R.id.tv_bright);
        tv_bright.setText("100 %");
        brightnessBar.setOnSeekBarChangeListener(this);

        // updateColor checks for a null thread, so a pick before this point is only drawn, not
        // queued.
        colorThread = new ColorUpdateThread();
        colorThread.start();
        AppUtil.trackScreen(getActivity(), "self");
    }

    @Override
    public void onDestroy() {

        // Stopping only sets the flag, so the thread may finish one more pass after the screen is
        // gone.
        if (colorThread != null) {
            colorThread.running = false;
            colorThread = null;
        }

        super.onDestroy();
    }

    /**
     * Scales each channel by the bar's progress as a percent with integer division. Example: r=200
     * at progress 55 gives 200*55/100 = 110.
     */
    public final void updateColor(int r, int g, int b) {
        int brightness = brightnessBar.getProgress();
        r = (r * brightness / 100);
        g = (g * brightness / 100);
        b = (b * brightness / 100);
        int brightColor = Color.rgb(r, g, b);
        colorCircleView.setColor(brightColor);

        if (colorThread != null) {
            synchronized (colorThread) {
                colorThread.pendingColor = brightColor;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView tv_bright = (TextView)getView().findViewById(R.id.tv_bright);
        tv_bright.setText(progress+" %");
        // Reapplies the stored unscaled pick, so moving the bar never compounds earlier scaling.
        updateColor(Color.red(selectedColor),Color.green(selectedColor),Color.blue(selectedColor));
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
