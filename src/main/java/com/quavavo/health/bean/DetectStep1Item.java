/*
 * Response of one page of patients: code is the status, data.total a count sent by the server and
 * data.list this page's patients, each with id, name, sex label and age.
 */
package com.quavavo.health.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of patients.
 */
public class DetectStep1Item {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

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
         * A patient row is Serializable with plain fields so it can go to another screen as an
         * Intent extra; the page wrapper cannot.
         */
        public static class ListBean implements Serializable {
            private int id;
            private String patientName;
            private String sexName;
            private int age;

            public int getId() {
                return id;
            }

            public String getPatientName() {
                return patientName;
            }

            public String getSexName() {
                return sexName;
            }

            public int getAge() {
                return age;
            }
        }
    }
}
