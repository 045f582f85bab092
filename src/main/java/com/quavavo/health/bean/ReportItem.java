/*
 * Reply holding one page of reports. UnreadReportFragment reads data only when code is 2000, shows
 * the list rows, and keeps total from the first page to decide whether to fetch more. Each row
 * holds the patient and test data, the PDF path, the case id and a nested diagnosis with doctor,
 * hospital, time and result.
 */
package com.quavavo.health.bean;

import java.util.List;

/**
 * One page of diagnosed reports.
 */
public class ReportItem {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Total matching reports across pages. The fragment loads more while its rows are fewer
         * than this; for example, with a total of 40 and pages of 15, it fetches three pages (15 +
         * 15 + 10) and then stops.
         */
        private int total;
        /**
         * When null or empty on the first page the fragment shows its empty view; an empty later
         * page leaves the rows already shown.
         */
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public List<ListBean> getList() {
            return list;
        }

        /**
         * filePath is the storage path of the report PDF.
         */
        public static class ListBean {
            private String patientName;
            private String sexName;
            private int age;
            private String cureItemName;
            /**
             * testTime, filePath, remark and patientCaseHistoryId are the four row values the
             * fragment passes on when a row is opened.
             */
            private String testTime;
            private String caseTitle;
            private String filePath;
            /**
             * Sent to the detail screen under the extra key "medical_id".
             */
            private int patientCaseHistoryId;
            private String remark;
            private DiagnosisResultVoBean diagnosisResultVo;

            public String getPatientName() {
                return patientName;
            }

            public String getSexName() {
                return sexName;
            }

            public int getAge() {
                return age;
            }

            public String getCureItemName() {
                return cureItemName;
            }

            public String getTestTime() {
                return testTime;
            }

            public String getCaseTitle() {
                return caseTitle;
            }

            public String getFilePath() {
                return filePath;
            }

            public int getPatientCaseHistoryId() {
                return patientCaseHistoryId;
            }

            public String getRemark() {
                return remark;
            }

            public DiagnosisResultVoBean getDiagnosisResultVo() {
                return diagnosisResultVo;
            }

            /**
             * Fuller than OutpatientReportBean's diagnosis bean: it adds doctor name, hospital and
             * diagnosis time to the result.
             */
            public static class DiagnosisResultVoBean {
                private String diagnosisDoctorName;
                private String hospitalName;
                private String diagnosisTime;
                private String diagnosisResult;

                public String getDiagnosisDoctorName() {
                    return diagnosisDoctorName;
                }

                public String getHospitalName() {
                    return hospitalName;
                }

                public String getDiagnosisTime() {
                    return diagnosisTime;
                }

                public String getDiagnosisResult() {
                    return diagnosisResult;
                }
            }
        }
    }
}
