/*
 * Keeps the last context passed to its constructor in a static field shared across instances.
 */
package ble.scan.model;

import android.content.Context;

public class AppContextHolder {
    public static Context appContext;

    public AppContextHolder(Context context) {
        appContext = context;
    }
}
