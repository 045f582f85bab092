/*
 * Parsed response for one page of cases waiting for an inspection. code is the response status.
 * data holds total, a count sent by the server, and list, the rows of this page. Every field is
 * private with a getter only, so the values are whatever the parser wrote.
 */
package com.quavavo.health.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of cases waiting for an inspection.
 */
public class DetectListItem {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * The page wrapper is not Serializable, only its ListBean rows are, so single rows can be put
     * in an Intent but a whole page cannot.
     */
    public static class DataBean {
        private int total;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public List<ListBean> getList() {
            return list;
        }

        /**
         * cureId is the id of the inspection history entry; inspectDeviceCode is "JL-S1" or "JL-M12".
         */
        public static class ListBean implements Serializable {
            /**
             * A row is Serializable and holds only String and int fields, so it can go into an
             * Intent or Bundle extra as it is.
             */
            private String patientName;
            private String sexStr;
            private int age;
            private String inspectTime;
            private String inspectDeviceCode;
            private String cureItemCode;
            private int cureItemId;
            private int patientId;
            private int cureId;
            private int patientCaseHistoryId;

            public String getPatientName() {
                return patientName;
            }

            public String getSexStr() {
                return sexStr;
            }

            public int getAge() {
                return age;
            }

            public String getInspectTime() {
                return inspectTime;
            }

            public String getInspectDeviceCode() {
                return inspectDeviceCode;
            }

            public String getCureItemCode() {
                return cureItemCode;
            }

            public int getCureItemId() {
                return cureItemId;
            }

            public int getPatientId() {
                return patientId;
            }

            public int getCureId() {
                return cureId;
            }

            public int getPatientCaseHistoryId() {
                return patientCaseHistoryId;
            }
        }
    }
}
