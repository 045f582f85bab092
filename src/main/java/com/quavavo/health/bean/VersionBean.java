package com.quavavo.health.bean;

/**
 * Latest app version. isForce 1 makes the start screen update; appVersion has the
 * "V" prefix form, e.g. "V1.2.3".
 */
public class VersionBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int isForce;
        private String appVersion;
        private String downUrl;

        public int getIsForce() {
            return isForce;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getDownUrl() {
            return downUrl;
        }
    }
}
