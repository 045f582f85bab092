/*
 * Runs as an activity with no interface. If no device is connected, it passes device key 400000 to
 * the SDK helper. It then finishes at once without a transition animation.
 */
package com.calnenex.osdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.calnenex.osdk.sdkUtils.EcgSdkHelper;
import com.calnenex.sdk.SdkHelper;

/**
 * 描述：Usb设备连接入口，未连接时设置设备后立即关闭
 */

public class UsbConnect extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (EcgSdkHelper.isConnected()) {
            Log.e("UsbConnect", "usb设备连接失败，当前已有连接！");
        } else {
            int deviceKey = 400000;

            SdkHelper helper = EcgSdkHelper.getSdkHelper();

            helper.setDevice(deviceKey);
        }

        overridePendingTransition(0, 0);
        UsbConnect.this.finish();

        super.onCreate(savedInstanceState);
    }
}
