/*
 * Reads and writes strings in the global_store preferences, caching the SharedPreferences from the
 * first context passed in; a missing key reads as an empty string.
 */
package app.fragment;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalPrefs {
    public static SharedPreferences prefs;

    public static String getGlobalString(Context context, String key){
        if(prefs == null)
            prefs = context.getSharedPreferences("global_store", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void putGlobalString(Context context, String key, String value){
        if(prefs == null)
            prefs = context.getSharedPreferences("global_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        // commit blocks until the value is written.
        ed.commit();
    }
}
