/*
 * Handles the seat update reply for SeatInputFragment. On success it saves the seat, hides the
 * seat selector, opens ConcertTicketFragment without authRequired and removes the input screen
 * after a delay. An error only hides the loading indicator.
 */
package app.concert.ticket;

import android.view.View;

import app.concert.network.DownloadListener;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;

import com.lorrorex.enhypenapp.R;

public class SeatUpdateCallback implements DownloadListener {

    public final SeatInputFragment fragment;

    public SeatUpdateCallback(SeatInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDownloadSuccess(String response) {
        fragment.hideLoading();
        // The value is count, section, row, seat and remark joined by "/": count 2, section "A",
        // row "3", seat "12" and remark "" give "2/A/3/12/". A null field is written as the text
        // null.
        GlobalPrefs.putGlobalString(fragment.getContext(), "SEAT_" + fragment.concert.eventId, fragment.concert.count + "/" + fragment.concert.section + "/" + fragment.concert.row + "/" + fragment.concert.seat + "/" + fragment.concert.remark);
        fragment.getView().findViewById(R.id.select_seat).setVisibility(View.GONE);
        FragmentNavigator.addFragment(null, fragment, new ConcertTicketFragment(fragment.concert, false));
        FragmentNavigator.removeFragmentDelayed(fragment);
    }

    @Override
    public void onDownloadError(String message) {
        // The user stays on the input screen and sees no message.
        fragment.hideLoading();
    }

}
