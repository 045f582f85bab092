package com.quavavo.health.bean;

import java.io.Serializable;

/**
 * The logged-in doctor. Only DataBean travels between screens.
 */
public class DoctorBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * headPath is a storage path from the server, or a local file path after an edit.
     */
    public static class DataBean implements Serializable {
        private String userName;
        private String companyName;
        private String headPath;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getHeadPath() {
            return headPath;
        }

        public void setHeadPath(String headPath) {
            this.headPath = headPath;
        }
    }
}
