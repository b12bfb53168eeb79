// Stands in for starting the app on a phone: under Robolectric (NATIVE graphics) it starts the
// ConcertServer, lets the app reach it through the proxy settings, grants what a user grants, turns
// Bluetooth LE on with a LightStick in range, runs IntroActivity on to MainActivity, saves
// target/start-app.png and prints the screen's texts. Run: mvn test -Dtest=StartApp

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrorex.enhypenapp.activity.IntroActivity;
import com.lorrorex.enhypenapp.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ConcertServer server = startHost();
        try {
            new LightStick("C4:64:E3:01:23:45", -48, "1.2.0", 80).putInRange();

            ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
            Intent next = null;
            for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; ) {
                run(100);
                next = shadowOf(intro.get()).getNextStartedActivity();
            }
            assertNotNull("IntroActivity started nothing; requests " + server.requests + ", dialog: " + dialogTexts(), next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            run(2000);

            View decor = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-app.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Server requests: " + server.requests);
            System.out.println("Screen " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + "), texts:");
            StringBuilder texts = new StringBuilder();
            collectTexts(decor, texts);
            System.out.print(texts);
            System.out.print(dialogTexts());
        } finally {
            stopHost(server);
        }
    }

    /**
     * What the phone and the world give the app: the servers behind the proxy settings, the
     * permissions a user grants, Bluetooth LE turned on.
     */
    static ConcertServer startHost() throws Exception {
        ConcertServer server = new ConcertServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return server;
    }

    static void stopHost(ConcertServer server) {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper for ms of app time while background tasks (AsyncTask, HTTP) run. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static void collectTexts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            out.append("  ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            collectTexts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }
}
