package com.quavavo.health.bean;

/**
 * Token reply of the password, SMS and refresh logins. expires_in is in seconds and is
 * stored beside the time the tokens arrived.
 */
public class LoginBean {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String access_token;
        private String refresh_token;
        private String token_type;
        private long expires_in;

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public String getToken_type() {
            return token_type;
        }

        public long getExpires_in() {
            return expires_in;
        }
    }
}
