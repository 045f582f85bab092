/*
 * Exposes a fixed report version label as a public string constant.
 */
package com.valbedor.paper;

public class ReportVersion {
    public static final String ver =
            "20180109（1.2）";
}
