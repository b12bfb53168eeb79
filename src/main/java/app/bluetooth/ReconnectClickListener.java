/*
 * Handles the confirm choice of the reconnect dialog by bringing the user to a ScanFragment,
 * reusing one already on screen or directly below the top when there is one.
 */
package app.bluetooth;

import android.content.DialogInterface;

import app.concert.model.EventInfo;
import app.concert.ticket.BaseFragment;
import app.concert.ticket.PairingConfirmFragment;
import app.concert.ticket.ScanFragment;
import app.fragment.FragmentNavigator;

public class ReconnectClickListener implements DialogInterface.OnClickListener{
    public final DeviceConnector connector;

    public ReconnectClickListener(DeviceConnector connector){
        this.connector = connector;
    }
	// 팝업창 클릭리스너
	@Override
	public void onClick(DialogInterface dialog, int which){
		dialog.dismiss();

        BaseFragment current = FragmentNavigator.getCurrentFragment(connector.activity);
        if(current instanceof PairingConfirmFragment){
            BaseFragment previous = FragmentNavigator.getFragmentFromTop(connector.activity, 1);

            // With a non-scan screen below, a new ScanFragment carries the pairing info forward
            // and the pairing confirm screen is removed 300 ms later, after the slide-in.
            if(previous != null) {
                if (previous instanceof ScanFragment) {
                    FragmentNavigator.popBackStack(connector.activity);
                } else {
                    EventInfo info = ((PairingConfirmFragment)current).pairingInfo;
                    FragmentNavigator.replaceFragment(null, connector.activity, new ScanFragment(info));
                    FragmentNavigator.removeFragmentDelayed(current);
                }
            }else {
                // With nothing below, the new scan screen is added and every other non-main screen
                // is removed 300 ms later.
                FragmentNavigator.replaceFragmentDelayedRemove(null, connector.activity, new ScanFragment(),true);
            }
        }else if(current instanceof ScanFragment) {
            // do nothing
        }else{
            FragmentNavigator.replaceFragmentDelayedRemove(null, connector.activity, new ScanFragment(),true);
        }
	}
}
