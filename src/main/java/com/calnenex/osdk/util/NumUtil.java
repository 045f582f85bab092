/*
 * Null-tolerant number parsing and decimal rounding in which every failure gives zero and its
 * stack trace goes to EcgLog under the tag "NumUtil". Unlike EcgUtil's parsers, these return 0 for
 * null before parsing, and an empty string is logged as an error.
 */
package com.calnenex.osdk.util;

public class NumUtil {
    public static int parseInt(String str) {
        if (str == null) return 0;
        try {
            // Empty or non-numeric text throws NumberFormatException here, is logged, and gives 0;
            // the boxed result is unboxed on return.
            Integer aDouble = Integer.valueOf(str);
            return aDouble;
        } catch (Exception e) {
            EcgLog.je("NumUtil", e);
            return 0;
        }
    }

    public static long parseLong(String str) {
        if (str == null) return 0;
        try {
            Long result = Long.valueOf(str);
            return result;
        } catch (Exception e) {
            EcgLog.je("NumUtil", e);
            return 0;
        }
    }

    public static float parseFloat(String str) {
        if (str == null) return 0f;
        try {
            Float aDouble = Float.valueOf(str);
            return aDouble;
        } catch (Exception e) {
            EcgLog.je("NumUtil", e);
            return 0f;
        }
    }

    public static double parseDouble(String str) {
        if (str == null) return 0f;
        try {
            Double aDouble = Double.valueOf(str);
            return aDouble;
        } catch (Exception e) {
            EcgLog.je("NumUtil", e);
            return 0d;
        }
    }

    /**
     * 提供精确的小数位四舍五入处理。
     *
     * @param v     需要四舍五入的数字
     * @param scale 小数点后保留几位
     * @return 四舍五入后的结果
     */
    public static float round(float v, int scale) {
        double temp = 0D;
        try {
            // Multiplies by 10^scale, rounds with Math.round, then divides back: 1.25 at scale 1
            // becomes 12.5, then 13, then 1.3. Math.round moves a half toward positive infinity,
            // so -1.25 gives -1.2. The float is widened to double first, so its binary error
            // carries into the result.
            double multiple = Math.pow(10D, (double) scale);
            temp = v * multiple;
            long roundDouble = Math.round(temp);
            return (float) (roundDouble / multiple);
        } catch (Exception e) {
            EcgLog.je("NumUtil", e);
        }
        return 0;
    }

    /**
     * 提供精确的小数位四舍五入处理。
     *
     * @param v     需要四舍五入的数字
     * @param scale 小数点后保留几位
     * @return 四舍五入后的结果
     */
    public static double round(double v, int scale) {
        try {
            double multiple = Math.pow(10D, (double) scale);
            double temp = v * multiple;
            double roundDouble = Math.round(temp);
            return roundDouble / multiple;
        } catch (Exception e) {
            EcgLog.je("NumUtil", e);
        }
        return 0;
    }

    /**
     * 提供精确的小数位四舍五入处理。
     *
     * @param v     String 需要四舍五入的数字
     * @param scale 小数点后保留几位
     * @return 四舍五入后的结果
     */
    public static double round(String v, int scale) {
        // Unparsable text becomes 0 through parseDouble before rounding, so round("abc", 2) is
        // 0.0. Otherwise the scaling is the same as in the double overload.
        if (v == null) return 0d;
        double dv = 0;
        double nv = 0;
        double multiple;
        try {
            dv = NumUtil.parseDouble(v);
            multiple = Math.pow(10D, (double) scale);
            long roundDouble = Math.round(dv * multiple);
            nv = roundDouble / multiple;
        } catch (Exception e) {
            EcgLog.je("NumUtil", e);
        }
        return nv;
    }
}
