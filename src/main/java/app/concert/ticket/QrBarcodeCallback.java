package app.concert.ticket;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

/**
 * Stores the scanner's decoded text, with code 0, on the owning QrScanFragment, then pops the back
 * stack to close it.
 */
public class QrBarcodeCallback implements BarcodeCallback {
    public final QrScanFragment fragment;

    public QrBarcodeCallback(QrScanFragment qrScanFragment) {
        fragment = qrScanFragment;
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        fragment.resultCode = 0;
        fragment.resultText = barcodeResult.getText();

        // close the scanner; the result is delivered from onDestroyView
        fragment.getFragmentManager().popBackStack();

    }

    /**
     * Candidate points during scanning are ignored.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

}
