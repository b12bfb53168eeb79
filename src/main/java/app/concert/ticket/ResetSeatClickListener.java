/*
 * Hides the seat picker panel of a SeatInputFragment and sets its step indicator back to step 1,
 * the same effect as that screen's cancel button.
 */
package app.concert.ticket;

import android.view.View;

import com.lorrorex.enhypenapp.R;

import app.util.AppUtil;

public class ResetSeatClickListener implements View.OnClickListener {
	public final SeatInputFragment fragment;
	
	public ResetSeatClickListener(SeatInputFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		AppUtil.setStepIndicator(fragment.getView().findViewById(R.id.ll_step_layout), 1);
		fragment.getView().findViewById(R.id.select_seat).setVisibility(View.GONE);
	}
}
