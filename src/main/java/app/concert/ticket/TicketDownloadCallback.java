/*
 * Handles the server reply to a ticket lookup made from a scanned QR value in SeatInputFragment,
 * with the same steps as the manual seat lookup. Code 200 fills the event's count, section, row,
 * seat and remark from the info object's ticket_idx, floor, area, row and seat, then passes path
 * to downloadEventLibrary. Other codes, exceptions and failures show the no-data alert.
 */
package app.concert.ticket;

import com.lorrorex.enhypenapp.R;

import org.json.JSONObject;

import app.concert.network.HttpCallback;
import app.util.AppUtil;

public class TicketDownloadCallback implements HttpCallback {
	public final SeatInputFragment fragment;
	
	public TicketDownloadCallback(SeatInputFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(String s) {
		fragment.hideLoading();
		
		try {
			// A null body ends with the loading view hidden and no alert.
			if ( s != null ) {
				JSONObject jsonObject = new JSONObject(s);
				int code = jsonObject.getInt("code");
				if ( code == 200 ) {
                    String path = jsonObject.getString("path");
                    JSONObject detail = jsonObject.getJSONObject("info");
                    
                    fragment.concert.count = detail.getInt("ticket_idx");
                    fragment.concert.section = detail.getString("floor");
                    fragment.concert.row = detail.getString("area");
                    fragment.concert.seat = detail.getString("row");
                    fragment.concert.remark = detail.getString("seat");
                    
                    SeatInputFragment.downloadEventLibrary(fragment, path);
                } else {
                	AppUtil.showAlert(fragment.getActivity(), R.string.seat_alert_title, R.string.seat_alert_no_data);
				}
			}
		} catch (Exception ex) {
			// A missing key or malformed JSON ends here and gets the same alert as a non-200 code.
			ex.printStackTrace();
			AppUtil.showAlert(fragment.getActivity(), R.string.seat_alert_title, R.string.seat_alert_no_data);
		}
	}
	
	@Override
	public void onFailure(int status, String error) {
		fragment.hideLoading();
		AppUtil.showAlert(fragment.getActivity(), R.string.seat_alert_title, R.string.seat_alert_no_data);
	}
}
