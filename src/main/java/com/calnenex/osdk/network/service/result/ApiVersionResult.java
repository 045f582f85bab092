/*
 * Reads the server's API version and checks it against the built-in VERSION. parse takes version
 * from the data field and stores the comparison. isOk passes only when the local version is equal
 * to or newer than the server's, and httpCode reports 0 while data or the version is missing.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.network.server.ResultParser;

import java.math.BigInteger;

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
        // A reply with no version is reported as HTTP code 0 instead of its real status.
        if (!isEmpty(data) && !isEmpty(serverVersion))
            return super.httpCode();
        else
            return 0;
    }

    @Override
    public boolean isOk() {
        if (!isEmpty(data) && !isEmpty(serverVersion)) {
            // The two versions are compared part by part, numerically where both parts are digits.
            // For example, "2.1.1" against a server "2.1.0" gives a positive result, so the check passes.
            return compare >= 0;
        } else
            return false;
    }

    @Override
    public void parse() {
        super.parse();
        // Failures here are only printed, and compare then keeps its last value.
        try {
            // 与服务器api版本对比
            serverVersion = getValueByKey("version", data);
            compare = compareVersions(VERSION, serverVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing parts count as "0", so "2.1" equals "2.1.0". BigInteger compares digit strings of
     * any length without overflow. Parts that are not all digits compare as text, so "1a" against
     * "1b" gives a negative result.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

}
