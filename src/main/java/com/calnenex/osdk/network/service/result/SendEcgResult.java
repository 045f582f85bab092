/*
 * Parses the reply to an ECG submission: parse reads the record id, reply text, state and time
 * from data unless data is empty or the literal "[]". getErr maps failures to a SendErr after
 * checking the shared codes. All four fields default to "", so the getters return "" when the
 * server sent no record.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.beans.ErrInfo;
import com.calnenex.osdk.beans.SendErr;
import com.calnenex.osdk.network.server.ResultParser;

/**
 * @类名 SendEcgResult
 * @功能描述 心电发送请求返回结果解析类
 */
public class SendEcgResult extends BjBaseResult {
    public SendEcgResult(ResultParser resultParser) {
        super(resultParser);
    }

    private String reportId = "";
    private String replyTime = "";
    private String replyContent = "";
    private String reportStatus = "";

    @Override
    public void parse() {
        super.parse();
        if (isEmpty(data)) {
            return;
        }
        try {
            // A "[]" data value is an empty JSON array with no record fields, so the defaults are
            // kept.
            if (!"[]".equals(data)) {
                reportId = getValueByKey("record_id", data);
                replyContent = getValueByKey("reply_content", data);
                reportStatus = getValueByKey("record_state", data);
                replyTime = getValueByKey("reply_time", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 获取errinfo */
    public SendErr getErr() {
        ErrInfo baseErr = resolveErrInfo();
        if (baseErr != null) {
            return new SendErr(baseErr.getCode(), baseErr.getMsg());
        }
        switch (code) {
            case 940:
                return new SendErr(50005);
            case 941:
                return new SendErr(50006);
            case 942:
                return new SendErr(50007);
            case 943:
                return new SendErr(50008);
            case 944:
                return new SendErr(50009);
            // 920 falls through to the default: it and any unlisted code give 50010, while for
            // example 942 gives 50007.
            case 920:
            default:
                return new SendErr(50010);
        }
    }

    public String getReportId() {
        return reportId;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public String getReportStatus() {
        return reportStatus;
    }

}
