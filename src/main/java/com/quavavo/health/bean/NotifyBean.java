/*
 * Reply holding one page of notices. code reports the outcome, and data holds the overall total
 * and this page's rows. Each row may carry an extras object that ties the notice to a case and to
 * one inspection item. Only isRead has a setter, so it is the one value a caller can change after
 * the reply is read.
 */
package com.quavavo.health.bean;

import java.util.List;

/**
 * One page of notices.
 */
public class NotifyBean {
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
         * Count of all matching notices, which can be larger than the rows in this page's list.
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
         * isRead is 1 while unread and 0 once read. userId is numeric text.
         */
        public static class ListBean {
            /**
             * Held as a long, unlike the int ids elsewhere in these beans.
             */
            private long noticeId;
            private String title;
            private String content;
            private String userId;
            /**
             * Has defaults like the other fields: an int left unset reads 0, which the rule above
             * counts as read.
             */
            private int isRead;
            private ExtrasBean extras;

            public long getNoticeId() {
                return noticeId;
            }

            public String getTitle() {
                return title;
            }

            public String getContent() {
                return content;
            }

            public String getUserId() {
                return userId;
            }

            public int getIsRead() {
                return isRead;
            }

            /**
             * Only setter in the bean; setting 0 marks the notice read in memory without fetching
             * the page again.
             */
            public void setIsRead(int isRead) {
                this.isRead = isRead;
            }

            public ExtrasBean getExtras() {
                return extras;
            }

            /**
             * historyState is "WAIT_CHECK" or "ALREADY_DIAGNOSIS". historyId is numeric text.
             */
            public static class ExtrasBean {
                private String historyState;
                /**
                 * Text form of an id, while the next field is an int id.
                 */
                private String historyId;
                /**
                 * Int case id, the same type that MedicalBean.Data sends to list a case's
                 * inspections.
                 */
                private int patientCaseHistoryId;
                /**
                 * This field and the next five share their names with fields of
                 * OutpatientReportBean's inspection rows: cure item id, name and code, inspect
                 * device code, file path and patient name.
                 */
                private int cureItemId;
                private String cureItemName;
                private String cureItemCode;
                private String inspectDeviceCode;
                private String filePath;
                private String patientName;

                public String getHistoryState() {
                    return historyState;
                }

                public String getHistoryId() {
                    return historyId;
                }

                public int getPatientCaseHistoryId() {
                    return patientCaseHistoryId;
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

                public String getFilePath() {
                    return filePath;
                }

                public String getPatientName() {
                    return patientName;
                }
            }
        }
    }
}
