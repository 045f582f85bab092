/*
 * Builds the registration call for /sdk/user/register: set stores the app identity and user
 * profile, and toRequest emits only the non-empty values as form fields, in a fixed order. Call
 * set before toRequest; without it only the sex and age defaults are sent.
 */
package com.calnenex.osdk.network.service.request;

import java.util.LinkedHashMap;

/**
 * @类名 RegisterRequest
 * @功能描述 请求设置类
 */
public class RegisterRequest extends BjRequest {

    /**
     * sex defaults to "1" and age to "0". set overwrites both, so passing empty strings there
     * drops the fields from the request instead of keeping the defaults.
     */
    private String appId, appSecret, appPackageId, userName, password, sex = "1",
            age = "0", phone, email;

    public void set(String appId, String appSecret, String appPackageId, String userName, String password, String sex, String age, String phone, String email) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.appPackageId = appPackageId;
        this.userName = userName;
        this.password = password;
        this.sex = sex;
        this.age = age;
        this.phone = phone;
        this.email = email;
    }

    @Override
    public LinkedHashMap<String, String> toRequest() {

        LinkedHashMap<String, String> toRequest = new LinkedHashMap<String, String>();

        if (!isEmpty(appId)) {
            toRequest.put("app_id", appId);
        }
        if (!isEmpty(appSecret)) {
            toRequest.put("app_secret", appSecret);
        }
        if (!isEmpty(appPackageId)) {
            toRequest.put("app_package_name", appPackageId);
        }
        if (!isEmpty(userName)) {
            toRequest.put("user_name", userName);
        }
        if (!isEmpty(password)) {
            toRequest.put("password", password);
        }
        if (!isEmpty(sex)) {
            toRequest.put("sex", sex);
        }
        // age stays a string, and no range or number check is made on it here.
        if (!isEmpty(age)) {
            toRequest.put("age", age);
        }
        if (!isEmpty(phone)) {
            toRequest.put("phone", phone);
        }
        if (!isEmpty(email)) {
            toRequest.put("email", email);
        }
        return toRequest;
    }

    @Override
    public String getApi() {
        return "/sdk/user/register";
    }

}
