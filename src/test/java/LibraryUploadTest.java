/*
 * Tests concert mode's upload of an event library to the stick, and the ticket registration that
 * follows it. uploadLibrary sets things up as if a seat had been entered earlier: it trims the
 * server's library, fetches the seat's ticket and library, and writes event.lib and the SEAT_101
 * cache. It then walks from the ticket screen through pairing to the library dialog. One test lets
 * the upload finish and checks the POST and fw_event. The other two break the upload, by a wrong
 * checksum or a deleted file, and expect the reconnect popup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.concert.ticket.ConcertEndFragment;
import app.concert.ticket.ConcertTicketFragment;
import app.concert.ticket.PairingConfirmFragment;
import app.fragment.GlobalPrefs;
import app.popup.FirmwareDialog;

import com.lorrorex.enhypenapp.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Concert mode: the event library goes to the stick, then the ticket is registered. */
public class LibraryUploadTest extends AppTestBase {
    /**
     * The library bytes as fetched, compared against what the stick receives.
     */
    byte[] library;
    /**
     * The ticket index from the lib-down answer. It leads the SEAT_101 value and appears in the
     * registration POST.
     */
    int ticket;

    /**
     * A plain URL read, used to fetch from the test server what the app would have downloaded.
     */
    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A seat entered earlier (its library downloaded, its ticket issued), then the ticket screen's confirm. */
    FirmwareDialog uploadLibrary(boolean fileKept) throws Exception {
        // a library that does not fill its last packet: the stick gets it padded, the checksum covers the padding
        JSONObject files = server.data.getJSONObject("files");
        String name = "concert-api.example/files/event-101.lib";
        // Cuts the library to its first 233 bytes, a length that leaves the last packet only
        // partly filled.
        files.put(name, Base64.getEncoder().encodeToString(Arrays.copyOf(Base64.getDecoder().decode(files.getString(name)), 233)));
        // The answer is JSON: info.ticket_idx gives the ticket, and path gives the library's URL.
        JSONObject answer = new JSONObject(new String(get("http://concert-api.example:8080/api/lib-down?event_id=101&floor=1F&area=A&row=3&seat=12"), StandardCharsets.UTF_8));
        ticket = answer.getJSONObject("info").getInt("ticket_idx");
        library = get(answer.getString("path"));
        // Uses the same file name as the downloads in ConcertTest, so the app finds the library as
        // if it had fetched it itself.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "event.lib").toPath(), library);
        GlobalPrefs.putGlobalString(RuntimeEnvironment.getApplication(), "SEAT_101", ticket + "/1F/A/3/12");
        serverFirmwareKnown();
        startMain();
        stick.putInRange();
        click(R.id.menu_seat);
        until("ticket screen", 5000, () -> top() instanceof ConcertTicketFragment);
        click(R.id.btn_confirm);
        confirmPopup();
        until("pairing screen", 5000, () -> top() instanceof PairingConfirmFragment);
        // The bottom buttons appear only after the LED cycle, which may take up to 20 seconds.
        until("LED cycle and buttons", 20000, () -> visible(R.id.ll_bottom_buttons));
        // Deleting the file here, after pairing but before the confirm, makes the upload start
        // without its file.
        if (!fileKept) new File(main.getFilesDir(), "event.lib").delete();
        click(R.id.btn_confirm);
        until("library dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof FirmwareDialog);
        return (FirmwareDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void libraryUploadedThenTicketRegistered() throws Exception {
        FirmwareDialog dialog = uploadLibrary(true);
        String done = main.getString(R.string.alert_lib_download_complete);
        until("library checked", 10000, () -> dialog.messageView.getText().toString().equals(done));
        // Compared with padded(library) because the stick receives the padded form.
        assertArrayEquals(padded(library), stick.library);
        dialog.confirmView.performClick();
        until("concert end", 5000, () -> top() instanceof ConcertEndFragment);
        // Registration is a POST to the stick API, with the ticket index both in the path and in
        // the body.
        assertTrue(server.requests.contains("POST stick-api.example/api/lib-down/" + ticket + " ticket_idx=" + ticket));
        assertEquals("101", GlobalPrefs.getGlobalString(main, "fw_event"));
    }

    @Test
    public void wrongChecksumFailsTheUploadAndAsksToReconnect() throws Exception {
        FirmwareDialog dialog = uploadLibrary(true);
        // Runs main-looper tasks one at a time until the stick holds the library, so that the
        // status can be changed before the app reads the checksum.
        while (stick.library == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // XOR with 0x5A5A flips bits of the status value, so it no longer matches the library that
        // was sent.
        stick.setStatus(stick.getStatus() ^ 0x5A5A); // the stick answers a checksum of a corrupted copy
        run(500);
        assertEquals(main.getString(R.string.failed_lib_upload), dialog.messageView.getText().toString());
        until("dialog closed", 5000, () -> !dialog.isShowing());
        assertEquals(main.getString(R.string.alertdialog_ble_disconnect_message), popupText());
        // No POST at all was made, so the ticket is not registered after a failed upload.
        assertFalse(server.requests.toString().contains("POST"));
    }

    @Test
    public void missingLibraryFailsTheUploadAndAsksToReconnect() throws Exception {
        FirmwareDialog dialog = uploadLibrary(false);
        // With the file gone, the failure message is already showing when the dialog is returned.
        assertEquals(main.getString(R.string.failed_lib_upload), dialog.messageView.getText().toString());
        until("dialog closed", 5000, () -> !dialog.isShowing());
        assertEquals(main.getString(R.string.alertdialog_ble_disconnect_message), popupText());
    }
}
