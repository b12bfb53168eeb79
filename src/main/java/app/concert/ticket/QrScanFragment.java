/*
 * Shows a single-shot QR scanner screen and hands the outcome to a ResultCallback when its view is
 * destroyed. onActivityCreated does the setup: it takes the title from EventState.modeLabel,
 * chooses the analytics screen name by this fragment's own mode, and shows the step indicator only
 * when EventState.mode is 1. It then starts decodeSingle with a QrBarcodeCallback. The scanner is
 * resumed and paused with the fragment. A successful scan sets resultCode to 0; cancel or back
 * leaves -1 and "".
 */
package app.concert.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrorex.enhypenapp.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.util.AppUtil;
import app.concert.model.EventState;

public class QrScanFragment extends BaseFragment implements View.OnClickListener {

    public interface ResultCallback {
        void onResult(int code, String resultText);
    }

    public DecoratedBarcodeView scannerView;
    public int mode;
    /**
     * -1 means no scan happened, and QrBarcodeCallback sets 0 on a decode.
     */
    public int resultCode = -1;
    public String resultText = "";
    public ResultCallback callback;

    // a recreated scanner has no caller to hand its result to
    public QrScanFragment() {
    }

    public QrScanFragment(int mode, ResultCallback resultCallback) {
        this.mode = mode;
        this.callback = resultCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_qr_scan, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setTitleText(EventState.modeLabel);
        // This uses the constructor's mode, while the step indicator below reads EventState.mode,
        // so the two checks can disagree.
        if(this.mode == 1) {
            AppUtil.trackScreen(getActivity(), "concert_ticket_qrcode");
        } else {
            AppUtil.trackScreen(getActivity(), "device_qrcode");
        }
        setBackButtonVisible(true);
        View v = getView();

        // the step indicator is only shown in concert mode
        if (EventState.mode == 1) {
            v.findViewById(R.id.fl_step).setVisibility(View.VISIBLE);
            // Marks step 2 in the indicator.
            AppUtil.setStepIndicator(getView().findViewById(R.id.ll_step_layout), 2);
        } else {
            v.findViewById(R.id.fl_step).setVisibility(View.GONE);
        }

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        scannerView = v.findViewById(R.id.db_qr);
        scannerView.setStatusText("");
        // Hides the viewfinder overlay, leaving the plain camera preview.
        scannerView.getViewFinder().setVisibility(View.INVISIBLE);
        // decodeSingle stops after the first decoded code and calls the callback once.
        scannerView.decodeSingle(new QrBarcodeCallback(this));

    }
    @Override
    public void onResume() {
        super.onResume();
        // scannerView is assigned in onActivityCreated, which runs before onResume.
        scannerView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.getBarcodeView().pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs for every view teardown, whether after a scan, cancel or back navigation.
        if(this.callback != null) {
            this.callback.onResult(this.resultCode, this.resultText);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Closing here leaves resultCode at -1, so the callback reports no scan.
                getFragmentManager().popBackStack();
                break;
        }
    }

}
