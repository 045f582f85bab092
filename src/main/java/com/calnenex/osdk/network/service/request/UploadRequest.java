/*
 * Describes an upload to /sdk/record/upload: callers fill the public fields and attach the file
 * with setFile, and toRequest turns the fields into form parameters. Fields that are never filled
 * go out as empty strings.
 */
package com.calnenex.osdk.network.service.request;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * @类名 UploadRequest
 * @功能描述 数据上传请求设置类
 */
public class UploadRequest extends BjRequest {
    /**
     * fileAction, fileExt and fileType start with fixed defaults ("1", "MED.zip", "2"), which are
     * sent unless a caller overwrites them.
     */
    public String userId = "", fileId = "", fileStartTime = "", fileTimeLong = "", fileSize = "", fileAction = "1", fileExt = "MED.zip", fileType = "2", fileMd5 = "",
            averageHeartRate = "", normalRange = "", abnormalRhythm = "", deviceSN = "";

    @Override
    public LinkedHashMap<String, String> toRequest() {
        LinkedHashMap<String, String> sets = new LinkedHashMap<String, String>();
        sets.put("user_id", userId);
        sets.put("average_heart_rate", averageHeartRate);
        sets.put("normal_range", normalRange);
        sets.put("abnormal_rhythm", abnormalRhythm);
        sets.put("file_id", fileId);
        sets.put("file_start_time", fileStartTime);
        sets.put("file_time_long", fileTimeLong);
        sets.put("file_size", fileSize);
        sets.put("file_ext", fileExt);
        sets.put("file_type", fileType);
        sets.put("file_md5", fileMd5);
        sets.put("file_action", fileAction);
        sets.put("terminal_platform", "android");
        sets.put("device_sn", deviceSN);
        return sets;
    }

    /* 标记待上传对象 */
    public void setFile(File path) {
        // Stores the path in the inherited file field; no check is made that the file exists.
        file = path;
    }

    @Override
    public String getApi() {
        return "/sdk/record/upload";
    }
}
