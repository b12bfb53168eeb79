/*
 * Timer task for the PairingConfirmFragment LED cycle. Each tick picks the color at stepCount
 * modulo the color count, shows the matching stick drawable on the UI thread and writes that color
 * to the device. Once the device disconnects, it cancels the fragment's timer and sets it to null,
 * which lets message 100 start a new cycle later.
 */
package app.concert.ticket;

import android.graphics.Color;
import android.view.View;

import java.util.TimerTask;

public class LedCycleTask extends TimerTask {

    public final PairingConfirmFragment fragment;

    public LedCycleTask(PairingConfirmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // With 5 colors and stepCount 7, index is 2; stickDrawables needs at least as many entries
        // as colors.
        int index = fragment.stepCount % fragment.colors.length;
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new StickImageUpdater(fragment, index));
        }

        int r = Color.red(fragment.colors[index]);
        int g = Color.green(fragment.colors[index]);
        int b = Color.blue(fragment.colors[index]);

        // This check comes after the image update, so the tick that sees the disconnect still
        // changes the image but writes nothing and does not advance stepCount.
        if (!fragment.device.isConnected()) {
            fragment.timer.cancel();
            fragment.timer = null;
            return;
        }

        fragment.device.writeConfig(r, g, b, 0);
        fragment.stepCount++;

        // The bottom buttons are shown 500 ms after a color write, posted to the fragment's
        // handler rather than set from the timer thread.
        if (fragment.bottomButtons.getVisibility() != View.VISIBLE) {
            fragment.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.bottomButtons.setVisibility(View.VISIBLE);
                }
            }, 500);

        }
    }

}
