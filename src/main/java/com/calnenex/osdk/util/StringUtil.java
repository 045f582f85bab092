/*
 * Static helpers for checking text input. They cover empty strings, a UTF-8 byte-length limit,
 * e-mail syntax and two independent mobile-number tests. One test strips an optional +86 prefix
 * and counts digits; the other matches fixed leading digits by regex.
 */
package com.calnenex.osdk.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private static String CMCC = "CMCC";
    private static String UNICOM = "UNICOM";
    private static String TELECOM = "TELECOM";

    /**
     * Only null and the zero-length string count as empty, so a string of spaces returns false.
     */
    public static boolean isEmptyString(String s) {
        if (s == null) {
            return true;
        }
        if (s.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Counts UTF-8 bytes rather than chars, so "中文" is 6 bytes and exceeds a num of 5. Empty or
     * null input is never over the limit, and the log line is written only when isDebug is true.
     */
    public static boolean isOverMaxByteNum(String str, int num, Boolean isDebug) {
        if(isEmptyString(str)){
            return false;
        }
        int iNum = 0;
        try {
            byte[] data = str.getBytes("UTF-8");
            if(data != null){
                iNum = data.length;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (iNum > num) {
            if (isDebug) {
                Log.d("StringLen", "str:" + str + ",num:" + iNum + ",max:" + num);
            }
            return true;
        }
        return false;
    }

    /**
     * 判断字符串是否是数字
     */
    private static boolean isNumeric(String string) {
        // An empty string passes because the loop never runs, and Character.isDigit also accepts
        // non-ASCII digits.
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isDigit(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isChinaMobileNum(String str) {
        if (str == null) {
            return false;
        }
        str = str.trim();
        // The length test runs before any prefix is stripped. So "+8613812345678" (14 chars)
        // passes here, loses "+" and "86", and leaves 11 digits, returning true.
        if (str.length() < 11) {
            return false;
        }
        if (str.startsWith("+")) {
            str = str.substring(1);
        }
        // A bare 11-digit number beginning with 86 is cut as well: "86123456789" becomes 9 digits
        // and is rejected.
        if (str.startsWith("86")) {
            str = str.substring(2);
        }
        if (str.length() != 11) {
            return false;
        }
        if (!isNumeric(str)) {
            return false;
        }
        return true;
    }


    /**
     * Applies the same trim and prefix stripping as isChinaMobileNum with no length or digit
     * check; str must not be null.
     */
    public static String cutPhoneNum(String str) {
        str = str.trim();
        if (str.startsWith("+")) {
            str = str.substring(1);
        }
        if (str.startsWith("86")) {
            str = str.substring(2);
        }
        return str;
    }

    public static boolean isEmail(String email) {
        if (null == email || "".equals(email)) return false;
        // matches() requires the whole string to fit the pattern, so surrounding text makes it
        // fail. The pattern is compiled again on every call.
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");// 复杂匹配
        Matcher m = p.matcher(email);
        return m.matches();
    }

    public static boolean isValidMobile(String str) {
        if (isEmptyString(str)) {
            return false;
        }
        // Accepts exactly 11 digits starting 13x, 15x except 154, or 180, 182 and 185 to 189.
        // "13812345678" matches and "14712345678" does not, and a +86 prefix is not accepted.
        Pattern p = Pattern.compile("^1(3[0-9]|5[0-35-9]|8[025-9])\\d{8}$");
        Matcher m = p.matcher(str);
        return m.matches();
    }


}
