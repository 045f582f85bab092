/*
 * Buffered file logger whose state is all static. initLog sets the directory and two switches.
 * info and error mirror each line to logcat when printLog is set, and they add a timestamped line
 * to an in-memory buffer only when file writing is on and a directory is known. commit appends the
 * buffer to a file named after the current day and then empties it. Lines stay in memory until
 * commit runs, either directly or through info with commitNow; error never commits by itself.
 */
package com.calnenex.osdk.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件日志：日志先缓存在内存中，commit 时追加写入 &lt;日志目录&gt;/yyyyMMdd.log
 */
public class FileLogUtil {

    private static String logDir = null;
    /** 是否写入文件 */
    private static boolean writeFile = false;
    /** 是否同时打印到logcat */
    private static boolean printLog = false;

    /**
     * Shared by append and commit, which are both synchronized on the class, so no line can be
     * appended between writing the buffer and clearing it.
     */
    private static final StringBuilder buffer = new StringBuilder();

    /**
     * 初始化日志
     *
     * @param dir       日志目录
     * @param writeFile 是否写入文件
     * @param printLog  是否同时打印到logcat
     */
    public static synchronized void initLog(String dir, boolean writeFile, boolean printLog) {
        FileLogUtil.logDir = dir;
        FileLogUtil.writeFile = writeFile;
        FileLogUtil.printLog = printLog;
        if (dir != null) {
            // The result of mkdirs is not checked; a directory that cannot be made shows up later
            // as an IOException in commit.
            new File(dir).mkdirs();
        }
    }

    public static void info(String tag, String msg) {
        info(tag, msg, false);
    }

    /**
     * @param commitNow 为true时立即写入文件
     */
    public static void info(String tag, String msg, boolean commitNow) {
        if (printLog) {
            // Concatenating with an empty string makes a null msg print as "null".
            Log.i(tag, "" + msg);
        }
        append("I", tag, msg);
        if (commitNow) {
            commit();
        }
    }

    public static void error(String tag, String msg) {
        if (printLog) {
            Log.e(tag, "" + msg);
        }
        append("E", tag, msg);
    }

    public static void error(String tag, Exception e) {
        error(tag, e == null ? "null" : ExceptionUtil.getStackTrace(e));
    }

    private static synchronized void append(String level, String tag, String msg) {
        // Nothing is buffered unless file output was enabled with a directory, so printLog alone
        // leaves the buffer empty.
        if (!writeFile || logDir == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        // Line layout: time, space, level letter, slash, tag, colon and space, message, newline.
        buffer.append(time).append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
    }

    /**
     * 把缓存的日志追加写入当天的日志文件
     */
    public static synchronized void commit() {
        if (buffer.length() == 0 || logDir == null) {
            return;
        }
        // The name comes from the moment of commit, so lines buffered before midnight go into the
        // next day's file when committed after it.
        String name = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + ".log";
        FileOutputStream out = null;
        try {
            // The true argument opens the file in append mode, so each commit adds to that day's
            // file.
            out = new FileOutputStream(new File(logDir, name), true);
            out.write(buffer.toString().getBytes("UTF-8"));
            // The buffer is cleared only after a successful write; on IOException the lines stay
            // and the next commit writes them again.
            buffer.setLength(0);
        } catch (IOException e) {
            Log.e("FileLogUtil", "commit failed", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
