/*
 * Converts between epoch-millisecond strings and several fixed text date layouts, and counts whole
 * days between dates. Each method builds new SimpleDateFormat objects on every call and uses the
 * device's default time zone. The format methods choose the output layout from an int code, and
 * the three code groups reuse the values 1 to 5, so a code only has meaning for the method it
 * belongs to. Failures return a fallback value (empty string, Integer.MAX_VALUE, 0 or null) and do
 * not throw.
 */
package com.calnenex.osdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Description:[时间工具支持]
 */
public class DateUtil {
    /**
     * Codes for formatShowLocalTime: 1 gives compact yyyyMMddHHmmss, 2 gives HH-mm-ss, 3 gives
     * yyyy-MM-dd and 4 gives yyyy-MM-dd HH:mm:ss.
     */
    public static final int DATE_FORMAT_LOCAL_ONE = 1;
    public static final int DATE_FORMAT_LOCAL_TWO = 2;
    public static final int DATE_FORMAT_LOCAL_THREE = 3;
    public static final int DATE_FORMAT_LOCAL_FOUR = 4;
    /**
     * Codes for formatShowLocalTimeBack. Code 1 returns the parsed millisecond stamp instead of a
     * formatted string, and code 5 gives yyyy-MM-dd HH:mm.
     */
    public static final int DATE_FORMAT_LOCAL_BACK_ONE = 1;
    public static final int DATE_FORMAT_LOCAL_BACK_TWO = 2;
    public static final int DATE_FORMAT_LOCAL_BACK_THREE = 3;
    public static final int DATE_FORMAT_LOCAL_BACK_FOUR = 4;
    public static final int DATE_FORMAT_LOCAL_BACK_FIVE = 5;
    /**
     * Codes for formatShowServiceTimeBack. They mean the same as the local back codes except 4,
     * which yields the compact yyyyMMddHHmmss form.
     */
    public static final int DATE_FORMAT_SERVICE_BACK_ONE = 1;
    public static final int DATE_FORMAT_SERVICE_BACK_TWO = 2;
    public static final int DATE_FORMAT_SERVICE_BACK_THREE = 3;
    public static final int DATE_FORMAT_SERVICE_BACK_FOUR = 4;
    public static final int DATE_FORMAT_SERVICE_BACK_FIVE = 5;


    /**
     * 显示当地时间格式转化
     */
    public static String formatShowLocalTime(String time, int type) {
        String result = "";
        try {
            // time must be decimal epoch milliseconds; non-numeric text throws here and the method
            // returns the empty string. Locale.CHINA sets only digits and symbols, so the time
            // zone is still the device default.
            Date currentTime = new Date(Long.parseLong(time));
            SimpleDateFormat mFormat = null;
            switch (type) {
                case DATE_FORMAT_LOCAL_ONE:
                    mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    break;
                case DATE_FORMAT_LOCAL_TWO:
                    mFormat = new SimpleDateFormat("HH-mm-ss", Locale.CHINA);
                    break;
                case DATE_FORMAT_LOCAL_THREE:
                    mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    break;
                case DATE_FORMAT_LOCAL_FOUR:
                    mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    break;
            }

            // If type is outside 1 to 4, no format is chosen, the call ends in the catch and "" is
            // returned.
            result = mFormat.format(currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 显示当地时间格式转化
     */
    public static String formatShowLocalTimeBack(String time, int type) {
        String result = "";
        try {
            SimpleDateFormat stringToDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            // Input must match yyyyMMddHHmmss, e.g. "20160112100603". Type 3 turns that into
            // "2016-01-12", and type 1 returns the millisecond stamp for that local time.
            long stamp = stringToDate.parse(time).getTime();
            Date currentTime = new Date(stamp);
            SimpleDateFormat mFormat = null;
            switch (type) {
                case DATE_FORMAT_LOCAL_BACK_ONE:
                    result = stamp + "";
                    break;
                case DATE_FORMAT_LOCAL_BACK_TWO:
                    mFormat = new SimpleDateFormat("HH-mm-ss", Locale.CHINA);
                    break;
                case DATE_FORMAT_LOCAL_BACK_THREE:
                    mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    break;
                case DATE_FORMAT_LOCAL_BACK_FOUR:
                    mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    break;
                case DATE_FORMAT_LOCAL_BACK_FIVE:
                    mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    break;
            }

            // Code 1 has already put the stamp in result and chose no format, so it must skip
            // formatting.
            if (type != DATE_FORMAT_LOCAL_BACK_ONE) {
                result = mFormat.format(currentTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 显示当地时间格式转化(服务器格式)
     */
    public static String formatShowServiceTimeBack(String time, int type) {
        String result = "";
        try {
            // Input is the server layout yyyy-MM-dd HH:mm:ss, e.g. "2016-01-12 10:06:03", which
            // type 4 turns into "20160112100603".
            SimpleDateFormat stringToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long stamp = stringToDate.parse(time).getTime();
            Date currentTime = new Date(stamp);
            SimpleDateFormat mFormat = null;
            switch (type) {
                case DATE_FORMAT_SERVICE_BACK_ONE:
                    result = stamp + "";
                    break;
                case DATE_FORMAT_SERVICE_BACK_TWO:
                    mFormat = new SimpleDateFormat("HH-mm-ss", Locale.CHINA);
                    break;
                case DATE_FORMAT_SERVICE_BACK_THREE:
                    mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    break;
                case DATE_FORMAT_SERVICE_BACK_FOUR:
                    mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    break;
                case DATE_FORMAT_SERVICE_BACK_FIVE:
                    mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    break;

            }

            // As in formatShowLocalTimeBack, code 1 returns the stamp already stored and has no
            // format to apply.
            if (type != DATE_FORMAT_SERVICE_BACK_ONE) {
                result = mFormat.format(currentTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取时间间隔天数
     *
     * @param dateString 需要获取的日期
     * @param format     需要获取的日期格式
     */
    public static synchronized int getDate2Today(String dateString, String format) {
        // Formatting now and then reparsing it in getDate2Date drops every field the pattern
        // lacks, so with "yyyy-MM-dd" today counts as midnight. The result is positive when
        // dateString is in the future.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        String today = sdf.format(new Date());
        return getDate2Date(today, dateString, format);
    }

    /**
     * 获取时间间隔天数
     *
     * @param beginDateString 开始时间
     * @param endDateString   结束时间
     * @param format          需要获取的日期格式
     */
    public static synchronized int getDate2Date(String beginDateString, String endDateString, String format) {
        long diff;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            Date beginDate = sdf.parse(beginDateString);
            Date endDate = sdf.parse(endDateString);
            // Divides the millisecond difference by 86,400,000 with integer division, which
            // truncates toward zero. 2016-01-01 to 2016-01-03 gives 2, and a span of 36 hours
            // backwards gives -1.
            diff = (endDate.getTime() - beginDate.getTime()) / (1000 * 60 * 60 * 24);
            return (int) diff;
        } catch (Exception e) {
            e.printStackTrace();
            // Integer.MAX_VALUE marks an unparsable date or a bad pattern, so callers must test
            // for it before treating the count as a real distance.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 把符合日期格式的字符串转换为毫秒时间戳
     *
     * @param target       目标时间
     * @param stringFormat 时间格式
     */
    public static long stringToLong(String target, String stringFormat) {
        Date date = stringToDate(target, stringFormat);
        if (date == null) {
            return 0;
        } else {
            long l = date.getTime();
            return l;
        }
    }

    /**
     * 把符合日期格式的字符串转换为日期类型
     */
    public static Date stringToDate(String target, String stringFormat) {
        // Unlike the other parsers here, this one uses the default locale. A ParseException yields
        // null, which stringToLong turns into 0.
        SimpleDateFormat dateFormat = new SimpleDateFormat(stringFormat);
        Date date = null;
        try {
            date = dateFormat.parse(target);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
