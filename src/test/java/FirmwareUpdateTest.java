/*
 * Follows a firmware update during pairing in self mode: the server offers 1.3.0, the simulated
 * stick reports 1.2.0, and the app shows FirmwareDialog with both versions. The first confirm
 * sends the image; it must reach the stick padded and set the stick's revision. The second confirm
 * waits for the restarted stick, then goes on to the colour screen with the stick connected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.concert.ticket.ColorPickerFragment;
import app.popup.FirmwareDialog;

import com.lorrorex.enhypenapp.R;

import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A stick with older firmware than the server's is updated while pairing in self mode. */
public class FirmwareUpdateTest extends AppTestBase {

    @Test
    public void outdatedStickGetsTheServersFirmware() throws Exception {
        serverFirmwareKnown();
        stick.firmwareRevision = "1.2.0";
        startMain();
        stick.putInRange();
        click(R.id.btn_self);
        until("update dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof FirmwareDialog);
        FirmwareDialog dialog = (FirmwareDialog) ShadowDialog.getLatestDialog();
        // The stick is lit green while the update is offered.
        assertEquals(main.getColor(R.color.green), stick.lastColour());
        assertEquals(main.getString(R.string.alert_firmware_current) + " v1.2.0", dialog.currentVerView.getText().toString());
        assertEquals(main.getString(R.string.alert_firmware_update) + " v1.3.0", dialog.updateVerView.getText().toString());

        dialog.confirmView.performClick();
        until("firmware sent", 20000, () -> dialog.percentView.getText().toString().equals("100%"));
        assertEquals(main.getString(R.string.alert_firmware_download_complete), dialog.messageView.getText().toString());
        assertTrue(server.requests.contains("GET server.example/files/fw-1.3.0.bin"));
        byte[] image = Base64.getDecoder().decode(server.data.getJSONObject("files").getString("server.example/files/fw-1.3.0.bin"));
        // The stick holds the image padded by padded(), so the check is against that form, not
        // against the raw file.
        assertArrayEquals(padded(image), stick.firmware);
        assertEquals("1.3.0", stick.firmwareRevision);

        dialog.confirmView.performClick(); // the stick restarts; the dialog waits for it
        // The dialog closes only once the stick is found again after its restart, so the wait
        // allows up to 20 seconds.
        until("stick found again", 20000, () -> !dialog.isShowing());
        until("colour screen", 2000, () -> top() instanceof ColorPickerFragment);
        assertTrue(stick.isConnected());
    }
}
