/*
 * Request body for one page of a case's inspections: pageNum and pageSize pick the page, and the
 * nested Data carries the int case id to filter by. It has setters and no getters.
 */
package com.quavavo.health.bean;

/**
 * Page request for the inspections of one case.
 */
public class MedicalBean {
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
        private int patientCaseHistoryId;

        public void setPatientCaseHistoryId(int patientCaseHistoryId) {
            this.patientCaseHistoryId = patientCaseHistoryId;
        }
    }
}
