/*
 * Runs IntroActivity against the test server. startIntro builds the activity, waits until it shows
 * a popup or starts another activity, and returns the started intent. On a normal start it checks
 * the app version, stores the firmware version and URL, and opens MainActivity once. With an
 * outdated app it offers the store, or goes on to main on cancel. With no server it shows the
 * no-connection popup and closes only after confirm.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.fragment.GlobalPrefs;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.IntroActivity;
import com.lorrorex.enhypenapp.activity.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestBase {
    IntroActivity intro;

    Intent startIntro(boolean untilPopup) throws InterruptedException {
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // untilPopup chooses the wait: a popup for the error and upgrade cases, a started activity
        // otherwise. peek leaves the intent queued for getNextStartedActivity.
        until("the intro's next step", 10000, () -> untilPopup ? popup() != null : shadowOf(intro).peekNextStartedActivity() != null);
        return shadowOf(intro).getNextStartedActivity();
    }

    @Test
    public void upgradeCheckAndFirmwareInfoLeadToMain() throws Exception {
        Intent next = startIntro(false);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two requests, in this order: the version check with code, OS and version,
        // then the firmware info.
        assertEquals(Arrays.asList("GET server.example/api/apps/mobile?code=5-4-3&os=android&version=1.0.0",
                "GET server.example/api/fw-down?code=5-4-3"), server.requests);
        assertEquals("1.3.0", GlobalPrefs.getGlobalString(intro, "fw_version"));
        assertEquals("http://server.example:8080/files/fw-1.3.0.bin", GlobalPrefs.getGlobalString(intro, "fw_url"));
        assertTrue(intro.isFinishing());
        // After 2000 more ms no second start of MainActivity is queued.
        run(2000);
        assertNull("main is started once", shadowOf(intro).getNextStartedActivity());
        // the navigation bar that comes back is hidden again
        View decor = intro.getWindow().getDecorView();
        decor.dispatchSystemUiVisibilityChanged(0);
        // Only the hide-navigation bit is checked.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void outdatedAppAsksToUpgrade() throws Exception {
        // A minimum above the 1.0.0 sent in the request marks this build as outdated.
        server.data.getJSONObject("app").put("minimum", "1.1.0");
        startIntro(true);
        assertEquals(intro.getString(R.string.splash_version_upgrade_dialog_message), popupText());
        confirmPopup();
        Intent store = shadowOf(intro).getNextStartedActivity();
        // Confirming opens the store page for this package and finishes the intro.
        assertEquals("market://details?id=" + intro.getPackageName(), store.getDataString());
        assertTrue(intro.isFinishing());

        // A fresh intro shows the same popup again. This time cancelling it goes on to
        // MainActivity.
        startIntro(true);
        popup().cancelView.performClick();
        until("main", 5000, () -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noServerShowsNoConnectionAndCloses() throws Exception {
        // With the server stopped, the intro stays open with its popup until that popup is
        // confirmed, and then starts nothing.
        server.stop();
        startIntro(true);
        assertEquals(intro.getString(R.string.alertdialog_server_error_noconnect_message), popupText());
        assertFalse(intro.isFinishing());
        confirmPopup();
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
