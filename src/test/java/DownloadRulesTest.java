/*
 * Runs FileDownloadTask directly against the test server, twice. The first time there is no target
 * file, and an empty body must reach the listener's success callback as an empty string. The
 * second time the download is cancelled right after it starts, and the task must still finish with
 * its wake lock released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.AsyncTask;

import app.concert.network.DownloadListener;
import app.concert.network.FileDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The ends of a download: a body kept in memory, and a cancelled download. */
public class DownloadRulesTest extends AppTestBase {

    @Test
    public void emptyBodyIsHandedOnAndACancelledDownloadLetsTheCpuSleep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.data.getJSONObject("files").put("server.example/files/empty", "");
        List<String> got = new ArrayList<>();
        FileDownloadTask task = new FileDownloadTask(app, null);
        task.listener = new DownloadListener() {
            public void onDownloadSuccess(String content) {
                got.add(content);
            }

            public void onDownloadError(String message) {
                got.add("error " + message);
            }
        };
        task.execute("http://server.example:8080/files/empty");
        // The wait is on AsyncTask's status, not on the listener. A callback that never came shows
        // up as the list assertion failing.
        until("download", 5000, () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(List.of(""), got);

        FileDownloadTask cancelled = new FileDownloadTask(app, new File(app.getFilesDir(), "event.lib"));
        cancelled.execute("http://server.example:8080/files/empty");
        // cancel(false) does not interrupt a running thread. The task still reaches FINISHED, and
        // by then the wake lock must no longer be held.
        cancelled.cancel(false);
        until("cancel", 5000, () -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(cancelled.mWakeLock.isHeld());
    }
}
