/*
 * Lets the user identify a ticket for one event, either by picking floor, area, row and seat on
 * four wheel pickers or by scanning a QR code. Each path sends a GET request whose reply goes to
 * SeatDownloadCallback or TicketDownloadCallback. On success, those callbacks fill the event's
 * seat fields and call downloadEventLibrary, which saves a file to the app's files directory and
 * hands the result to SeatUpdateCallback. The picker panel starts hidden at step 1. The input
 * buttons show it at step 2, and cancel or a tap on the panel hides it again.
 */
package app.concert.ticket;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorrorex.enhypenapp.R;

import io.itimetraveler.widget.adapter.PickerAdapter;
import io.itimetraveler.widget.picker.WheelPicker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.concert.model.EventInfo;
import app.concert.model.EventState;
import app.concert.network.FileDownloadTask;
import app.concert.network.HttpGetTask;
import app.fragment.FragmentNavigator;
import app.util.AppUtil;

public class SeatInputFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Feeds one wheel from the event's seatInfo: kind picks the label list, and max is the row
	 * count, which onActivityCreated sets to that list's size.
	 */
	public class SeatWheelAdapter extends PickerAdapter {
		// kind: 1 floor, 2 area, 3 row, 4 seat number
		public int kind;
		public int max = 0;
		
		public SeatWheelAdapter(int kind, int max) {
			this.max = max;
			this.kind = kind;
		}

		@Override
		public int numberOfRowsInComponent(int component) {
			return max;
		}

		@Override
		public String titleForRow(int component, int row) {
			// kind 1 to 3 selects floors, areas and rows, and any other value falls through to
			// seats. The component index is not used.
			ArrayList<String> labels = kind == 1 ? concert.seatInfo.floors : kind == 2 ? concert.seatInfo.areas : kind == 3 ? concert.seatInfo.rows : concert.seatInfo.seats;
			return labels.get(row);
		}
	}
	
	public EventInfo concert;
	public WheelPicker floorPicker;
	public WheelPicker areaPicker;
	public WheelPicker rowPicker;
	public WheelPicker numberPicker;
	
	public SeatInputFragment() {
	}

	public SeatInputFragment(EventInfo concert) {
		this.concert = concert;
	}

	// A screen the system recreates gets its event back from the saved state.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( savedInstanceState != null )
			concert = (EventInfo) savedInstanceState.getSerializable("concert");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("concert", concert);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleText(EventState.modeLabel);
		setBackButtonVisible(true);
		
		TextView tvTitle = (TextView) getView().findViewById(R.id.evt_title);
		TextView tvCity = (TextView) getView().findViewById(R.id.tv_city);
		TextView tvPlace = (TextView) getView().findViewById(R.id.tv_place);
		TextView tvDate = (TextView) getView().findViewById(R.id.tv_date);
		
		tvTitle.setText(concert.title);
		tvCity.setText(concert.canvasName);
		tvPlace.setText(concert.canvasDetailName);
		tvDate.setText(concert.getFormattedDate());
		
		// qrFlag chooses the two-button bar over the single-button bar. Listeners are set on the
		// buttons of both bars, whichever is visible.
		if ( concert.qrFlag ) {
			getView().findViewById(R.id.ll_two_buttons).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.ll_one_button).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.ll_one_button).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.ll_two_buttons).setVisibility(View.GONE);
		}
		
		getView().findViewById(R.id.btn_input_seat).setOnClickListener(this);
		getView().findViewById(R.id.btn_qrcode_scan).setOnClickListener(this);
		getView().findViewById(R.id.btn_input_seat2).setOnClickListener(this);
		getView().findViewById(R.id.btn_seat_ok).setOnClickListener(this);
		getView().findViewById(R.id.btn_seat_cancel).setOnClickListener(this);
		
		getView().findViewById(R.id.ll_step_2_seat).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.select_seat).setVisibility(View.GONE);
		
		// The pickers and the panel's tap-to-hide listener are set up only when seatInfo exists. A
		// null list gives a wheel with zero rows.
		if ( concert.seatInfo != null ) {
			int numFloors = (concert.seatInfo.floors == null ? 0 : concert.seatInfo.floors.size());
			int numAreas = (concert.seatInfo.areas == null ? 0 : concert.seatInfo.areas.size());
			int numRows = (concert.seatInfo.rows == null ? 0 : concert.seatInfo.rows.size());
			int numSeats = (concert.seatInfo.seats == null ? 0 : concert.seatInfo.seats.size());
			
			floorPicker = (WheelPicker) getView().findViewById(R.id.wp_floor);
			floorPicker.setAdapter(new SeatWheelAdapter(1, numFloors));
			areaPicker = (WheelPicker) getView().findViewById(R.id.wp_area);
			areaPicker.setAdapter(new SeatWheelAdapter(2, numAreas));
			rowPicker = (WheelPicker) getView().findViewById(R.id.wp_row);
			rowPicker.setAdapter(new SeatWheelAdapter(3, numRows));
			numberPicker = (WheelPicker) getView().findViewById(R.id.wp_number);
			numberPicker.setAdapter(new SeatWheelAdapter(4, numSeats));
			
			getView().findViewById(R.id.select_seat).setOnClickListener(new ResetSeatClickListener(this));
		}
		
		AppUtil.setStepIndicator(getView().findViewById(R.id.ll_step_layout), 1);
		
		ImageView iv = (ImageView) getView().findViewById(R.id.iv_logo); 
		Glide.with(this)
			.load(concert.imageUrl).centerCrop()
			.into(iv);
		
		AppUtil.trackScreen(getActivity(), "concert_ticket_prepare");
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_input_seat:
		case R.id.btn_input_seat2:
			FragmentNavigator.disableViewTemporarily(view);
            AppUtil.setStepIndicator(getView().findViewById(R.id.ll_step_layout), 2);
            AppUtil.trackScreen(getActivity(), "concert_ticket_manual");
            // Showing the select_seat panel moves the screen to step 2. Cancel, or a tap on the
            // panel through ResetSeatClickListener, reverses both.
            getView().findViewById(R.id.select_seat).setVisibility(View.VISIBLE);
			break;
		case R.id.btn_qrcode_scan:
			FragmentNavigator.disableViewTemporarily(view);
            // When checkPermission returns false the scanner is not opened here.
            // onRequestPermissionsResult opens it once the camera grant arrives under
            // ScanFragment.PERM_CAMERA_QR.
            if ( AppUtil.checkPermission(this, Manifest.permission.CAMERA, ScanFragment.PERM_CAMERA_QR) )
            	FragmentNavigator.addFragment(view, this, new QrScanFragment(1, libraryDownloadCallback));
			break;
		case R.id.btn_seat_cancel:
            AppUtil.setStepIndicator(getView().findViewById(R.id.ll_step_layout), 1);
            getView().findViewById(R.id.select_seat).setVisibility(View.GONE);
			break;
		case R.id.btn_seat_ok:
			FragmentNavigator.disableViewTemporarily(view);
			
			// Each label is the entry at its wheel's first selected position, or "" when its list
			// is null or empty. This branch needs the seatInfo and pickers built in
			// onActivityCreated.
			final String selectedFloor = ((concert.seatInfo.floors != null && concert.seatInfo.floors.size() > 0) ? concert.seatInfo.floors.get(floorPicker.getSelectedPositions()[0]) : "");
			final String selectedArea = ((concert.seatInfo.areas != null && concert.seatInfo.areas.size() > 0) ? concert.seatInfo.areas.get(areaPicker.getSelectedPositions()[0]) : "");
			final String selectedRow = ((concert.seatInfo.rows != null && concert.seatInfo.rows.size() > 0) ? concert.seatInfo.rows.get(rowPicker.getSelectedPositions()[0]) : "");
			final String selectedSeat = ((concert.seatInfo.seats != null && concert.seatInfo.seats.size() > 0) ? concert.seatInfo.seats.get(numberPicker.getSelectedPositions()[0]) : "");
			
			// The confirm text is formatted with the four labels in floor, area, row, seat order.
			// The request is sent only from the confirm button.
			AppUtil.showConfirmDialog(getContext(), getString(R.string.seat_alert_title), getResources().getString(R.string.seat_alert_confirm, selectedFloor, selectedArea, selectedRow, selectedSeat), getString(R.string.confirm), getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String floor = (selectedFloor == null ? "" : selectedFloor);
					String area = (selectedArea == null ? "" : selectedArea);
					String row = (selectedRow == null ? "" : selectedRow);
					String seat = (selectedSeat == null ? "" : selectedSeat);

					showLoading();
					
					HttpGetTask hgt = new HttpGetTask();
					// Each label is URL-encoded, so "3F A" goes out as "3F+A". The event start
					// time is formatted as yyyyMMddHHmm in the device's default time zone.
					String[] params = { String.format("http://concert-api.example:8080/api/lib-down?event_id=%d&type=seat&floor=%s&area=%s&row=%s&seat=%s&date=%s", concert.eventId, encodeQueryValue(floor), encodeQueryValue(area), encodeQueryValue(row), encodeQueryValue(seat), new SimpleDateFormat("yyyyMMddHHmm").format(new Date(concert.startDate))) , "" };
					hgt.listener = new SeatDownloadCallback(SeatInputFragment.this);
					hgt.execute(params);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateContent(inflater, R.layout.fragment_concert_seat_input, container);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionList, int[] grantResults) {
		switch (requestCode) {
		case ScanFragment.PERM_CAMERA_QR:
			if (permissionList != null && permissionList.length > 0
					&& permissionList[0].equals(Manifest.permission.CAMERA)) {
				// Only the first permission and its first grant result are checked. No view is
				// passed to addFragment because the scanner opens from this callback, not from a
				// click.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					FragmentNavigator.addFragment(null, this, new QrScanFragment(1, libraryDownloadCallback));
				}
			}
			break;
		}
	}
	
	public QrScanFragment.ResultCallback libraryDownloadCallback = new QrScanFragment.ResultCallback() {
		@Override
		public void onResult(int resultCode, String data) {
			// Only result code 0 sends a request, using the scanned text as ticket_id; other codes
			// do nothing.
			if ( resultCode == 0 ) {
				int eventId = concert.eventId;
				String uuid = data;
				
				HttpGetTask hgt = new HttpGetTask();
				String[] params = { String.format("http://concert-api.example:8080/api/lib-down?event_id=%d&ticket_id=%s&date=%s", eventId, encodeQueryValue(uuid), new SimpleDateFormat("yyyyMMddHHmm").format(new Date(concert.startDate))), "" };
				hgt.listener = new TicketDownloadCallback(SeatInputFragment.this);
				hgt.execute(params);
			}
		}
	};
	
	/**
	 * Returns null for null, and otherwise the UTF-8 form encoding. UTF-8 is a standard Java
	 * charset, so the IllegalStateException path is not expected to run.
	 */
	private static String encodeQueryValue(String value) {
		if ( value == null ) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Shows the loading view again after the lookup callback hid it, then downloads url into
	 * event.lib in the activity's files directory with SeatUpdateCallback as the listener. The
	 * fragment must still be attached because getActivity is used.
	 */
	public static void downloadEventLibrary(SeatInputFragment fragment, String url) {
		fragment.showLoading();
		
		FileDownloadTask fd = new FileDownloadTask(fragment.getActivity(), new File(fragment.getActivity().getFilesDir(), "event.lib"));
		fd.listener = new SeatUpdateCallback(fragment);
		String[] params = { url };
		fd.execute(params);
	}
}
