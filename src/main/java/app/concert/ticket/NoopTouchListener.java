/*
 * Touch listener that consumes every touch and does nothing with it; the fragment argument is not
 * kept.
 */
package app.concert.ticket;

import android.view.MotionEvent;
import android.view.View;

public class NoopTouchListener implements View.OnTouchListener {
    public NoopTouchListener(BaseFragment baseFragment) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
