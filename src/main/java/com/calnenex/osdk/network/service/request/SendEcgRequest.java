/*
 * Describes an ECG record submission to /sdk/record/send: set fills the public fields, and
 * toRequest maps them to form fields and adds a platform string built from the Android release.
 * Every key is sent even when empty; only age and sex get a fallback value.
 */
package com.calnenex.osdk.network.service.request;

import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * @类名 SendEcgRequest
 * @功能描述 请求设置类
 */
public class SendEcgRequest extends BjRequest {
    public String userId = "", fileStartTime = "", fileTimeLong = "", fileMd5 = "", deviceSN = "";
    public String userName = "";
    public String userAge = "";
    public String userSex = "";
    public String callbackUrl = "";
    public boolean isTestReport = false;

    public boolean set(String userId, String fileStartTime, String fileTimeLong,
                       String fileMd5, String deviceSN, boolean isTestReport, String userName,
                       String userAge, String userSex, String callbackUrl) {
        this.userId = userId;
        this.fileStartTime = fileStartTime;
        this.fileTimeLong = fileTimeLong;
        this.fileMd5 = fileMd5;
        this.deviceSN = deviceSN;
        this.isTestReport = isTestReport;
        this.userName = userName;
        this.userAge = userAge;
        this.userSex = userSex;
        this.callbackUrl = callbackUrl;
        return true;
    }

    @Override
    public LinkedHashMap<String, String> toRequest() {
        LinkedHashMap<String, String> sets = new LinkedHashMap<String, String>();
        sets.put("user_id", userId);
        sets.put("notfiy_url", callbackUrl);
        sets.put("file_start_time", fileStartTime);
        sets.put("file_time_long", fileTimeLong);
        // The boolean flag is sent as the string "1" or "0".
        sets.put("is_test_report", isTestReport ? "1" : "0");
        sets.put("file_md5", fileMd5);
        // For example, Android release 13 yields android13(sdk2.1.1), with no space between the
        // parts.
        sets.put("terminal_platform", "android" + Build.VERSION.RELEASE + "(sdk2.1.1)");
        sets.put("device_sn", deviceSN);
        sets.put("user_name", userName);
        // TextUtils.isEmpty treats null and "" alike, so a missing age or sex is sent as "0"
        // rather than left out.
        sets.put("user_age", TextUtils.isEmpty(userAge) ? "0" : userAge);
        sets.put("user_sex", TextUtils.isEmpty(userSex) ? "0" : userSex);
        return sets;
    }

    @Override
    public String getApi() {
        return "/sdk/record/send";
    }
}
