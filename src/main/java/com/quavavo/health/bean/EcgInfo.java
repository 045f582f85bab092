/*
 * Holds one ECG diagnosis record: its own id, the id of the inspection it belongs to, a creation
 * time kept as text, an average heart rate, integer values for several pulse and rhythm
 * categories, a rhythm type, a heart-rate type and a suggestion text. Every field is private and
 * reached only through a getter and setter pair with no checks in between. All numeric fields are
 * ints, so any that were never set read back as zero.
 */
package com.quavavo.health.bean;

public class EcgInfo {
    /**
     * 当前诊断id
     */
    private int id;

    /**
     * 平均心率
     */
    private int averageHeartRate;

    /**
     * 报告时间
     */
    private String createTime;

    /**
     * 细颤波
     */
    private int heartRectLittle;

    /**
     * 常规脉搏
     */
    private int heartRectNormal;

    /**
     * 异常脉搏
     */
    private int heartRectUndue;

    /**
     * 此次检查对应id
     */
    private int patientCaseInspectHistoryId;

    /**
     * 节律性异常
     */
    private int rhythmRectArrhythmia;

    /**
     * 纤颤
     */
    private int rhythmRectFibrillation;

    /**
     * 正常心率
     */
    private int rhythmRectNormal;

    /**
     * 心律
     */
    private int rhythmType;

    /**
     * 建议
     */
    private String suggest;

    /**
     * 心率
     */
    private int type;

    /**
     * The diagnosis's own id, separate from the inspection id returned by
     * getPatientCaseInspectHistoryId.
     */
    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAverageHeartRate() {
        return this.averageHeartRate;
    }

    public void setAverageHeartRate(int averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    /**
     * Returns the report time exactly as stored text; no date parsing or formatting happens here.
     */
    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getHeartRectLittle() {
        return this.heartRectLittle;
    }

    public void setHeartRectLittle(int heartRectLittle) {
        this.heartRectLittle = heartRectLittle;
    }

    public int getHeartRectNormal() {
        return this.heartRectNormal;
    }

    public void setHeartRectNormal(int heartRectNormal) {
        this.heartRectNormal = heartRectNormal;
    }

    public int getHeartRectUndue() {
        return this.heartRectUndue;
    }

    public void setHeartRectUndue(int heartRectUndue) {
        this.heartRectUndue = heartRectUndue;
    }

    /**
     * Links this diagnosis to its inspection record by that record's id.
     */
    public int getPatientCaseInspectHistoryId() {
        return this.patientCaseInspectHistoryId;
    }

    public void setPatientCaseInspectHistoryId(int patientCaseInspectHistoryId) {
        this.patientCaseInspectHistoryId = patientCaseInspectHistoryId;
    }

    public int getRhythmRectArrhythmia() {
        return this.rhythmRectArrhythmia;
    }

    public void setRhythmRectArrhythmia(int rhythmRectArrhythmia) {
        this.rhythmRectArrhythmia = rhythmRectArrhythmia;
    }

    public int getRhythmRectFibrillation() {
        return this.rhythmRectFibrillation;
    }

    public void setRhythmRectFibrillation(int rhythmRectFibrillation) {
        this.rhythmRectFibrillation = rhythmRectFibrillation;
    }

    public int getRhythmRectNormal() {
        return this.rhythmRectNormal;
    }

    public void setRhythmRectNormal(int rhythmRectNormal) {
        this.rhythmRectNormal = rhythmRectNormal;
    }

    /**
     * Rhythm type lives in its own field; getType below reads the heart-rate field instead.
     */
    public int getRhythmType() {
        return this.rhythmType;
    }

    public void setRhythmType(int rhythmType) {
        this.rhythmType = rhythmType;
    }

    public String getSuggest() {
        return this.suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    /**
     * Reads the heart-rate type, despite the generic name, not the rhythm type.
     */
    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
