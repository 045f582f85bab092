/*
 * Holds one record of twelve-lead ECG readings and a text result and suggestion, passed between
 * screens or layers as a plain Serializable bean with getters and setters only; nothing here
 * validates, parses or derives any value.
 */
package com.quavavo.health.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape; adding,
 * removing or retyping a field makes earlier serialized copies fail to deserialize.
 */
public class TwelveEcgInfo implements Serializable {
    /**
     * Name kept as it stands; field and accessor names are what reflective JSON mappers such as
     * Gson match, so renaming one changes the expected key.
     */
    private String classfly;
    /**
     * Kept as the raw String it arrives as; no date parsing or format check happens here.
     */
    private String createTime;
    /**
     * Every int field defaults to 0 when never set, so an unset reading cannot be told apart from
     * a real 0.
     */
    private int heartRate;
    private int patientCaseInspectHistoryId;
    private int paxis;
    private int prInterval;
    private int qrsAxis;
    private int qrsDuration;
    private int qtc;
    private int qtd;
    /**
     * Every String field defaults to null when never set, so readers must handle null as well as
     * empty text.
     */
    private String result;
    private int rrInterval;
    /**
     * rv5, sv1 and rv5Sv1 are Strings while the other measurements are ints, so callers needing
     * numbers must parse them and handle bad text themselves.
     */
    private String rv5;
    private String rv5Sv1;
    private String suggest;
    private String sv1;
    private int taxis;
    /**
     * No constants or checks limit this value; its meaning is decided entirely by whoever sets and
     * reads it.
     */
    private int type;

    public String getClassfly() {
        return classfly;
    }

    public void setClassfly(String classfly) {
        this.classfly = classfly;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getPatientCaseInspectHistoryId() {
        return patientCaseInspectHistoryId;
    }

    public void setPatientCaseInspectHistoryId(int patientCaseInspectHistoryId) {
        this.patientCaseInspectHistoryId = patientCaseInspectHistoryId;
    }

    public int getPaxis() {
        return paxis;
    }

    public void setPaxis(int paxis) {
        this.paxis = paxis;
    }

    public int getPrInterval() {
        return prInterval;
    }

    public void setPrInterval(int prInterval) {
        this.prInterval = prInterval;
    }

    public int getQrsAxis() {
        return qrsAxis;
    }

    public void setQrsAxis(int qrsAxis) {
        this.qrsAxis = qrsAxis;
    }

    public int getQrsDuration() {
        return qrsDuration;
    }

    public void setQrsDuration(int qrsDuration) {
        this.qrsDuration = qrsDuration;
    }

    public int getQtc() {
        return qtc;
    }

    public void setQtc(int qtc) {
        this.qtc = qtc;
    }

    public int getQtd() {
        return qtd;
    }

    public void setQtd(int qtd) {
        this.qtd = qtd;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getRrInterval() {
        return rrInterval;
    }

    public void setRrInterval(int rrInterval) {
        this.rrInterval = rrInterval;
    }

    public String getRv5() {
        return rv5;
    }

    public void setRv5(String rv5) {
        this.rv5 = rv5;
    }

    public String getRv5Sv1() {
        return rv5Sv1;
    }

    public void setRv5Sv1(String rv5Sv1) {
        this.rv5Sv1 = rv5Sv1;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getSv1() {
        return sv1;
    }

    public void setSv1(String sv1) {
        this.sv1 = sv1;
    }

    public int getTaxis() {
        return taxis;
    }

    public void setTaxis(int taxis) {
        this.taxis = taxis;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
