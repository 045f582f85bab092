package com.calnenex.osdk;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's start-up initialises the SDK (MyApplication.onCreate); this repeats that call, which
 * does nothing once the SDK is initialised, so a test does not depend on which Application ran.
 */
final class OsdkTestEnv {

    private OsdkTestEnv() {
    }

    static EcgOpenApiHelper initOsdk() {
        EcgOpenApiHelper helper = EcgOpenApiHelper.getInstance();
        helper.initOsdk(RuntimeEnvironment.getApplication(), "test-app-id", "test-app-secret");
        return helper;
    }
}
