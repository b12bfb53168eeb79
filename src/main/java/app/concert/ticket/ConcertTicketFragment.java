/*
 * Shows a stored concert ticket with its event details and seat fields, and lets the user either
 * clear the seat and enter it again or confirm it and move on to the device step. The ticket and
 * the authRequired flag come from the constructor or, after recreation, from the saved state, and
 * onSaveInstanceState writes them back under the same keys. onActivityCreated fills the views and
 * replaces null or literal "null" seat fields with empty strings before showing them. Reset clears
 * the per-event seat preference and opens SeatInputFragment. Confirm opens ScanFragment when no
 * device is connected, or PairingConfirmFragment with the connected device.
 */
package app.concert.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrorex.enhypenapp.R;
import com.bumptech.glide.Glide;

import app.bluetooth.DeviceConnector;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.concert.model.EventInfo;
import app.concert.model.EventState;
import app.util.AppUtil;

public class ConcertTicketFragment extends BaseFragment implements View.OnClickListener {


    public EventInfo ticket;
    public boolean authRequired = false;

    /**
     * The fragment framework calls this no-argument constructor when it recreates the screen;
     * ticket and authRequired are then filled in onCreate from the saved bundle.
     */
    public ConcertTicketFragment() {
    }

    /**
     * With authRequired set, the header back button and the system back both jump to the concert
     * list instead of popping the back stack.
     */
    public ConcertTicketFragment(EventInfo ticket, boolean authRequired) {
        this.ticket = ticket;
        this.authRequired = authRequired;
    }

    // A screen the system recreates gets its ticket back from the saved state.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The keys "ticket" and "authRequired" must match those written in
            // onSaveInstanceState, or a recreated screen gets a null ticket and onActivityCreated
            // fails on it.
            ticket = (EventInfo) savedInstanceState.getSerializable("ticket");
            authRequired = savedInstanceState.getBoolean("authRequired");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("ticket", ticket);
        outState.putBoolean("authRequired", authRequired);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_concert_seat_ok, container);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is read from the shared static EventState.modeLabel, not from the ticket.
        setTitleText(EventState.modeLabel);
        setBackButtonVisible(true);

        TextView tvEvtTitle = getView().findViewById(R.id.evt_title);
        TextView tvCity = getView().findViewById(R.id.tv_city);
        TextView tvPlace = getView().findViewById(R.id.tv_place);
        TextView tvDate = getView().findViewById(R.id.tv_date);
        tvEvtTitle.setText(ticket.title);
        tvCity.setText(ticket.canvasName);
        tvPlace.setText(ticket.canvasDetailName);
        tvDate.setText(ticket.getFormattedDate());

        // This screen always shows the seat panel, so the layout's no-seat panel is hidden.
        getView().findViewById(R.id.ll_no_seat).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_seat_info).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.btn_reset).setOnClickListener(this);
        getView().findViewById(R.id.btn_confirm).setOnClickListener(this);

        // A field holding null or the text "null" becomes an empty string, so neither the views
        // nor the confirm dialog's formatted message show the word null. The ticket object itself
        // is changed, so the next screens that receive it see the empty strings too.
        if(ticket.section == null || ticket.section.equals("null")) {
            ticket.section = "";
        }
        if(ticket.row == null || ticket.row.equals("null")) {
            ticket.row = "";
        }
        if(ticket.seat == null || ticket.seat.equals("null")) {
            ticket.seat = "";
        }
        if(ticket.remark == null || ticket.remark.equals("null")) {
            ticket.remark = "";
        }
        TextView tvFloor = getView().findViewById(R.id.tv_floor);
        TextView tvArea = getView().findViewById(R.id.tv_area);
        TextView tvRow = getView().findViewById(R.id.tv_row);
        TextView tvSeat = getView().findViewById(R.id.tv_seat);
        // Fields map to views in this order: section to floor, row to area, seat to row and remark
        // to seat. The confirm dialog formats the same four fields in the same order.
        tvFloor.setText(ticket.section);
        tvArea.setText(ticket.row);
        tvRow.setText(ticket.seat);
        tvSeat.setText(ticket.remark);
        // Marks step 3 in the step indicator.
        AppUtil.setStepIndicator(getView().findViewById(R.id.ll_step_layout),
                3);

        ImageView ivLogo = getView().findViewById(R.id.iv_logo);
        // Glide ties the image load to this fragment's lifecycle, and centerCrop fills the logo
        // view.
        Glide.with(this).load(ticket.imageUrl).centerCrop().into(ivLogo);

        AppUtil.trackScreen(getActivity(), "concert_ticket_confirm");
    }

    @Override
    public void navigateBack() {
        if (authRequired) {
            // With authRequired set, back builds a fresh list from EventState.events and removes
            // this screen after a delay, rather than popping the back stack.
            FragmentNavigator.addFragmentDelayedRemove(null, this, new ConcertListFragment(EventState.events), true);
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (authRequired) {
            // Each back press while authRequired is set navigates to the list again.
            FragmentNavigator.addFragmentDelayedRemove(null, this, new ConcertListFragment(EventState.events), true);
            return true;
        } else {
            // Returning false leaves the back press to the default handling.
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                AppUtil.showConfirmDialog(getContext(), R.string.seat_alert_title, R.string.seat_alert_reset, R.string.confirm, R.string.cancel,
                        (dialog, which) -> {
                            dialog.dismiss();
                            // Empties the per-event preference that SeatUpdateCallback writes as
                            // count/section/row/seat/remark, then replaces this screen with seat
                            // input for the same ticket.
                            GlobalPrefs.putGlobalString(getContext(), "SEAT_" + ticket.eventId, "");
                            FragmentNavigator.addFragmentDelayedRemove(null, ConcertTicketFragment.this, new SeatInputFragment(ticket), true);
                        },
                        (dialog, which) -> dialog.dismiss());
                break;
            case R.id.btn_confirm:
                AppUtil.showConfirmDialog(
                        getContext(),
                        getString(R.string.seat_alert_libdown_title),
                        getResources().getString(R.string.seat_alert_libdown, ticket.section, ticket.row, ticket.seat, ticket.remark),
                        getString(R.string.confirm),
                        getString(R.string.cancel),
                        (dialog, which) -> {
                            dialog.dismiss();
                            BaseFragment fragment;
                            // The connection state picks the next step: with no connected device
                            // the user scans first; with one, pairing confirmation gets that
                            // device, true and the ticket.
                            if (!DeviceConnector.getInstance().isConnected()) {
                                fragment = new ScanFragment(ticket);
                            } else {
                                fragment = new PairingConfirmFragment(DeviceConnector.getInstance().device, true, ticket);
                            }
                            // This path uses addFragment, unlike reset, which uses the
                            // delayed-remove variant.
                            FragmentNavigator.addFragment(null, ConcertTicketFragment.this, fragment);
                        },
                        (dialog, which) -> dialog.dismiss()
                );
                break;
        }
    }

}
