/*
 * Request body for a page of reports filtered by state and patient name. UnreadReportFragment
 * fills it and converts it to JSON with Gson, which names the keys after these fields, so renaming
 * a field changes the request.
 */
package com.quavavo.health.bean;

/**
 * Page request for reports; state 2 asks for diagnosed ones.
 */
public class ReportBean {
    private int pageNum;
    private int pageSize;
    private Data data;

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int state;
        private String patientName;

        public void setState(int state) {
            this.state = state;
        }

        public void setPatientName(String patientName) {
            this.patientName = patientName;
        }
    }
}
