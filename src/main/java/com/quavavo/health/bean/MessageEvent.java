/*
 * Carries a set of public values and flags as one event object, and readers check whichever fields
 * apply to them.
 */
package com.quavavo.health.bean;

public class MessageEvent {
    public String name;
    public int page;
    public int position;
    public int heartRate;
    public boolean isCompletePending;
    public boolean isRefresh;
    public boolean isUpdate;
    public boolean isJUmp;
    public boolean onChangePageRefresh;
    public boolean isUpdateBySearchContent;
    public boolean isCount;//是否统计体检次数
    public boolean isPositiveQuit;

    public boolean isUpdateDoctorInfo;
    public boolean isUpdatePatientName;
    public boolean isConfirm;
    /**
     * 检测页面展示
     */
    public boolean updateReportFramentItem;

    /**
     * 检测页面跳转检测列表
     */

    public boolean isJumpDetectingList;

    /**
     * Page and position start at -1 so an unset index can be told apart from index 0, while every
     * other field keeps its default of false, zero or null.
     */
    public MessageEvent() {
        page = -1;
        position = -1;
    }

}
