/*
 * Request that posts a reply to a record: set stores the record id and the reply text, and
 * toRequest sends both to /sdk/record/reply.
 */
package com.calnenex.osdk.network.service.request;

import java.util.LinkedHashMap;

/**
 * @类名 ReplyEcgRequest
 * @功能描述 回复报告请求设置类
 */

public class ReplyEcgRequest extends BjRequest {
    public String reportId = "";
    public String replyContent = "";

    public boolean set(String reportId, String replyContent) {
        this.reportId = reportId;
        this.replyContent = replyContent;
        return true;
    }

    @Override
    public LinkedHashMap<String, String> toRequest() {
        // Both keys are always present, even when empty, unlike the login and register requests,
        // which drop empty values.
        LinkedHashMap<String, String> sets = new LinkedHashMap<String, String>();
        sets.put("record_id", reportId);
        sets.put("reply_content", replyContent);
        return sets;
    }

    @Override
    public String getApi() {
        return "/sdk/record/reply";
    }
}
