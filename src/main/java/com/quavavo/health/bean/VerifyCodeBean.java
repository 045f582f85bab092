package com.quavavo.health.bean;

/**
 * Reply of the SMS captcha request; captchaKey goes back with the SMS login.
 */
public class VerifyCodeBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String captchaKey;

        public String getCaptchaKey() {
            return captchaKey;
        }
    }
}
