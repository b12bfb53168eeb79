/*
 * Splash screen that records a screen view, reads the installed version name, and sends it with a
 * fixed code in an HTTP GET whose result goes to an UpgradeCheckCallback built with this activity.
 * The activity's handler then decides what follows: message 100 opens MainActivity and closes the
 * splash, and message 101 issues a second GET handled by a VersionInfoCallback.
 */
package com.lorrorex.enhypenapp.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.util.AppUtil;
import app.concert.network.HttpGetTask;
import app.intro.SplashActivity;
import app.intro.UpgradeCheckCallback;
import app.intro.VersionInfoCallback;

import com.lorrorex.enhypenapp.R;

public class IntroActivity extends SplashActivity {

    public Handler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        setStatusBarColor(-9408400);

        // Messages other than 100 and 101 are ignored, so the splash stays on screen until one of
        // those two arrives.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100 : IntroActivity.this.startMain(); break;
                    case 101 : startDownloadCheck(IntroActivity.this); break;
                }
            }
        };

        AppUtil.trackScreen(this, "splash");

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty version makes the query end with "version=", so the upgrade check is still
            // sent.
            versionName = "";
        }

        HttpGetTask task = new HttpGetTask();
        task.listener = new UpgradeCheckCallback(this);
        task.execute(
            String.format("http://server.example:8080/api/apps/mobile?code=%s&os=android&version=%s", "5-4-3", versionName), ""
        );
    }

    public static void startDownloadCheck(IntroActivity activity) {

        HttpGetTask task = new HttpGetTask();
        task.listener = new VersionInfoCallback(activity);
        task.execute(
                String.format("http://server.example:8080/api/fw-down?code=%s", "5-4-3"), ""
        );
    }

    private void startMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a second
        // one, and finish() keeps the splash off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        finish();
    }

}
