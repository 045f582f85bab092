package com.calnenex.osdk.beans;

/**
 * 记录的一个MED文件片段（表 ecgRecordItem 的一行），每段最多一小时
 */
public class RecordItem {
    /** 数据库 _id */
    public String id = "";
    /** 所属记录的 _id */
    public String recordId = "";
    /** 文件名，不含 _main.MED / _trend.MED 后缀 */
    public String fileName = "";
    /** 显示用开始时间，只有第一个片段有 */
    public String fileTime = "";
    /** 片段序号，从0开始 */
    public int fileNum;
}
