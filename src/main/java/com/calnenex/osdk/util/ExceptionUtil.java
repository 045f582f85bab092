/*
 * Turns an exception's printed stack trace into a string for logging.
 */
package com.calnenex.osdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息
 */
public class ExceptionUtil {

    /**
     * 返回异常的完整堆栈文本
     */
    public static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // Flush so every printed line reaches the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
