/*
 * Sets the emulated external storage state to mounted before App.onCreate runs, so startup finds
 * storage available.
 */
package com.obrelio.mobile;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/** The app under Robolectric, on a device whose external storage is mounted, as FileManager expects. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
