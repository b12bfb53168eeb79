/*
 * Lists events as a flippable card stack and routes a tapped event to one of three screens. The
 * fragment copies the event list, keeps it in saved state and hands it to ConcertListAdapter,
 * which builds one card per event with a D-day count, venue, date and logo. Each card's select
 * button reads the per-event "SEAT_" preference. With no saved seat it opens SeatInputFragment.
 * With a saved seat it loads that seat into the event, then opens ConcertEndFragment when fw_event
 * names the same event, or ConcertTicketFragment otherwise.
 */
package app.concert.ticket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.bartoszlipinski.flippablestackview.StackPageTransformer;
import com.bumptech.glide.Glide;
import com.lorrorex.enhypenapp.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.concert.model.EventInfo;
import app.concert.model.EventState;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.util.AppUtil;

public class ConcertListFragment extends BaseFragment {
	/**
	 * The page key is the inflated card view itself, which is why isViewFromObject compares by
	 * identity and destroyItem removes the object as a view.
	 */
	public class ConcertListAdapter extends PagerAdapter {
		public LayoutInflater inflater;
		public ArrayList<EventInfo> concerts;

		public ConcertListAdapter(Context context, ArrayList<EventInfo> concerts) {
			super();
			this.concerts = concerts;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return concerts.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	
		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			// The card is inflated without a parent and added to the container by hand at the end,
			// as instantiateItem has to do.
			final View layout = inflater.inflate(R.layout.item_concertlist, null, false);
			TextView tvTitle = (TextView) layout.findViewById(R.id.tv_title);
			TextView tvDday = (TextView) layout.findViewById(R.id.tv_dday);
			TextView tvCity = (TextView) layout.findViewById(R.id.tv_city);
			TextView tvPlace = (TextView) layout.findViewById(R.id.tv_place);
			TextView tvDate = (TextView) layout.findViewById(R.id.tv_date);
			ImageView ivLogo = (ImageView) layout.findViewById(R.id.iv_logo);
			
			EventInfo d = concerts.get(position);
			
			Calendar calendar = d.getCalendar();
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so one is added here and taken off again in today.set.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			Calendar today = Calendar.getInstance();
			long mills = today.getTimeInMillis();
			
			// Only the year, month and day change, so the current time of day stays and the
			// difference is whole days. For an event three days ahead, 259,200,000 ms divided by
			// 86,400,000 ms per day gives 3, shown as "D-3".
			today.set(year, month - 1, day);
			long dday = (today.getTimeInMillis() - mills) / (24*3600*1000);
			
			tvTitle.setText(d.title);
			tvDday.setText("D-" + dday);
			tvCity.setText(d.canvasName);
			tvPlace.setText(d.canvasDetailName);
			tvDate.setText(d.getFormattedDate());
			
			// Glide bound to this fragment ties the logo load to the fragment's lifecycle.
			Glide.with(ConcertListFragment.this)
				.load(d.logoUrl).centerCrop()
				.into(ivLogo);
			
			View select = layout.findViewById(R.id.tv_select);
			// The event is stored on the view's tag, and the listener reads it back from the
			// clicked view.
			select.setTag(d);
			select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventInfo data = (EventInfo) v.getTag();
					// saved seat format: count/section/row/seat/remark
					String savedSeat = GlobalPrefs.getGlobalString(ConcertListFragment.this.getContext(), "SEAT_" + data.eventId);
					if ( savedSeat != null && savedSeat.length() != 0 ) {
						// The -1 limit keeps trailing empty parts, so "2/A/3//" gives five items
						// with the last two empty. A value with fewer than five parts, or with a
						// non-numeric first part, throws here.
						String[] d = savedSeat.split("/", -1);
						data.count = Integer.parseInt(d[0]);
						data.section = d[1];
						data.row = d[2];
						data.seat = d[3];
						data.remark = d[4];
						
						String fwEvent = GlobalPrefs.getGlobalString(ConcertListFragment.this.getContext(), "fw_event");
						if ( fwEvent != null && fwEvent.equals(Integer.toString(data.eventId)) ) {
							FragmentNavigator.addFragment(v, ConcertListFragment.this, new ConcertEndFragment(data, true));
							return;
						} else {
							FragmentNavigator.addFragment(v, ConcertListFragment.this, new ConcertTicketFragment(data, false));
						}
					} else {
						FragmentNavigator.addFragment(v, ConcertListFragment.this, new SeatInputFragment(data));
					}
				}
			});
			
			container.addView(layout);
			return layout;
		}
	}
	
	public ArrayList<EventInfo> concerts;
	public ConcertListAdapter adapter;
	public FlippableStackView stackView;
	
	public ConcertListFragment() {
	}

	/**
	 * The given list is copied, so later changes to the caller's list do not change the stack.
	 */
	public ConcertListFragment(ArrayList<EventInfo> list) {
		concerts = new ArrayList<EventInfo>();
		concerts.clear();
		concerts.addAll(list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleText(EventState.modeLabel);
		setBackButtonVisible(true);
		
		stackView = (FlippableStackView) getView().findViewById(R.id.stack_view);
		stackView.setRotation(180);
		adapter = new ConcertListAdapter(getContext(), concerts);
		
		stackView.setAdapter(adapter);
		
		// initStack receives the event count before the adapter is refreshed.
		stackView.initStack(concerts.size(), StackPageTransformer.Orientation.HORIZONTAL);
		adapter.notifyDataSetChanged();
		
		AppUtil.trackScreen(getActivity(), "concert_list");
	}

	// A screen the system recreates gets its events back from the saved state.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( savedInstanceState != null )
			concerts = (ArrayList<EventInfo>) savedInstanceState.getSerializable("concerts");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("concerts", concerts);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateContent(inflater, R.layout.fragment_concertlist, container);
	}

}
