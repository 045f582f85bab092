package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.network.server.ResultParser;

/**
 * @类名 ApiVersionResult
 * @功能描述 APP版本信息结果解析
 */

public class ApiVersionResult extends BjBaseResult {
    private String serverVersion = "";
    private int compare = 0;
    public static final String VERSION_JAR = "1.5.20";
    public static final String VERSION = "2.1.1";

    public ApiVersionResult(ResultParser parser) {
        super(parser);
    }

    @Override
    public int httpCode() {
        // Reports status 0 when data or the version is missing, so resolveErrInfo() turns such a
        // reply into error 10007 "code:0".
        if (!isEmpty(data) && !isEmpty(serverVersion))
            return super.httpCode();
        else
            return 0;
    }

    @Override
    public boolean isOk() {
        if (!isEmpty(data) && !isEmpty(serverVersion)) {
            // This is a plain String.compareTo on the two texts. For example, "2.1.1" against a
            // server "2.1.0" gives a positive result, so the check passes.
            return compare >= 0;
        } else
            return false;
    }

    @Override
    public void parse() {
        super.parse();
        try {
            // 与服务器api版本对比
            serverVersion = getValueByKey("version", data);
            // If reading the version throws, compare keeps its previous value of 0.
            compare = VERSION.compareTo(serverVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
