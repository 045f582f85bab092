package com.quavavo.health.addressselector.bean;

/**
 * Body of updateUser: the new avatar file and the name.
 */
public class DoctorInfo {
    private String fileName;
    private String filePath;
    private String userName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
