import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.bluetooth.DeviceConnector;
import app.bluetooth.DeviceRegistry;
import app.concert.model.EventState;
import app.concert.ticket.BaseFragment;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.popup.AlertPopup;
import ble.scan.BleScanner;
import ble.scan.model.AppContextHolder;

import com.lorrorex.enhypenapp.activity.MainActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Host, stick and a fresh app process for each test; helpers to drive the screens as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One fixed address used both in the saved prefs and for the simulated stick.
     */
    static final String STICK = "C4:64:E3:01:23:45";
    ConcertServer server;
    LightStick stick;
    MainActivity main;
    ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() throws Exception {
        // Robolectric keeps static fields between tests: reset the app's singletons as a new process has them
        DeviceConnector.instance = null;
        DeviceRegistry.instance = null;
        BleScanner.instance = null;
        BleScanner.appContext = null;
        BleScanner.bluetoothAdapter = null;
        BleScanner.timeoutHandler = null;
        AppContextHolder.appContext = null;
        GlobalPrefs.prefs = null;
        EventState.events.clear();
        EventState.setMode(0);
        FragmentNavigator.isNavigating = false;
        server = StartApp.startHost();
        stick = new LightStick(STICK, -48, "1.3.0", 80);
    }

    @After
    public void tearDownHost() {
        // Runs after failed tests too, so the server never outlives its test.
        StartApp.stopHost(server);
    }

    MainActivity startMain() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Lets start-up work, such as posted tasks and first requests, finish before the test
        // inspects the screen.
        run(500);
        return main;
    }

    /** The system rebuilds the activity and its screens from their saved state, as after a rotation. */
    void recreate() throws InterruptedException {
        controller.recreate();
        main = controller.get();
        run(500);
    }

    /** Runs the main looper for ms of app time while AsyncTasks and HTTP run on their threads. */
    static void run(long ms) throws InterruptedException {
        StartApp.run(ms);
    }

    /** Runs until the condition holds, or fails after ms of app time. */
    static void until(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms of app time; e.g. ms = 5000 allows 51 rounds (5.1 s) before it
        // throws.
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            if (t > ms) throw new AssertionError("timed out waiting for " + what);
            run(100);
        }
    }

    BaseFragment top() {
        return FragmentNavigator.getCurrentFragment(main);
    }

    /** Clicks a view of the top screen (or of the activity) and lets the app go on. */
    void click(int id) throws InterruptedException {
        View v = top() != null && top().getView().findViewById(id) != null ? top().getView().findViewById(id) : main.findViewById(id);
        v.performClick();
        run(400);
    }

    static AlertPopup popup() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing AlertPopup counts; other dialogs or a dismissed popup give null.
        return d instanceof AlertPopup && d.isShowing() ? (AlertPopup) d : null;
    }

    static String popupText() {
        AlertPopup p = popup();
        return p == null ? null : p.messageView.getText().toString();
    }

    static void confirmPopup() throws InterruptedException {
        // A popup must be showing, or this throws.
        popup().confirmView.performClick();
        run(400);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the start-up keeps from the server's firmware answer. */
    void serverFirmwareKnown() throws JSONException {
        JSONObject fw = server.data.getJSONObject("firmware");
        // Same keys the start-up writes, filled from the server's firmware entry without waiting
        // for start-up.
        GlobalPrefs.putGlobalString(RuntimeEnvironment.getApplication(), "fw_version", fw.getString("version"));
        GlobalPrefs.putGlobalString(RuntimeEnvironment.getApplication(), "fw_url", fw.getString("path"));
    }

    /** The stick was paired before (bonded, registered for auto connect): the app connects it at start. */
    void startWithRegisteredStick() throws InterruptedException {
        // commit, not apply, so the values are stored before the activity reads them at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lge.ibc.yes.common.pref", 0).edit()
                .putString("PREF_REGISTERED_MAC_ADDRESS", STICK).putBoolean("PREF_USE_AUTO_CONNECT", true).commit();
        stick.bond();
        stick.putInRange();
        startMain();
        // isReady means the services are discovered, not just that the link is up.
        until("stick connected", 5000, () -> DeviceConnector.getInstance().device.isReady());
    }

    boolean visible(int id) {
        return top().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The data as the stick receives it: padded with 0xFF to whole 16-byte packets. */
    static byte[] padded(byte[] data) {
        // Rounds up to whole packets, e.g. 20 bytes become (20 + 15) / 16 * 16 = 32; an empty
        // array stays empty.
        byte[] p = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        Arrays.fill(p, data.length, p.length, (byte) -1);
        return p;
    }
}
