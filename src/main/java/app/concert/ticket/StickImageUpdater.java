/*
 * A Runnable that sets the fragment's stick image to the drawable at the index LedCycleTask
 * picked; it is run on the UI thread because it changes a view.
 */
package app.concert.ticket;

public class StickImageUpdater implements Runnable {

    public final PairingConfirmFragment fragment;
    public final int index;

    public StickImageUpdater(PairingConfirmFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void run() {
        fragment.stickImage.setImageResource(fragment.stickDrawables[index]);
    }
}
