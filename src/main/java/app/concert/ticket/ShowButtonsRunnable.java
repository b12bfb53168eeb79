/*
 * A posted task that shows the scan screen's bottom buttons through
 * ScanFragment.setButtonsVisible.
 */
package app.concert.ticket;

public class ShowButtonsRunnable implements Runnable
{
	public ShowButtonsRunnable(ScanFragment f)
	{
		this.fragment = f;
	}

	public final ScanFragment fragment;

	@Override
	public void run() {
		ScanFragment.setButtonsVisible(this.fragment, true);
	}
}
