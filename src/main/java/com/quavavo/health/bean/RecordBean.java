/*
 * Reply whose code and msg report the outcome and whose data holds a single int id. With no
 * setters, fields keep their defaults (0, null) unless filled from the reply.
 */
package com.quavavo.health.bean;

/**
 * Reply of createCase; caseInspectHistoryId is the inspection to record next.
 */
public class RecordBean {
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
        private int caseInspectHistoryId;

        public int getCaseInspectHistoryId() {
            return caseInspectHistoryId;
        }
    }
}
