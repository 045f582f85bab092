/*
 * Request for one ECG record: set stores the report id, and toRequest sends it as record_id to
 * /sdk/record/get.
 */
package com.calnenex.osdk.network.service.request;

import java.util.LinkedHashMap;

/**
 * @类名 QueryEcgRequest
 * @功能描述 请求设置类
 */
public class QueryEcgRequest extends BjRequest {
    public String reportId = "";

    /**
     * Always returns true. The id is stored without checks, so a null id goes into the map as
     * null.
     */
    public boolean set(String reportId) {
        this.reportId = reportId;
        return true;
    }

    @Override
    public LinkedHashMap<String, String> toRequest() {
        LinkedHashMap<String, String> sets = new LinkedHashMap<String, String>();
        sets.put("record_id", reportId);
        return sets;
    }

    @Override
    public String getApi() {
        return "/sdk/record/get";
    }
}
