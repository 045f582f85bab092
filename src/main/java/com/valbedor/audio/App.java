/*
 * Exposes the external storage root path, with a trailing slash appended, as a constant.
 */
package com.valbedor.audio;

import android.app.Application;
import android.os.Environment;

public class App extends Application {
    public static final String DIR_SD_CARD = Environment.getExternalStorageDirectory().getPath() +"/";
}
