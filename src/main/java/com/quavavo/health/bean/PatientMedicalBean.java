/*
 * Request body that joins a patient to a case. It carries the case id, the patient's identity and
 * contact fields, address ids and names, and a signature image's name and path. It has setters
 * only, so any field never set keeps its default (0 or null).
 */
package com.quavavo.health.bean;

/**
 * Body that attaches a patient to a case (addPatientInfo). sex is 1 for male, 2 otherwise.
 */
public class PatientMedicalBean {
    /**
     * Separate from patientCaseHistoryId, which comes next; both are ints and stay 0 when unset.
     */
    private int id;
    private int patientCaseHistoryId;
    private String patientName;
    /**
     * Int code, while the detail reply gives sex as text (sexStr), so a value read back must be
     * converted before it is set here.
     */
    private int sex;
    /**
     * Text, the same String type as PatientDetailBean's birthday.
     */
    private String birthday;
    private String mobile;
    private String cardNum;
    /**
     * Address ids pair with the name fields that follow: province, city and area, each given as id
     * and name.
     */
    private int provinceId;
    private String provinceName;
    private int cityId;
    private String cityName;
    private int areaId;
    private String areaName;
    private String detailInfo;
    /**
     * Name and path of the signature image, matching the name and url that UploadFileBean returns
     * for each uploaded file.
     */
    private String signImageName;
    private String signImagePath;

    public void setId(int id) {
        this.id = id;
    }

    public void setPatientCaseHistoryId(int patientCaseHistoryId) {
        this.patientCaseHistoryId = patientCaseHistoryId;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }

    public void setSignImageName(String signImageName) {
        this.signImageName = signImageName;
    }

    public void setSignImagePath(String signImagePath) {
        this.signImagePath = signImagePath;
    }
}
