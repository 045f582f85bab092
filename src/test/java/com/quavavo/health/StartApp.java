package com.quavavo.health;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import stubs.server.HealthServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app in its host, Robolectric, as a launcher would. It launches the
 * manifest's launcher activity, grants the permissions the app asks for, opens each screen the
 * app starts, and saves a PNG of the screen it comes to rest on.
 *
 * <pre>mvn -q -pl build/app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * Properties: health.server (the app's server; unset, the stand-in server is started here),
 * osdk.server (the SDK's; unset, health.server + /api),
 * start.user and start.password (typed into the login form and sent), start.png (the picture,
 * default target/start-app.png), start.seconds (how long the app runs at most, default 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        HealthServer server = null;
        if (System.getProperty(MyApplication.SERVER_PROPERTY, "").isEmpty()) {
            server = HealthServer.start(0);
            System.setProperty(MyApplication.SERVER_PROPERTY, server.getBaseUrl());
        }
        if (System.getProperty("osdk.server", "").isEmpty()) {
            System.setProperty("osdk.server", System.getProperty(MyApplication.SERVER_PROPERTY) + "/api");
        }
        try {
            Activity screen = run();
            File png = new File(System.getProperty("start.png", "target/start-app.png")).getAbsoluteFile();
            save(screen, png);
            System.out.println("StartApp: " + screen.getClass().getSimpleName() + " shown, picture " + png);
        } finally {
            if (server != null) {
                System.clearProperty(MyApplication.SERVER_PROPERTY);
                System.clearProperty("osdk.server");
                server.stop();
            }
        }
    }

    /** Runs the app from its launcher activity; returns the screen shown when it has come to rest. */
    private Activity run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        String user = System.getProperty("start.user");
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        long quiet = System.currentTimeMillis();
        ShadowActivity.PermissionsRequest answered = null;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 4000) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                grant(screen, asked);
                answered = asked;
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            ActivityInfo info = next == null ? null : next.resolveActivityInfo(screen.getPackageManager(), 0);
            if (info != null && info.packageName.equals(screen.getPackageName())) {
                screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), next)
                        .setup().get();
                quiet = System.currentTimeMillis();
            }
            View phone = screen.findViewById(R.id.phone);
            if (user != null && phone instanceof EditText && !screen.isFinishing()) {
                ((EditText) phone).setText(user);
                ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.ck).performClick();
                screen.findViewById(R.id.login).performClick();
                user = null;
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return screen;
    }

    /** The host's answer to a permission request: every permission granted. */
    private static void grant(Activity screen, ShadowActivity.PermissionsRequest asked) {
        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private static void save(Activity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
