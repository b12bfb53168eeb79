/*
 * Handles the reply to an app upgrade check for IntroActivity. The body is parsed as JSON; when
 * its code is 200, the data array is scanned and the first entry with required true opens a
 * confirm dialog. Confirming opens the app's store page and finishes the activity, while
 * cancelling continues. Apart from a null body and the confirm button, each path ends by posting
 * message 101 to the activity's handler after 10 ms, so the intro flow moves on.
 */
package app.intro;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.concert.network.HttpCallback;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.IntroActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtil;

public class UpgradeCheckCallback implements HttpCallback {

    public final IntroActivity activity;

    public UpgradeCheckCallback(IntroActivity activity){
        this.activity = activity;
    }

    @Override
    public void onFailure(int statusCode, String errorResponse){
        // A -2 status posts 101 with no dialog (the firmware request then shows the no-connection
        // dialog); other failures post 101 only after the error dialog is dismissed.
        if(statusCode == -2){
            activity.handler.sendEmptyMessageDelayed(101, 10);
        } else {
            AppUtil.showAlertDialog(activity, R.string.alertdialog_server_errorcode_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.handler.sendEmptyMessageDelayed(101, 10);
                }
            });
        }
    }

    @Override
    public void onSuccess(String responseBody) {
        // A null body posts nothing, so this call sends the handler no 101 message.
        if( responseBody != null){
            try{
                JSONObject json = new JSONObject(responseBody);
                if( json.getInt( "code") == 200 ){
                    JSONArray jsonArray = json.getJSONArray("data");
                    if( jsonArray.length() > 0){
                        for(int i = 0; i < jsonArray.length(); i++){
                            // Each entry starts as not required; a missing field throws in the
                            // inner try and leaves it false, so that entry is skipped and the scan
                            // goes on.
                            boolean required = false;
                            JSONObject data = jsonArray.getJSONObject(i);
                            try{
                                String appVersion = data.getString("version");
                                required = data.getBoolean("required");
                            } catch(JSONException e){
                                // if response data is not complete then pass upgrade check. so result is default false.
                                e.printStackTrace();
                            }

                            if( required ){
                                AppUtil.showConfirmDialog(
                                        activity,
                                        R.string.splash_version_upgrade_dialog_message,
                                        R.string.confirm,
                                        R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The store page is addressed by the app's own
                                                // package name.
                                                final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                                                // The market scheme is tried first; if no app
                                                // handles it, ActivityNotFoundException falls back
                                                // to the store's web page.
                                                try {
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                                // Finishing here stops the intro flow after the user
                                                // is sent to update.
                                                activity.finish();
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                activity.handler.sendEmptyMessageDelayed(101, 10);
                                            }
                                        });
                                // Returning skips the remaining entries and the post below, so
                                // only the cancel button continues the flow.
                                return;
                            }
                        }
                    }
                }
            } catch(JSONException je){
            }

            // Reached for a non-200 code, an empty data array, entries none of which are required,
            // or unparsable JSON.
            activity.handler.sendEmptyMessageDelayed(101, 10);
        }
    }
}
