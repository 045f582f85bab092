/*
 * Builds the login call: set stores the credentials and app identity, toRequest turns them into
 * form parameters for /sdk/user/login, and the inherited constructor adds any stored token header.
 * Call set before toRequest, or the map comes back empty.
 */
package com.calnenex.osdk.network.service.request;

import java.util.LinkedHashMap;

/**
 * @类名 LoginRequest
 * @功能描述 登陆请求设置类
 */

public class LoginRequest extends BjRequest {

    private String userName;
    private String password;
    private String appId;
    private String appSecret;
    private String appPackageId;

    public void set(String userName, String password, String appId, String appSecret, String appPackageId) {
        this.userName = userName;
        this.password = password;
        this.appId = appId;
        this.appSecret = appSecret;
        this.appPackageId = appPackageId;
    }

    @Override
    public LinkedHashMap<String, String> toRequest() {
        // Values that the inherited isEmpty check rejects are left out instead of being sent
        // blank. The LinkedHashMap keeps the parameters in the order they are put.
        LinkedHashMap<String, String> toRequest = new LinkedHashMap<String, String>();
        if (!isEmpty(userName)) {
            toRequest.put("user_name", userName);
        }
        if (!isEmpty(password)) {
            toRequest.put("password", password);
        }
        if (!isEmpty(appId)) {
            toRequest.put("app_id", appId);
        }
        if (!isEmpty(appSecret)) {
            toRequest.put("app_secret", appSecret);
        }
        if (!isEmpty(appPackageId)) {
            // The package id is sent under the key app_package_name.
            toRequest.put("app_package_name", appPackageId);
        }
        return toRequest;
    }

    @Override
    public String getApi() {
        return "/sdk/user/login";
    }

}
