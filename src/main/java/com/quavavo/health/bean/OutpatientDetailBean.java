/*
 * Reply with one case's patient and case data. code reports the outcome and data holds the fields.
 * Nothing can be set here, so the values are read-only once parsed.
 */
package com.quavavo.health.bean;

/**
 * Patient and case data of one case. Height and weight are whole numbers, 0 when unset.
 */
public class OutpatientDetailBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String patientName;
        private String sexStr;
        private int age;
        private String mobile;
        /**
         * Kept as a String, so any leading zeros or letters stay as sent.
         */
        private String cardNum;
        /**
         * A 0 here cannot be told apart from an unset value, so code reading it has to treat 0 as
         * missing.
         */
        private int height;
        private int weight;
        private String pastHistory;
        /**
         * Same field name as caseTitle in ReportItem's report rows.
         */
        private String caseTitle;

        public String getPatientName() {
            return patientName;
        }

        public String getSexStr() {
            return sexStr;
        }

        public int getAge() {
            return age;
        }

        public String getMobile() {
            return mobile;
        }

        public String getCardNum() {
            return cardNum;
        }

        public int getHeight() {
            return height;
        }

        public int getWeight() {
            return weight;
        }

        public String getPastHistory() {
            return pastHistory;
        }

        public String getCaseTitle() {
            return caseTitle;
        }
    }
}
