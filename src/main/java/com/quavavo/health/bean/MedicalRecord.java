/*
 * Holds a case record for a patient: a title, a cure item id, height, weight, past history text
 * and the patient id, all through plain getters and setters. It is Serializable so it can be
 * written out whole. Height and weight are whole-number ints, and no unit is fixed here.
 */
package com.quavavo.health.bean;

import java.io.Serializable;

public class MedicalRecord implements Serializable {

    private String caseTitle;
    /**
     * Same name and int type as the cure item id carried by DetectTypes entries.
     */
    private int cureItemId;
    private int height;
    private String pastHistory;
    private int patientId;
    private int weight;

    public String getCaseTitle() {
        return caseTitle;
    }

    public void setCaseTitle(String caseTitle) {
        this.caseTitle = caseTitle;
    }

    public int getCureItemId() {
        return cureItemId;
    }

    public void setCureItemId(int cureItemId) {
        this.cureItemId = cureItemId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getPastHistory() {
        return pastHistory;
    }

    public void setPastHistory(String pastHistory) {
        this.pastHistory = pastHistory;
    }

    public int getPatientId() {
        return patientId;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
