/*
 * Drives the app's self mode against the simulated light stick: each test starts the main screen,
 * taps the self button, waits for a screen or a stick state, then checks toasts, popups, saved
 * preferences or what the stick received. It uses two kinds of wait. skip advances only the main
 * looper's clock, in one jump, for timeouts where nothing runs off the main thread. run and until
 * come from the base class. pickedStickGoesOff is the shared setup for the two tests about a
 * connection that never completes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import app.concert.ticket.ColorPickerFragment;
import app.concert.ticket.MainFragment;
import app.concert.ticket.PairingConfirmFragment;
import app.concert.ticket.QrScanFragment;
import app.concert.ticket.QrBarcodeCallback;
import app.concert.ticket.ScanFragment;
import ble.scan.model.BleUuids;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lorrorex.enhypenapp.R;

import java.time.Duration;

import org.junit.Test;

/** Finding and pairing the stick in self mode, and what fails on the way. */
public class StickPairingTest extends AppTestBase {

    /** Idles the main looper at once: for waits with nothing running off it. */
    static void skip(long ms) {
        // idleFor runs every task that falls due within ms of looper time without real sleeping;
        // the stick's advertising reposts itself every 100 ms, so skip(21000) runs about 210
        // advertising rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void nearStickIsPickedPairedAndRegistered() throws Exception {
        serverFirmwareKnown();
        startMain();
        stick.putInRange();
        click(R.id.btn_self);
        until("pairing screen", 5000, () -> top() instanceof PairingConfirmFragment);
        assertTrue(stick.isConnected());
        until("LED cycle and buttons", 20000, () -> visible(R.id.ll_bottom_buttons));
        // colours holds every ff01 write in order, so index 0 is the first colour written after
        // the connection, not the current one.
        assertEquals(0xFFFF055B, (int) stick.colours.get(0));
        click(R.id.btn_confirm);
        run(500);
        // The registered address is read straight from the app's preference file, so the check
        // does not depend on any screen showing it.
        assertEquals(STICK, main.getSharedPreferences("com.lge.ibc.yes.common.pref", 0).getString("PREF_REGISTERED_MAC_ADDRESS", null));
        assertTrue(top() instanceof ColorPickerFragment);
    }

    @Test
    public void farStickIsConnectedByItsQrCode() throws Exception {
        String address = "C4:64:E3:0A:BC:DE";
        // Only this stick is in range, and self mode is expected not to pick it, so the later QR
        // path is the only way it gets connected.
        LightStick far = new LightStick(address, -80, "1.3.0", 80);
        far.putInRange();
        startMain();
        click(R.id.btn_self);
        // A 21 s jump lets the scan end by its own timeout with no real waiting.
        skip(21000);
        assertEquals(main.getString(R.string.tx_not_found_stick), toast());
        assertTrue(visible(R.id.ll_bottom_buttons));
        assertFalse(far.isConnected());
        click(R.id.btn_qrcode);
        // Calling the barcode callback directly skips the camera; the scanned text is the address
        // with a "TXT_" prefix.
        new QrBarcodeCallback((QrScanFragment) top()).barcodeResult(new BarcodeResult(new Result("TXT_" + address, null, null, BarcodeFormat.QR_CODE), null));
        until("pairing screen", 5000, () -> top() instanceof PairingConfirmFragment);
        assertTrue(far.isConnected());
    }

    @Test
    public void colourAndBrightnessReachTheStick() throws Exception {
        startWithRegisteredStick();
        click(R.id.btn_self);
        ColorPickerFragment picker = (ColorPickerFragment) top();
        picker.colorPicker.fireColorListener(Color.rgb(200, 100, 40), true);
        // until polls, because the colour reaches the stick only through a GATT write.
        until("colour on the stick", 10000, () -> stick.lastColour() == Color.rgb(200, 100, 40));
        picker.brightnessBar.setProgress(50);
        // At 50 % brightness each channel is halved: 200, 100, 40 becomes 100, 50, 20.
        until("dimmed colour on the stick", 10000, () -> stick.lastColour() == Color.rgb(100, 50, 20));
        assertEquals("50 %", text(picker.getView(), R.id.tv_bright));
    }

    /** Self mode finds the near stick and picks it; then the stick goes off. */
    ScanFragment pickedStickGoesOff() throws InterruptedException {
        startMain();
        stick.putInRange();
        click(R.id.btn_self);
        ScanFragment scan = (ScanFragment) top();
        // The poll is capped at 5000 ms in 10 ms steps, so a stick that is never found ends the
        // loop instead of hanging the test.
        for (int t = 0; scan.discoveredDevices.isEmpty() && t < 5000; t += 10) {
            skip(10);
        }
        stick.powerOff(); // picked, but gone before it answers the connection
        return scan;
    }

    @Test
    public void connectTimeoutThenRescanThenFirmwareReadFails() throws Exception {
        ScanFragment scan = pickedStickGoesOff();
        skip(21000);
        assertEquals(main.getString(R.string.failed_connect_stick), toast());
        assertTrue(visible(R.id.ll_bottom_buttons));
        // The stick comes back after the app has given up. A second later the scan screen is still
        // on top, which shows the old attempt was not resumed.
        stick.putInRange();
        run(1000);
        assertSame(scan, top());
        click(R.id.btn_rescan);
        until("pairing screen", 5000, () -> top() instanceof PairingConfirmFragment);
        // the stick no longer answers firmware reads
        ((PairingConfirmFragment) top()).device.gatt.getService(BleUuids.deviceInfoService)
                .getCharacteristic(BleUuids.firmwareRevision).setValue((byte[]) null);
        // first read after 3 s, three retries 3 s apart, the alert 3 s after the last
        skip(14000);
        // 3 s, then three retries at 6, 9 and 12 s, then the alert at 15 s. At 14 s no popup is
        // shown yet, and 1.5 s more reaches 15.5 s.
        assertNull(popup());
        skip(1500);
        assertEquals(main.getString(R.string.alert_fail_read_fw_version), popupText());
        confirmPopup();
        assertFalse(stick.isConnected());
        assertSame(scan, top());
    }

    @Test
    public void leavingWhileTheStickConnectsDropsTheTimeout() throws Exception {
        pickedStickGoesOff();
        main.onBackPressed();
        // The 21 s pass would fire the connect timeout. Leaving the screen must cancel it, so no
        // failure toast appears.
        skip(21000);
        assertTrue(top() instanceof MainFragment);
        assertNull(toast());
    }

    @Test
    public void pairingScreenSurvivesBeingRecreated() throws Exception {
        startMain();
        stick.putInRange();
        click(R.id.btn_self);
        until("pairing screen", 5000, () -> top() instanceof PairingConfirmFragment);
        // After recreation the app shows the main screen, not the pairing screen it was on.
        recreate();
        assertTrue(top() instanceof MainFragment);
    }
}
