/*
 * Static helpers for the app's screens: they log screen views, mark the current step among the
 * children of a step layout, save and apply a language, show toasts, ask for runtime permissions,
 * and build the alert and confirm popups. Every popup method goes through popup(), which sets the
 * message and a confirm button wired through AlertButtonAdapter and makes the popup
 * non-cancelable. showWithCancel then adds and shows the cancel button. The confirm overloads pass
 * from resource ids to strings to one builder, so a change to the popups' look belongs in popup()
 * or showWithCancel.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.fragment.DismissDialogListener;
import app.popup.AlertButtonAdapter;
import app.popup.AlertPopup;

import com.lorrorex.enhypenapp.R;

import java.util.Locale;

/**
 * Screen tracking, step indicator, language and the app's alert/confirm popups.
 */
public class AppUtil {

    /** No analytics service here: the screen view is only logged. */
    public static void trackScreen(Context ctx, String screenName) {
        Log.i("AppUtil", "screen " + screenName);
    }

    /** The children of ll_step_layout are the 4 steps; step 1..4 is selected, the others not. */
    public static void setStepIndicator(View stepLayout, int step) {
        // The cast assumes a ViewGroup. step is 1-based, so step 2 selects child index 1 and
        // clears every other child; a step of 0 or one past the child count selects none.
        ViewGroup steps = (ViewGroup) stepLayout;
        for (int i = 0; i < steps.getChildCount(); i++)
            steps.getChildAt(i).setSelected(i == step - 1);
    }

    /** Saves the language and applies it to the resources; an activity shows it after recreate. */
    public static void setLocale(Context ctx, String lang) {
        // The language is written to the default preferences before the resources change, so it
        // can be read back later. updateConfiguration changes only the resources reached through
        // this context.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("Locale.Helper.Selected.Language", lang).apply();
        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(new Locale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void showAlertDialog(Context ctx, int msgId, DialogInterface.OnClickListener onConfirm) {
        // The single button is labelled with the app's confirm string, and onConfirm is run
        // through AlertButtonAdapter when it is pressed.
        popup(ctx, ctx.getText(msgId), ctx.getText(R.string.confirm), onConfirm).show();
    }

    public static void showConfirmDialog(Context ctx, int msgId, int confirmId, int cancelId, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        // This overload never touches the title view, unlike the string overload, which makes it
        // visible.
        showWithCancel(popup(ctx, ctx.getText(msgId), ctx.getText(confirmId), ok), ctx.getText(cancelId), cancel);
    }

    public static void showConfirmDialog(Context ctx, int titleId, int msgId, int confirmId, int cancelId, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        Resources res = ctx.getResources();
        // Resolves the four ids to strings and delegates, so every titled confirm shares one path.
        showConfirmDialog(ctx, res.getString(titleId), res.getString(msgId), res.getString(confirmId), res.getString(cancelId), ok, cancel);
    }

    public static void showConfirmDialog(Context ctx, String title, String msg, String confirm, String cancel, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener onCancel) {
        AlertPopup popup = popup(ctx, msg, confirm, ok);
        // The title view is made visible only here; the other builders leave it as the popup lays
        // it out.
        popup.titleView.setText(title);
        popup.titleView.setVisibility(View.VISIBLE);
        showWithCancel(popup, cancel, onCancel);
    }

    public static void showAlert(Context ctx, int titleId, int msgId) {
        // DismissDialogListener is the confirm action, so the button only closes the popup. The
        // title is set by id through setTitle rather than through titleView.
        AlertPopup popup = popup(ctx, ctx.getText(msgId), ctx.getText(R.string.confirm), new DismissDialogListener());
        popup.setTitle(titleId);
        popup.show();
    }

    public static void showAlert(Context ctx, int msgId) {
        showAlertDialog(ctx, msgId, new DismissDialogListener());
    }

    public static void showToast(Context ctx, int msgId) {
        Toast.makeText(ctx, msgId, Toast.LENGTH_SHORT).show();
    }

    /** True when granted; otherwise asks through the fragment (answer in its onRequestPermissionsResult). */
    public static boolean checkPermission(Fragment f, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(f.getContext(), permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        // One permission is requested at a time; requestCode lets the fragment's result handler
        // tell this request apart from others.
        f.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /** A popup with the message and a confirm button; only its buttons close it, so the flow behind each always runs. */
    private static AlertPopup popup(Context ctx, CharSequence msg, CharSequence confirm, DialogInterface.OnClickListener ok) {
        AlertPopup popup = new AlertPopup(ctx);
        popup.messageView.setText(msg);
        popup.confirmView.setText(confirm);
        popup.confirmView.setOnClickListener(new AlertButtonAdapter(popup, ok));
        popup.setCancelable(false);
        return popup;
    }

    private static void showWithCancel(AlertPopup popup, CharSequence cancel, DialogInterface.OnClickListener onCancel) {
        popup.cancelView.setText(cancel);
        popup.cancelView.setOnClickListener(new AlertButtonAdapter(popup, onCancel));
        // The cancel button is made visible only here, so single-button alerts show just the
        // confirm button.
        popup.cancelView.setVisibility(View.VISIBLE);
        popup.show();
    }
}
