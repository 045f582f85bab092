package com.calnenex.osdk;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Sets up the SDK the way the app's start-up does: the permissions initOsdk checks, then initOsdk. */
final class OsdkTestEnv {

    private OsdkTestEnv() {
    }

    static EcgOpenApiHelper initOsdk() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{
                EcgOpenApiHelper.PERMISSION_ACCESS_NETWORK_STATE,
                EcgOpenApiHelper.PERMISSION_ACCESS_WIFI_STATE,
                EcgOpenApiHelper.PERMISSION_INTERNET,
                EcgOpenApiHelper.PERMISSION_MOUNT_UNMOUT_FILESYSTEMS,
                EcgOpenApiHelper.PERMISSION_WRITE_EXTERNAL_STORAGE};
        EcgOpenApiHelper helper = EcgOpenApiHelper.getInstance();
        helper.initOsdk(app, "test-app-id", "test-app-secret");
        return helper;
    }
}
