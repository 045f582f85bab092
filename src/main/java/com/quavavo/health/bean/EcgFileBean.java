/*
 * Description of one uploaded file of an inspection record, built only through setters and with no
 * getters. It ties the file name and path to the device code, item code and inspection history id
 * it belongs to.
 */
package com.quavavo.health.bean;

/**
 * One uploaded file of a record. fileType 1 is the data file, 3 a picture.
 */
public class EcgFileBean {
    /**
     * Stored with no check, so any int set here is kept as given.
     */
    private int fileType;
    private String fileName;
    private String filePath;
    private String inspectDeviceCode;
    private String inspectItemCode;
    private int patientCaseInspectHistoryId;

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setInspectDeviceCode(String inspectDeviceCode) {
        this.inspectDeviceCode = inspectDeviceCode;
    }

    public void setInspectItemCode(String inspectItemCode) {
        this.inspectItemCode = inspectItemCode;
    }

    public void setPatientCaseInspectHistoryId(int patientCaseInspectHistoryId) {
        this.patientCaseInspectHistoryId = patientCaseInspectHistoryId;
    }
}
