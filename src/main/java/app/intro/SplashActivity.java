/*
 * Launch activity that applies the saved display language and keeps the navigation bar hidden in
 * immersive mode. The language comes from default shared preferences, falling back to the system
 * language. A visibility listener hides the navigation bar again whenever it reappears, onResume
 * reapplies the immersive flags, and an insets listener lifts the content above the bottom system
 * bar. setStatusBarColor sizes and colors a status bar placeholder view when the layout has one.
 */
package app.intro;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorrorex.enhypenapp.R;

import app.util.AppUtil;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        String strLocale = Locale.getDefault().getLanguage();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored choice wins when present; otherwise the system's current language code is
        // used.
        String selectLanguage = prefs.getString("Locale.Helper.Selected.Language", strLocale);
        AppUtil.setLocale(this, selectLanguage);

        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    // Note that system bars will only be "visible" if none of the
                    // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Acts only when the hide-navigation bit is clear; its own call then
                        // reports the bit set, so the listener does not loop.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        }
                    }
                });

        // Turns the bottom system inset into a bottom margin on the content frame and consumes the
        // insets so child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    mlp.bottomMargin = insets.getSystemWindowInsetBottom();
                    return insets.consumeSystemWindowInsets();
                }
            });
    }
    @Override
    public void onResume() {
        super.onResume();
        // This set leaves out SYSTEM_UI_FLAG_HIDE_NAVIGATION; the visibility listener adds it when
        // it sees that bit clear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus){
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    public void setStatusBarColor(int color) {
        View v =  findViewById(R.id.status_bar);
        if (v == null) {
            return;
        }

        ViewGroup.LayoutParams params = v.getLayoutParams();
        Resources res = this.getResources();
        int statusBarHeight = 0;
        // Height comes from the platform's status_bar_height dimension; if that lookup fails, 24
        // dp (25 dp before Android M) is used, rounded up. Example: density 1.5 before M gives
        // 25*1.5 = 37.5, so 38 px.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        } else {
            float defaultStatusBarHeight = 25 * res.getDisplayMetrics().density;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                defaultStatusBarHeight = 24 * res.getDisplayMetrics().density;
            }
            statusBarHeight = (int) Math.ceil(defaultStatusBarHeight);
        }

        params.height = statusBarHeight;
        v.setLayoutParams(params);
        v.setBackgroundColor(color);
    }
}
