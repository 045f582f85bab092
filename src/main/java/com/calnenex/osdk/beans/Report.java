/*
 * Mutable holder filled through setters and read through getters; nothing is checked, so an unset
 * string reads as null and an unset status as 0.
 */
package com.calnenex.osdk.beans;

/**
 * 服务器返回的诊断报告，经 SendCallback/QueryCallback/ReplyCallback 交给调用者
 */
public class Report {
    private String reportId;
    private String replyTime;
    private String replyContent;
    /** 50011-50013 发送，60003-60005 查询，70005-70006 回复 */
    private int reportStatus;

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    /**
     * Any int is stored; the ranges in the field comment are not enforced here.
     */
    public void setReportStatus(int reportStatus) {
        this.reportStatus = reportStatus;
    }

    /** 查询、回复报告时用的编号 */
    public String getReportId() {
        return reportId;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public int getReportStatus() {
        return reportStatus;
    }
}
