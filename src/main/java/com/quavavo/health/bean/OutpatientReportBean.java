/*
 * Reply holding one page of the inspections of a case. code reports the outcome, and data holds
 * the total and this page's rows. Each row gives an inspection's state, cure item, device code,
 * test time, file path and remark, plus a nested diagnosis result. The beans have getters only.
 */
package com.quavavo.health.bean;

import java.util.List;

/**
 * One page of the inspections of a case.
 */
public class OutpatientReportBean {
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
         * Count of every inspection of the case, which can exceed the rows in list.
         */
        private int total;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public List<ListBean> getList() {
            return list;
        }

        /**
         * id is the inspection history id. state: 0 to be detected, 1 undiagnosed, 2 diagnosed, 3 invalid.
         */
        public static class ListBean {
            private int id;
            /**
             * Compare it with the four codes in the comment above; UnreadReportFragment shows
             * states 1 and 3 from the report endpoint.
             */
            private int state;
            private int cureItemId;
            private String cureItemName;
            private String cureItemCode;
            private String inspectDeviceCode;
            /**
             * Int patient id, separate from the inspection id in id.
             */
            private int patientId;
            private String patientName;
            /**
             * Time text as sent, with no parsing done here.
             */
            private String testTime;
            private String filePath;
            private String remark;
            /**
             * Unlike ReportItem's diagnosis bean, this one carries only the result text, with no
             * doctor, hospital or time.
             */
            private DiagnosisResultVoBean diagnosisResultVo;

            public int getId() {
                return id;
            }

            public int getState() {
                return state;
            }

            public int getCureItemId() {
                return cureItemId;
            }

            public String getCureItemName() {
                return cureItemName;
            }

            public String getCureItemCode() {
                return cureItemCode;
            }

            public String getInspectDeviceCode() {
                return inspectDeviceCode;
            }

            public int getPatientId() {
                return patientId;
            }

            public String getPatientName() {
                return patientName;
            }

            public String getTestTime() {
                return testTime;
            }

            public String getFilePath() {
                return filePath;
            }

            public String getRemark() {
                return remark;
            }

            public DiagnosisResultVoBean getDiagnosisResultVo() {
                return diagnosisResultVo;
            }

            public static class DiagnosisResultVoBean {
                private String diagnosisResult;

                public String getDiagnosisResult() {
                    return diagnosisResult;
                }
            }
        }
    }
}
