/*
 * Checks how the app reacts to Bluetooth changes through its screens: a broadcast of the adapter's
 * new state, a request to turn the adapter on, and a stick that stops answering while connected.
 * Each test starts from the main screen, drives it by clicks, and asserts on the fragment left on
 * top and on the popup text shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import app.concert.ticket.LanguageFragment;
import app.concert.ticket.MainFragment;
import app.concert.ticket.PairingConfirmFragment;
import app.concert.ticket.ScanFragment;

import com.lorrorex.enhypenapp.R;

import org.junit.Test;

/** Bluetooth turned off or on, and the stick lost while connected. */
public class BluetoothStateTest extends AppTestBase {

    @Test
    public void bluetoothOffAndOnAlertsGoBackToTheMainScreen() throws Exception {
        startMain();
        // Each row pairs the adapter state sent in the broadcast with the string the popup must
        // show for it. Both rows end on the main screen once the popup is confirmed.
        int[][] cases = {{BluetoothAdapter.STATE_OFF, R.string.dia_toast_ble_disable}, {BluetoothAdapter.STATE_ON, R.string.dia_toast_ble_enable}};
        for (int[] c : cases) {
            // The scan screen is opened again on every pass, because confirming the previous popup
            // went back to the main screen.
            click(R.id.btn_self);
            assertTrue(top() instanceof ScanFragment);
            main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, c[0]));
            run(200);
            assertEquals(main.getString(c[1]), popupText());
            confirmPopup();
            assertTrue(top() instanceof MainFragment);
        }
    }

    @Test
    public void selfModeAfterLanguageChangeAsksToEnableBluetooth() throws Exception {
        startMain();
        click(R.id.btn_menu);
        click(R.id.menu_lang);
        ListView list = ((LanguageFragment) top()).listView;
        // Picks the third entry of the language list. The activity is rebuilt after that, so main
        // is read again from the controller before the next click.
        list.performItemClick(list.getChildAt(2), 2, 2);
        run(500);
        main = controller.get();
        // With the shadow adapter disabled, the self button starts the enable request instead of
        // the scan screen. Enabling the adapter before handing back RESULT_OK lets the scan screen
        // open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btn_self);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        run(400);
        assertTrue(top() instanceof ScanFragment);
    }

    @Test
    public void stickPoweredOffAsksToReconnect() throws Exception {
        startWithRegisteredStick();
        stick.powerOff();
        run(300);
        assertEquals(main.getString(R.string.alertdialog_ble_disconnect_message), popupText());
        confirmPopup();
        assertTrue(top() instanceof ScanFragment);
        // Putting the stick back in range must lead to pairing again with no further click.
        stick.putInRange();
        until("stick paired again", 5000, () -> top() instanceof PairingConfirmFragment);
    }
}
