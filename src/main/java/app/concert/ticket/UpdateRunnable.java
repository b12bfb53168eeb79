/*
 * Runnable that refreshes a fragment's header battery indicator when run.
 */
package app.concert.ticket;

public class UpdateRunnable implements Runnable  {

    public final BaseFragment fragment;

    public UpdateRunnable(BaseFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void run() {
        fragment.updateBatteryIcon();

    }
}
