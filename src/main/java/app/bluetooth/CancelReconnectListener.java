/*
 * Handles the cancel choice of the reconnect dialog that DeviceConnector shows after a lost
 * connection, deciding how much of the fragment back stack to unwind.
 */
package app.bluetooth;

import android.content.DialogInterface;

import app.concert.ticket.BaseFragment;
import app.concert.ticket.ConcertTicketFragment;
import app.concert.ticket.PairingConfirmFragment;
import app.fragment.FragmentNavigator;

public class CancelReconnectListener implements DialogInterface.OnClickListener{
    public final DeviceConnector connector;

    public CancelReconnectListener(DeviceConnector connector){
        this.connector = connector;
    }
    // 팝업창 클릭리스너
    @Override
    public void onClick(DialogInterface dialog, int which){
        dialog.dismiss();

        BaseFragment current = FragmentNavigator.getCurrentFragment(connector.activity);
        if(current instanceof PairingConfirmFragment) {
            // With changeColor set on a pairing confirm screen, only that screen is popped, plus
            // the one beneath it unless that is a ConcertTicketFragment; every other case clears
            // the whole back stack.
            if (((PairingConfirmFragment) current).changeColor) {
                if (FragmentNavigator.getFragmentFromTop(connector.activity, 1) instanceof ConcertTicketFragment) {
                    // The ConcertTicketFragment directly below stays on screen, so one pop is
                    // enough here.
                    FragmentNavigator.popBackStack(connector.activity);
                } else {
                    FragmentNavigator.popBackStack(connector.activity);
                    FragmentNavigator.popBackStack(connector.activity);
                }
                return;
            }
        }

        FragmentNavigator.clearBackStack(connector.activity);
    }
}
