/*
 * Patient details as they are read back for display. The outer class has no fields, so only
 * DataBean receives values. The fields match PatientMedicalBean's setters one by one except sex:
 * here it is text in sexStr, while PatientMedicalBean takes an int code. Copying a patient into
 * that body therefore needs the sex converted.
 */
package com.quavavo.health.bean;

/**
 * Patient details; callers parse the "data" object straight into DataBean.
 */
public class PatientDetailBean {

    /**
     * birthday is "yyyy-MM-dd".
     */
    public static class DataBean {
        private String patientName;
        private String sexStr;
        private String birthday;
        private String mobile;
        private String cardNum;
        /**
         * Province, city and area each come as an int id paired with its name, the same pairs that
         * PatientMedicalBean sets.
         */
        private int provinceId;
        private String provinceName;
        private int cityId;
        private String cityName;
        private int areaId;
        private String areaName;
        private String detailInfo;

        public String getPatientName() {
            return patientName;
        }

        public String getSexStr() {
            return sexStr;
        }

        public String getBirthday() {
            return birthday;
        }

        public String getMobile() {
            return mobile;
        }

        public String getCardNum() {
            return cardNum;
        }

        public int getProvinceId() {
            return provinceId;
        }

        public String getProvinceName() {
            return provinceName;
        }

        public int getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }

        public int getAreaId() {
            return areaId;
        }

        public String getAreaName() {
            return areaName;
        }

        public String getDetailInfo() {
            return detailInfo;
        }
    }
}
