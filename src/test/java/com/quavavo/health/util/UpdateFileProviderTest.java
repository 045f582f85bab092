/*
 * Runs under Robolectric with a plain Application and asks the support FileProvider for a URI of
 * an APK path inside an apk folder in external storage. The test then checks that the result is a
 * content URI of the update provider's authority and that its path is mapped under the provider's
 * external root.
 */
package com.quavavo.health.util;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The manifest registers UpdateFileProvider under com.quavavo.health.fileprovider with
 * xml/update_file_paths; a downloaded APK must get a content URI of that provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateFileProviderTest {

    @Test
    public void downloadedApkGetsContentUriOfTheUpdateProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // The APK file is never created; only its path is mapped.
        File apk = new File(new File(Environment.getExternalStorageDirectory(), "apk"), "app-V1.1.apk");

        Uri uri = FileProvider.getUriForFile(context, "com.quavavo.health.fileprovider", apk);

        assertEquals("content", uri.getScheme());
        assertEquals("com.quavavo.health.fileprovider", uri.getAuthority());
        // The first segment is the name the paths resource gives to the matched root, followed by
        // the file's path below that root.
        assertEquals("/external/apk/app-V1.1.apk", uri.getPath());
    }
}
