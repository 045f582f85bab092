/*
 * Parses a record query reply: parse reads the record id, reply text, reply time and numeric
 * record state from data. getErr maps failures through the shared codes first, then gives 60002
 * for code 917 and 60006 for any other code.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.beans.ErrInfo;
import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.network.server.ResultParser;

/**
 * @类名 QueryEcgResult
 * @功能描述 请求结果解析类
 */
public class QueryEcgResult extends BjBaseResult {
    private String replyContent;
    private String replyTime;
    private String reportId;
    private int reportStatus;

    /**
     * The string fields start as "", so the getters return "" when data is empty.
     */
    public QueryEcgResult(ResultParser resultParser) {
        super(resultParser);
        replyContent = "";
        replyTime = "";
        reportId = "";
    }

    @Override
    public void parse() {
        super.parse();
        if (isEmpty(data))
            return;
        // record_state is parsed as an int. If it is missing or not numeric, the exception is
        // printed and reportStatus stays 0, while the string fields read before it keep their
        // values.
        try {
            reportId = getValueByKey("record_id", data);
            replyContent = getValueByKey("reply_content", data);
            replyTime = getValueByKey("reply_time", data);
            reportStatus = Integer.parseInt(getValueByKey("record_state", data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 获取errinfo */
    public QueryErr getErr() {
        ErrInfo baseErr = resolveErrInfo();
        if (baseErr != null) {
            return new QueryErr(baseErr.getCode(), baseErr.getMsg());
        }
        switch (code) {
            case 917:
                return new QueryErr(60002);
            default:
                return new QueryErr(60006);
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

    public int getReportStatus() {
        return reportStatus;
    }

}
