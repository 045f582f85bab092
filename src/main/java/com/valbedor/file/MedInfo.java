/*
 * Holds the acquisition settings of a MED recording, built from a list of TypeInfo entries. Each
 * entry's id picks a handler: ids 0 to 3 set the ECG sample rate, scaling and lead layout; 23
 * updates only the ECG sample rate; 22 enables accelerometer data with its rate; 25 only enables
 * it; 21 enables temperature. Handlers write straight into the public fields, so a later entry
 * overrides an earlier one. getMedInfo builds an instance from a Header, and clear returns every
 * field to its initial default.
 */
package com.valbedor.file;

import java.util.ArrayList;

/**
 * 1、定义了ecg放大倍率、采样等信息
 * 2、支持多种导联方式，目录按私有协议使用
 *
 */
public class MedInfo {

    /**
     * Row index is the lead type. Row 0 has one name, row 1 three, row 2 twelve and row 3 eight,
     * matching the leadNum that getLeadTypeByType sets for each type.
     */
    public static final String[][] LeadString = new String[][]{{"ECG"},{"II", "V1", "V5",},{"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"}, {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V5",}};

    /**
     * 导联类型
     */
    public int leadType = 0;
    /**
     * 导联个数
     */
    public int leadNum = 0;
    /**
     * 通道个数。如12导联=8
     */
    public int channelNum = 0;
    /**
     * 导联名称
     */
    public String[] leadName = null;
    /**
     * 心电的采样率
     */
    public int sampleRateHz = 0;
    /**
     * 加速度的采样率
     */
    public int accSampleRateHz = 5;
    /**
     * 体温的采样率
     */
    public int tempSampleRate = 5;
    /**
     * 实际电压与手机数字化数值的比
     */
    public int gain = 200;
    /**
     * 数字化的最大电压的范围 单位mv
     */
    public int voltage = 3;
    /**
     * 采样精度：12
     */
    public int ecgPrecision = 12;

    /**
     * 采样最大值：4096
     */
    public int maxBitValue = 4096;

    /**
     * 换算系数
     */
    public float accBitValue = 0.0039F;
    /**
     * 是否包含心电信号
     */
    public boolean isEcg = false;
    /**
     * 是否包含体温信号
     */
    public boolean isTemp = false;
    /**
     * 是否包含加速度信号
     */
    public boolean isAcc = false;

    /**
     * Set by either set overload whenever it gets a non-null collection, even if no entry was
     * recognised; stays false only when the collection was null.
     */
    public boolean initOk = false;

    /**
     * Entries are applied in order, so for repeated ids the last one wins. Null entries are
     * skipped, and the per-entry result of addType is not checked.
     */
    public void set(TypeInfo[] infos) {
        if (infos == null) {
            return;
        }
        for (int i = 0; i < infos.length; i++) {
            addType(infos[i]);
        }
        initOk = true;
    }

    public void set(ArrayList<TypeInfo> infos) {
        if (infos == null) {
            return;
        }
        for (int i = 0; i < infos.size(); i++) {
            addType(infos.get(i));
        }
        initOk = true;
    }

    /**
     * Returns false only for unknown ids or a failed ECG entry. Callers in this class ignore the
     * result, so an unknown id is skipped silently.
     */
    private boolean addType(TypeInfo typeInfo) {
        if (typeInfo == null) {
            return true;
        }
        switch (typeInfo.id) {
            case 0:
            case 1:
            case 2:
            case 3:
                return addEcgType(typeInfo);
            case 23:
                addEcgAnalysisType(typeInfo);
                return true;
            case 22:
                addAccType(typeInfo);
                return true;
            case 25:
                addAccAnalysisType(typeInfo);
                return true;
            case 21:
                addTempType(typeInfo);
                return true;
            default:
                return false;
        }
    }

    /**
     * isEcg is cleared first and set again only after every step succeeds, so a later failing ECG
     * entry turns off ECG even after an earlier one succeeded. Fields written before the failing
     * step keep their new values.
     */
    private boolean addEcgType(TypeInfo typeInfo) {
        this.isEcg = false;
        int sampleRateHz = getEcgSampleByType(typeInfo.sample);
        if (sampleRateHz > 0) {
            this.sampleRateHz = sampleRateHz;
        } else {
            return false;
        }
        int gain = getEcgGainByType(typeInfo.gain);
        if (gain > 0) {
            this.gain = gain;
        } else {
            return false;
        }
        int voltage = getEcgVoltageByType(typeInfo.voltage);
        if (voltage > 0) {
            this.voltage = voltage;
        } else {
            return false;
        }
        int precision = getEcgPrecisionByType(typeInfo.precision);
        if (precision > 0) {
            this.ecgPrecision = precision;
            // With precision 12 this gives 1 << 12 = 4096, the same as the default.
            this.maxBitValue = 1 << precision;
        } else {
            return false;
        }
        // The entry id picks the lead layout (0, 1, 2 or 3), so the ECG data type and the lead
        // arrangement come from the same number.
        if (getLeadTypeByType(typeInfo.id)) {
            this.isEcg = true;
            return true;
        }
        return false;
    }

    /**
     * Type 3 has the 8-lead, 4-channel layout, type 1 three leads on three channels. An unknown
     * type leaves every lead field untouched and returns false.
     */
    private boolean getLeadTypeByType(int type) {
        int leadType = -1;
        int leadNum = -1;
        int channelNum = -1;
        switch (type) {
            case 0:
                leadType = 0;
                leadNum = 1;
                channelNum = 1;
                break;
            case 2:
                leadType = 2;
                leadNum = 12;
                channelNum = 8;
                break;
            case 3:
                leadType = 3;
                leadNum = 8;
                channelNum = 4;
                break;
            case 1:
                leadType = 1;
                leadNum = 3;
                channelNum = 3;
                break;
            default:
                break;
        }
        if (leadType >= 0 && leadNum > 0 && channelNum > 0) {
            this.leadType = leadType;
            this.leadNum = leadNum;
            this.channelNum = channelNum;
            // leadName refers to the shared static row rather than a copy, so writing into it
            // changes LeadString for every instance.
            this.leadName = LeadString[leadType];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Maps the sample code to Hz: 0→100, 1→128, 2→200, 3→256, 4→500, 5→512. Any other code gives
     * -1, which makes addEcgType fail.
     */
    private int getEcgSampleByType(int sampleId) {
        int sampleRate = -1;
        switch (sampleId) {
            case 0:
                sampleRate = 100;
                break;
            case 2:
                sampleRate = 200;
                break;
            case 3:
                sampleRate = 256;
                break;
            case 4:
                sampleRate = 500;
                break;
            case 5:
                sampleRate = 512;
                break;
            case 1:
                sampleRate = 128;
                break;
            default:
                break;
        }
        return sampleRate;
    }

    /**
     * These three lookups ignore their argument and return fixed values, so in addEcgType only the
     * sample rate and the lead type can fail.
     */
    private int getEcgGainByType(int gainType) {
        return 200;
    }

    private int getEcgVoltageByType(int voltageType) {
        return 3;
    }

    private int getEcgPrecisionByType(int precisionType) {
        return 12;
    }

    /**
     * A rate code that does not map leaves the current sample rate as it is and does not touch
     * isEcg.
     */
    private void addEcgAnalysisType(TypeInfo typeInfo) {
        int sampleRateHz = getEcgSampleByType(typeInfo.sample);
        if (sampleRateHz > 0) {
            this.sampleRateHz = sampleRateHz;
        }
    }

    /**
     * Sample code 2 gives 25 Hz and 3 gives 50 Hz; any other code falls back to 5 Hz. The
     * conversion factor is reset every time.
     */
    private void addAccType(TypeInfo typeInfo) {
        this.isAcc = true;
        int accSampleRate = 5;
        switch (typeInfo.sample) {
            case 2:
                accSampleRate = 25;
                break;
            case 3:
                accSampleRate = 50;
                break;
            default:
                break;
        }
        this.accSampleRateHz = accSampleRate;
        this.accBitValue = 0.0039F;
    }

    private void addAccAnalysisType(TypeInfo typeInfo) {
        this.isAcc = true;
    }

    /**
     * Always 5 Hz; the entry's fields are not read.
     */
    private void addTempType(TypeInfo typeInfo) {
        this.isTemp = true;
        int tempSampleRate = 5;
        this.tempSampleRate = tempSampleRate;
    }

    /**
     * Restores exactly the values given in the field declarations, including initOk = false.
     */
    public void clear() {
        leadType = 0;
        leadNum = 0;
        channelNum = 0;
        leadName = null;
        sampleRateHz = 0;
        accSampleRateHz = 5;
        tempSampleRate = 5;
        gain = 200;
        voltage = 3;
        ecgPrecision = 12;
        maxBitValue = 4096;
        accBitValue = 0.0039F;
        isEcg = false;
        isTemp = false;
        isAcc = false;
        initOk = false;
    }

    /**
     * Returns null when the header is null or when its type info is null, which leaves initOk
     * false. Otherwise it returns the filled instance, even if no entry was recognised.
     */
    public static MedInfo getMedInfo(Header header) {
        if (header == null) {
            return null;
        }
        MedInfo info = new MedInfo();
        info.set(header.getTypeInfo());
        if (info.initOk) {
            return info;
        } else {
            return null;
        }
    }
}
