/*
 * Application subclass whose startup does only the platform's default work.
 */
package com.lorrorex.enhypenapp;

import android.app.Application;

public class ENHYPENApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
