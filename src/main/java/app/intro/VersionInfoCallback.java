/*
 * Handles the firmware version lookup for IntroActivity: on a 200 code it saves the returned
 * version and path to global preferences under fw_version and fw_url. A -2 failure shows the
 * no-connection dialog and finishes the activity. Any other outcome except a null body posts
 * message 100 to the handler after one second.
 */
package app.intro;

import android.content.DialogInterface;

import app.concert.network.HttpCallback;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.IntroActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtil;
import app.fragment.GlobalPrefs;

public class VersionInfoCallback implements HttpCallback {

    public final IntroActivity activity;

    public VersionInfoCallback(IntroActivity activity){
        this.activity = activity;
    }

    @Override
    public void onFailure(int statusCode, String errorResponse) {
        if(statusCode == -2){
            // requesting failed (cannot receive response because of no internet connection)
            AppUtil.showAlertDialog(activity, R.string.alertdialog_server_error_noconnect_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
        } else {
            // any other failure: continue with the next step.
            activity.handler.sendEmptyMessageDelayed(100, 1000);
        }
    }

    @Override
    public void onSuccess(String responseBody) {
        // requesting succeeded.
        if( responseBody != null){
            try{
                JSONObject json = new JSONObject(responseBody);
                if( json.getInt( "code") == 200 ){
                    String version = json.getString("version");
                    String url = json.getString("path");
                    // Both fields are read before either put, so a missing path saves neither
                    // value.
                    GlobalPrefs.putGlobalString(activity, "fw_version", version);
                    GlobalPrefs.putGlobalString(activity, "fw_url", url);
                    // On success the next step is posted here once.
                    activity.handler.sendEmptyMessageDelayed(100, 1000);
                    return;
                }
            } catch (JSONException e) {
                // server may return broken(incomplete) data.
                e.printStackTrace();
            }
            // continue with the next step.
            activity.handler.sendEmptyMessageDelayed(100, 1000);
        }
    }
}
