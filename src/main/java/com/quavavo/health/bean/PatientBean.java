/*
 * Request body for a page of patients: pageNum and pageSize pick the page, and Data's patientName
 * is the name filter. It has setters and no getters.
 */
package com.quavavo.health.bean;

/**
 * Page request filtered by patient name; pageNum counts from 1.
 */
public class PatientBean {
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
        private String patientName;

        public void setPatientName(String patientName) {
            this.patientName = patientName;
        }
    }
}
