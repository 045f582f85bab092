/*
 * Reply holding one page of cases. code reports the outcome, and data holds the overall total with
 * this page's rows. Each row has the patient's name, age and phone, the inspection time, the case
 * state and the case id. The beans have getters only, so values come from the reply alone.
 */
package com.quavavo.health.bean;

import java.util.List;

/**
 * One page of cases.
 */
public class OutpatientBean {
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
         * Count of all matching cases across pages, not the size of list.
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
         * caseState is 0 for a draft, 1 pending diagnosis and 2 done; caseStateStr is its text.
         */
        public static class ListBean {
            private String patientName;
            private String sixStr;
            private int age;
            private String patientTel;
            private String inspectTime;
            /**
             * Numeric state; keep it and caseStateStr in step when a row is shown, because both
             * come from the reply.
             */
            private int caseState;
            private String caseStateStr;
            /**
             * Int case id, the same type that MedicalBean.Data takes to list this case's
             * inspections.
             */
            private int patientCaseHistoryId;

            public String getPatientName() {
                return patientName;
            }

            public String getSixStr() {
                return sixStr;
            }

            public int getAge() {
                return age;
            }

            public String getPatientTel() {
                return patientTel;
            }

            public String getInspectTime() {
                return inspectTime;
            }

            public int getCaseState() {
                return caseState;
            }

            public String getCaseStateStr() {
                return caseStateStr;
            }

            public int getPatientCaseHistoryId() {
                return patientCaseHistoryId;
            }
        }
    }
}
