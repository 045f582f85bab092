package com.quavavo.health.activity;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;

import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.quavavo.health.activity.LoginActivityTest.name;
import static com.quavavo.health.activity.LoginActivityTest.nextScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Order matters here: assertArrayEquals compares these with the requested permissions position
     * by position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    @Rule
    public StandInServer s = new StandInServer();

    @Test
    public void asksThreePermissionsAndWhenGrantedOpensLoginAfterTheSplashTime() throws Exception {
        // Taken before the activity is built, so the elapsed-time check shows that login waited at
        // least the splash time.
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // Both steps are needed, like a real host's answer: the shadow grant makes later
        // permission checks pass, and the callback tells the screen that its request was answered.
        shadowOf(splash.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = new int[3];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        assertEquals(LoginActivity.class.getName(), name(nextScreen(splash)));
        assertTrue(System.currentTimeMillis() - start >= SplashActivity.DEFAULT_SPLASH_TIME);
        // finish() follows startActivity on the splash timer's thread
        StandInServer.idleUntil(splash::isFinishing);
    }

    @Test
    public void forcedOtherVersionIsDownloadedAndAFileThatIsNoSignedApkIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs in first, so the splash starts with stored tokens.
        s.signIn(app);
        // The file body is ordinary text, so it cannot pass as a signed APK.
        s.server.publishVersion("V2.0", 1, "not an apk".getBytes(StandardCharsets.UTF_8));
        // Granted in advance, so the splash goes on without waiting for a permission answer.
        shadowOf(app).grantPermissions(PERMISSIONS);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Refused after the download: the file is removed and the app goes on to login.
        assertEquals(LoginActivity.class.getName(), name(nextScreen(splash)));
        // The most recent dialog is the download progress; the checks show it carried the download
        // message and has been closed.
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.getApk), shadowOf(download).getMessage());
        assertFalse(download.isShowing());
        File apkDir = new File(MyApplication.getRootDir(), "apk");
        // The directory exists, so the download wrote into it; being empty means the refused file
        // was deleted.
        assertTrue(apkDir.isDirectory());
        assertEquals(0, apkDir.list().length);
    }
}
