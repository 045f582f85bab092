/*
 * Holds one record as public fields. The database columns are strings, even counts such as
 * duration and size, while the status, flags and lists are plain Java types. toString prints a
 * subset for logs, with recordItems shown as a count.
 */
package com.calnenex.osdk.beans;

import java.util.ArrayList;

/**
 * 心电记录（表 ecgRecord 的一行）
 * <p>
 * 字符串字段默认为 ""：DBApi.updateRecord 跳过值为 "" 的字段，只写入已赋值的字段。
 */
public class Record {
    /** 数据库 _id */
    public String id = "";
    /** 用户ID */
    public String uid = "";
    /** 设备SN */
    public String deviceId = "";
    /** 开始记录时间 yyyyMMddHHmmss，也是记录目录名 */
    public String createRecordTime = "";
    /** 时长(秒) */
    public String duration = "";
    /** 文件大小 */
    public String size = "";
    public String sendTime = "";
    public String sendRepaly = "";
    /** 本地唯一文件ID */
    public String fileUniqueId = "";
    /** 平均心率 */
    public String averageHeartRate = "";
    /** 正常范围 */
    public String normalRange = "";
    /** 疑似风险 */
    public String suspectedRisk = "";
    public String uploadTime = "";
    public String dataUrl = "";
    /** zip文件的MD5 */
    public String md5 = "";
    /** 服务器文件ID */
    public String serverFileId = "";
    public String diagnoseId = "";
    /** 显示名称，由 createRecordTime 和 fileUniqueId 生成，不入库 */
    public String fileName = "";
    /** 11 记录中，12 待上传，41 已上传，42 上传失败，43 删除 */
    public int dataFileStatus;
    public boolean isFromServer;
    /** 记录的各个MED文件片段 */
    public ArrayList<RecordItem> recordItems;
    /** 心率分布(%) */
    public int[] heartRectPercentages;
    /** 心律分布(%) */
    public int[] rhythmRectPercentages;
    public int rhythmType;

    @Override
    public String toString() {
        // Leaves out sendTime, sendRepaly, uploadTime, dataUrl, diagnoseId, fileName,
        // isFromServer, rhythmType and both percentage arrays. A null recordItems prints as 0, the
        // same as an empty list.
        return "Record{id=" + id + ", uid=" + uid + ", deviceId=" + deviceId
                + ", createRecordTime=" + createRecordTime + ", duration=" + duration
                + ", size=" + size + ", fileUniqueId=" + fileUniqueId
                + ", averageHeartRate=" + averageHeartRate + ", normalRange=" + normalRange
                + ", suspectedRisk=" + suspectedRisk + ", dataFileStatus=" + dataFileStatus
                + ", md5=" + md5 + ", serverFileId=" + serverFileId
                + ", recordItems=" + (recordItems == null ? 0 : recordItems.size()) + "}";
    }
}
