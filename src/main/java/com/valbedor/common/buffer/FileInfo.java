/*
 * Plain record of one recording file's timing, size, name and related entries, with a one-line
 * comma-separated summary.
 */
package com.valbedor.common.buffer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileInfo {
    public long startTimeMs;//开始测量(开始录制)时间
    public long fileLength;//字节数
    public String fileName;
    public ArrayList<String> list = new ArrayList<>();
    /**
     * 文件累计秒数
     */
    public long seconds;
    /**
     * 录制任务的ID
     */
    public long recordId;

    //日期,ID,累计秒数,累计比特,文件名,关联id的个数
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("");
        // The date uses the default locale's date style only, so time of day is lost; the line
        // ends with a trailing comma after the list count.
        builder.append(DateFormat.getDateInstance().format(new Date(startTimeMs)))
                .append(",")
                .append(recordId)
                .append(",")
                .append(seconds)
                .append(" s,")
                .append(fileLength)
                .append(" b,")
                .append(fileName)
                .append(",")
                .append(list.size())
                .append(",");
        return builder.toString();
    }
}
