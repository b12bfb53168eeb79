/*
 * Handles the ticket registration reply for PairingConfirmFragment. It hides the loading
 * indicator, then, for a JSON body whose "code" is 201, replaces the pairing screen with
 * ConcertEndFragment built from pairingInfo. Any other code or a request failure shows the server
 * error alert.
 */
package app.concert.ticket;

import org.json.JSONObject;

import app.concert.network.HttpCallback;
import app.fragment.FragmentNavigator;
import app.util.AppUtil;

import com.lorrorex.enhypenapp.R;

public class TicketRegisterCallback implements HttpCallback {

    public final PairingConfirmFragment fragment;

    public TicketRegisterCallback(PairingConfirmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String response) {
        fragment.hideLoading();
        // A null body leaves the screen as it is; a reply that cannot be read shows the server
        // error alert, as a non-201 code does.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // The code comes from the JSON body, not the HTTP status; a missing "code" key
                // throws JSONException, which the catch below turns into the alert.
                int resultStatus = json.getInt("code");
                if (resultStatus == 201) {
                    FragmentNavigator.addFragmentDelayedRemove(null, fragment,
                            new ConcertEndFragment(fragment.pairingInfo), true);
                } else {
                    AppUtil.showAlert(fragment.getActivity(), R.string.alertdialog_server_errorcode_message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtil.showAlert(fragment.getActivity(), R.string.alertdialog_server_errorcode_message);
            }
        }
    }

    @Override
    public void onFailure(int status, String msg) {
        fragment.hideLoading();
        // status and msg are not used; every failure shows the same alert.
        AppUtil.showAlert(fragment.getActivity(), R.string.alertdialog_server_errorcode_message);
    }

}
