/*
 * Upload reply that adds nothing to the base parsing, status check or error mapping.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.network.server.ResultParser;

/**
 * @类名 UploadResult
 * @功能描述 上传结果解析类
 */
public class UploadResult extends BjBaseResult {

    public UploadResult(ResultParser resultParser) {
        super(resultParser);
    }

}
