/*
 * Drives the concert flow from end to end: the event list built from the test server's data,
 * choosing an event, entering a seat by wheels or by QR code, the ticket screen, and the resets.
 * Helpers open the list, find an event's page by its title, set the seat wheels and read back the
 * ticket fields. server.requests and the global prefs show what was downloaded and what was
 * cached. A seat is cached under SEAT_ plus the event id, as ticket index, floor, area, row and
 * seat joined by slashes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import app.concert.ticket.ConcertEndFragment;
import app.concert.ticket.ConcertListFragment;
import app.concert.ticket.ConcertTicketFragment;
import app.concert.ticket.MainFragment;
import app.concert.ticket.QrScanFragment;
import app.concert.ticket.QrBarcodeCallback;
import app.concert.ticket.SeatInputFragment;
import app.fragment.GlobalPrefs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lorrorex.enhypenapp.R;

import io.itimetraveler.widget.picker.WheelPicker;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

public class ConcertTest extends AppTestBase {
    /**
     * These are the titles of the two events in the server's data. Pages are looked up by these
     * titles, so each must equal the tv_title text exactly.
     */
    static final String SEOUL = "WORLD TOUR - SEOUL", TOKYO = "WORLD TOUR - TOKYO";

    void openList() throws InterruptedException {
        startMain();
        click(R.id.btn_concert);
        until("the concert list", 5000, () -> top() instanceof ConcertListFragment);
    }

    /**
     * Only the pager's current children are searched. When no child carries the title, an
     * AssertionError is thrown, so a missing event fails the test at the lookup itself.
     */
    View page(String title) {
        ViewGroup pager = top().getView().findViewById(R.id.stack_view);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (text(pager.getChildAt(i), R.id.tv_title).equals(title)) return pager.getChildAt(i);
        throw new AssertionError("no page " + title);
    }

    void select(String title) throws InterruptedException {
        page(title).findViewById(R.id.tv_select).performClick();
        run(400);
    }

    /**
     * rows holds zero-based wheel positions for floor, area, row and number, in that order, and
     * needs at least four values. Example: (0, 1, 2, 11) on Seoul gives 1F, B, 3 and 12, as the
     * next test asserts.
     */
    void enterSeat(int... rows) throws InterruptedException {
        click(R.id.btn_input_seat);
        int[] wheels = {R.id.wp_floor, R.id.wp_area, R.id.wp_row, R.id.wp_number};
        for (int i = 0; i < 4; i++) ((WheelPicker) top().getView().findViewById(wheels[i])).setValue(rows[i]);
        click(R.id.btn_seat_ok);
        confirmPopup();
        run(1000);
    }

    /**
     * seat lists the expected floor, area, row and seat texts, in that order.
     */
    void assertTicket(String... seat) throws InterruptedException {
        until("the ticket", 5000, () -> top() instanceof ConcertTicketFragment);
        View v = top().getView();
        assertArrayEquals(seat, new String[]{text(v, R.id.tv_floor), text(v, R.id.tv_area), text(v, R.id.tv_row), text(v, R.id.tv_seat)});
    }

    /**
     * This is a substring match, so a query prefix ending in '&' is enough to check the given
     * parameters without the rest of the URL.
     */
    boolean requested(String part) {
        return server.requests.stream().anyMatch(r -> r.contains(part));
    }

    static String pref(String key) {
        return GlobalPrefs.getGlobalString(RuntimeEnvironment.getApplication(), key);
    }

    static void cache(String key, String value) {
        GlobalPrefs.putGlobalString(RuntimeEnvironment.getApplication(), key, value);
    }

    @Test
    public void listShowsEventsInSavedLanguageOrToastsWhenNone() throws Exception {
        // The language is saved before the list opens, so the events are read in Korean.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Locale.Helper.Selected.Language", "ko").commit();
        openList();
        long utc = server.data.getJSONArray("events").getJSONObject(0).getLong("utc_date");
        // The expected D-day takes the event's UTC time plus the default zone's raw offset, turns
        // it into a local date and counts the days from today.
        LocalDate day = Instant.ofEpochMilli(utc + TimeZone.getDefault().getRawOffset()).atZone(ZoneId.systemDefault()).toLocalDate();
        View seoul = page(SEOUL);
        assertEquals("D-" + ChronoUnit.DAYS.between(LocalDate.now(), day), text(seoul, R.id.tv_dday));
        assertEquals("서울", text(seoul, R.id.tv_city));
        assertEquals("올림픽홀", text(seoul, R.id.tv_place));
        assertEquals("도쿄", text(page(TOKYO), R.id.tv_city));

        main.onBackPressed();
        // With an empty events array the list does not open: the toast is shown and the main
        // screen stays on top.
        server.data.put("events", new JSONArray());
        click(R.id.btn_concert);
        run(1000);
        assertEquals(main.getString(R.string.cv_selectconcertmode_toast), toast());
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void seatFromWheelsDownloadsLibraryAndShowsTicket() throws Exception {
        openList();
        select(SEOUL);
        enterSeat(0, 1, 2, 11);
        assertTicket("1F", "B", "3", "12");
        // The download request carries the seat as chosen. The cache keeps the same four values
        // after a leading ticket index.
        assertTrue(requested("lib-down?event_id=101&type=seat&floor=1F&area=B&row=3&seat=12&"));
        assertEquals("1/1F/B/3/12", pref("SEAT_101"));
        // The saved event.lib must equal the server's Base64-decoded file byte for byte.
        assertArrayEquals(Base64.getDecoder().decode(server.data.getJSONObject("files").getString("concert-api.example/files/event-101.lib")),
                Files.readAllBytes(new File(main.getFilesDir(), "event.lib").toPath()));
    }

    @Test
    public void emptySeatListsKeepTheirSlashesInTheCache() throws Exception {
        openList();
        select(TOKYO);
        // Tokyo's data gives areas but no floors, rows or seats, so those three come out empty.
        // The cache keeps each empty part between its slashes, and reading it back gives four
        // fields with three of them blank.
        enterSeat(0, 1, 0, 0);
        assertEquals("1//S2//", pref("SEAT_102"));
        main.onBackPressed();
        run(400);
        select(TOKYO);
        assertTicket("", "S2", "", "");
    }

    @Test
    public void seatTheServerLacksGetsNoTicket() throws Exception {
        openList();
        // Drops the twelfth entry of Seoul's seat list on the server before the seat is chosen.
        // The seat then finds no data: nothing is cached and no library file is written.
        server.data.getJSONArray("events").getJSONObject(0).getJSONObject("seat_info").getJSONArray("seat").remove(11);
        select(SEOUL);
        enterSeat(0, 1, 2, 11);
        assertEquals(main.getString(R.string.seat_alert_no_data), popupText());
        assertTrue(top() instanceof SeatInputFragment);
        assertEquals("", pref("SEAT_101"));
        assertFalse(new File(main.getFilesDir(), "event.lib").exists());
    }

    @Test
    public void qrTicketDownloadsItsSeat() throws Exception {
        // Registers camera 0 so that the QR screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        openList();
        select(SEOUL);
        click(R.id.btn_qrcode_scan);
        until("the scanner", 3000, () -> top() instanceof QrScanFragment);
        // Hands a decoded QR result straight to the callback instead of scanning. Its text must
        // reach the lib-down request as ticket_id.
        new QrBarcodeCallback((QrScanFragment) top()).barcodeResult(new BarcodeResult(new Result("T101-0001", null, null, BarcodeFormat.QR_CODE), null));
        assertTicket("1F", "A", "3", "12");
        assertTrue(requested("lib-down?event_id=101&ticket_id=T101-0001&"));
        assertEquals("1/1F/A/3/12", pref("SEAT_101"));
    }

    @Test
    public void ticketResetClearsTheSeat() throws Exception {
        // A cached seat makes selecting the event go straight to the ticket screen.
        cache("SEAT_101", "1/1F/A/3/12");
        openList();
        select(SEOUL);
        assertTicket("1F", "A", "3", "12");
        click(R.id.btn_reset);
        confirmPopup();
        assertEquals("", pref("SEAT_101"));
        assertTrue(top() instanceof SeatInputFragment);
    }

    /** Opens the event's screen from the list (then its buttons), then the system recreates the activity: the main screen comes back. */
    void recreateOn(String title, Class<?> screen, int... buttons) throws InterruptedException {
        click(R.id.btn_concert);
        until("the concert list", 5000, () -> top() instanceof ConcertListFragment);
        select(title);
        for (int button : buttons) click(button);
        // The wait checks the class, so this one helper serves each screen. Recreating must then
        // bring back the main screen, not the event's screen.
        until(screen.getSimpleName(), 3000, () -> screen.isInstance(top()));
        recreate();
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void concertScreensSurviveBeingRecreated() throws Exception {
        cache("SEAT_101", "1/1F/A/3/12");
        startMain();
        recreateOn(SEOUL, ConcertTicketFragment.class);
        // After recreation the ticket fragment is still found by its tag and still holds event
        // 101, even though the main screen is on top.
        assertEquals(101, ((ConcertTicketFragment) main.getSupportFragmentManager().findFragmentByTag("ConcertTicketFragment")).ticket.eventId);
        // A stored fw_event of 101 sends the Seoul selection to the concert end screen instead of
        // the ticket.
        cache("fw_event", "101");
        recreateOn(SEOUL, ConcertEndFragment.class);
        // Tokyo has no cached seat, so selecting it opens seat input.
        recreateOn(TOKYO, SeatInputFragment.class);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // With the Seoul seat cleared, the selection offers the QR button that opens the scanner.
        cache("SEAT_101", "");
        recreateOn(SEOUL, QrScanFragment.class, R.id.btn_qrcode_scan);
    }

    @Test
    public void concertEndResetClearsSeatAndEvent() throws Exception {
        // Both values are set, so the selection lands on the concert end screen. Its reset must
        // then clear both of them.
        cache("SEAT_101", "1/1F/A/3/12");
        cache("fw_event", "101");
        openList();
        select(SEOUL);
        assertTrue(top() instanceof ConcertEndFragment);
        click(R.id.btn_resetseat);
        assertEquals("", pref("SEAT_101"));
        assertEquals("", pref("fw_event"));
        assertTrue(top() instanceof SeatInputFragment);
    }
}
