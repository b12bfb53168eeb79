/*
 * Shows the last step for one event: venue, date and the stored seat labels, with one of two
 * bottom button bars. The event and the button choice come from a constructor or, after
 * recreation, from saved state, and onActivityCreated renders them. The screen also writes the
 * event id to the fw_event preference, which ConcertListFragment checks before reopening this
 * screen. Resetting the seat clears that preference and the saved seat, then swaps in
 * SeatInputFragment; confirm and go-main clear the whole back stack.
 */
package app.concert.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.MainActivity;

import app.concert.model.EventInfo;
import app.concert.model.EventState;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.util.AppUtil;

public class ConcertEndFragment extends BaseFragment implements View.OnClickListener {
	public EventInfo concert;
	/**
	 * When true, the second bottom button bar is shown. ConcertListFragment passes true when it
	 * reopens an event whose id matches fw_event.
	 */
	public boolean useSecondButtons = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleText(EventState.modeLabel);
		setBackButtonVisible(true);

		TextView tvCity = (TextView) getView().findViewById(R.id.tv_city);
		TextView tvPlace = (TextView) getView().findViewById(R.id.tv_place);
		TextView tvDate = (TextView) getView().findViewById(R.id.tv_date);
		
		tvCity.setText(concert.canvasName);
		tvPlace.setText(concert.canvasDetailName);
		tvDate.setText(concert.getFormattedDate());
		
		getView().findViewById(R.id.ll_no_seat).setVisibility(View.GONE);
		getView().findViewById(R.id.ll_seat_info).setVisibility(View.VISIBLE);
		
		getView().findViewById(R.id.btn_confirm).setOnClickListener(this);
		getView().findViewById(R.id.btn_resetseat).setOnClickListener(this);
		getView().findViewById(R.id.btn_gomain).setOnClickListener(this);
		
		// A missing value and the literal text "null" both become an empty string on the shared
		// event object. The four fields then go to the floor, area, row and seat views, which is
		// the order in which the download callbacks fill them from the reply.
		if ( concert.section == null || concert.section.equals("null") ) concert.section = "";
		if ( concert.row == null || concert.row.equals("null") ) concert.row = "";
		if ( concert.seat == null || concert.seat.equals("null") ) concert.seat = "";
		if ( concert.remark == null || concert.remark.equals("null") ) concert.remark = "";
		
		((TextView)getView().findViewById(R.id.tv_floor)).setText(concert.section);
		((TextView)getView().findViewById(R.id.tv_area)).setText(concert.row);
		((TextView)getView().findViewById(R.id.tv_row)).setText(concert.seat);
		((TextView)getView().findViewById(R.id.tv_seat)).setText(concert.remark);
		
		GlobalPrefs.getGlobalString(getContext(), "SEAT_" + concert.eventId);
		
		AppUtil.setStepIndicator(getView().findViewById(R.id.ll_step_layout), 4);
		
		if ( useSecondButtons ) {
			getView().findViewById(R.id.ll_bottom_buttons_2).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.ll_bottom_buttons_2).setVisibility(View.GONE);
			getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.VISIBLE);
		}
		
		AppUtil.trackScreen(getActivity(), "concert_step_end");
		
		// Records this event id for ConcertListFragment, which compares it with a tapped event to
		// come straight back here.
		GlobalPrefs.putGlobalString(getContext(), "fw_event", Integer.toString(concert.eventId));
	}
	
	/**
	 * This constructor leaves concert null, so a screen built this way needs onCreate to restore
	 * it before onActivityCreated reads it.
	 */
	public ConcertEndFragment() {
	}

	public ConcertEndFragment(EventInfo concert) {
		this.concert = concert;
	}
	
	public ConcertEndFragment(EventInfo concert, boolean useSecondButtons) {
		this.concert = concert;
		this.useSecondButtons = useSecondButtons;
	}

	// A screen the system recreates gets its event back from the saved state.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( savedInstanceState != null ) {
			concert = (EventInfo) savedInstanceState.getSerializable("concert");
			useSecondButtons = savedInstanceState.getBoolean("useSecondButtons");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("concert", concert);
		outState.putBoolean("useSecondButtons", useSecondButtons);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateContent(inflater, R.layout.fragment_concert_end, container);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.btn_resetseat:
			// With the saved seat and fw_event blanked, the list screen sends this event to seat
			// input next time.
			GlobalPrefs.putGlobalString(getContext(), "SEAT_" + concert.eventId, "");
			GlobalPrefs.putGlobalString(getContext(), "fw_event", "");
			// The replacement is added first, and this screen is removed afterwards with a delay.
			FragmentNavigator.addFragment(v, this, new SeatInputFragment(concert));
			FragmentNavigator.removeFragmentDelayed(this);
			break;
		case R.id.btn_confirm:
		case R.id.btn_gomain:
			// Both buttons return to the root by clearing the back stack. The cast requires the
			// host activity to be MainActivity.
			FragmentNavigator.clearBackStack((MainActivity) getActivity());
			break;
		}
	}
}
