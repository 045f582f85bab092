/*
 * Parses the reply to a posted report reply: parse reads the record id, reply text, reply time and
 * record state from data, and getErr maps failures to a ReplyErr. The fields start as "" and stay
 * that way when data is empty.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.beans.ErrInfo;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.network.server.ResultParser;

/**
 * @类名 ReplyEcgResult
 * @功能描述 回复报告结果返回解析
 */

public class ReplyEcgResult extends BjBaseResult {
    private String reportStatus;
    private String replyContent;
    private String replyTime;
    private String reportId;

    public ReplyEcgResult(ResultParser resultParser) {
        super(resultParser);
        reportStatus = "";
        replyContent = "";
        replyTime = "";
        reportId = "";
    }

    @Override
    public void parse() {
        super.parse();
        if (isEmpty(data))
            return;
        try {
            reportId = getValueByKey("record_id", data);
            replyContent = getValueByKey("reply_content", data);
            replyTime = getValueByKey("reply_time", data);
            // Unlike the query result, the state is kept as a string, so it cannot cause a
            // number-parsing failure.
            reportStatus = getValueByKey("record_state", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 获取errinfo */
    public ReplyErr getErr() {
        ErrInfo baseErr = resolveErrInfo();
        if (baseErr != null) {
            return new ReplyErr(baseErr.getCode(), baseErr.getMsg());
        }
        // After the shared codes, 917 gives 70003, 923 gives 70007 and 925 gives 70004; 924 and
        // any other code give 70008.
        switch (code) {
            case 917:
                return new ReplyErr(70003);
            case 923:
                return new ReplyErr(70007);
            case 924:
                return new ReplyErr(70008);
            case 925:
                return new ReplyErr(70004);
            default:
                return new ReplyErr(70008);
        }
    }

    public String getReplyContent() {
        return replyContent;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public String getReportId() {
        return reportId;
    }

    public String getReportStatus() {
        return reportStatus;
    }

}
