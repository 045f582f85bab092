package com.valbedor.paper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileParametersTools {

    /**
     * long -> String（格式由dataFormat指定）
     * */
    public static String timeLong2String(long time, String dataFormat){
        // Uses the default zone and locale. A new formatter is built on each call, so no instance
        // is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(dataFormat);
        Date now = new Date(time);
        return sdf.format(now);
    }

    //long->String(%Y-%m-%dT%H:%M:%S+0000)
    public static String time2Standard(long time){
        // The formatter is given the GMT zone, so it formats in GMT. Z prints
        // +0000. The process-wide default zone is not changed.
        DateFormat datef= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        datef.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        return datef.format(time);
    }
    public static String time2Local(long time){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date(time);
        return sdf.format(now);
    }

    /*
     * 定义模式字符串
     */
    public static final String RR_NAME_YMDHMS  = "yyyy-MM-dd HH-mm-ss";
    public static final String YMD_HMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * These are % tokens, not SimpleDateFormat letters, so they are not valid for timeLong2String.
     */
    public static final String YMD     = "%Y-%m-%d";
    public static final String HMS     = "%H-%M-%S";

}
