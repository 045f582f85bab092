package com.quavavo.health.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.quavavo.health.MyApplication;
import com.quavavo.health.bean.MyDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class PublicUtil {
    /**
     * Mainland mobile numbers: 11 digits, "1" then 3 to 9.
     */
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String encrptToMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isChinaPhoneLegal(String phone) {
        return phone != null && CHINA_PHONE.matcher(phone).matches();
    }

    /**
     * Full years from the birth date to today; the year counts only once the birthday is reached.
     */
    public static int getAgeByBirth(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Drops the stored tokens, the same way JsonCallback does when the session has expired.
     */
    public static void clearSession() {
        SPUtil sp = SPUtil.getInstance(MyApplication.getEcgContext());
        sp.setTokenType("");
        sp.setStartTime(-1L);
        sp.setExpiresIn(0L);
        sp.setAccessToken("");
        sp.setRefreshToken("");
    }

    /**
     * Replaces the file's content with the bytes; false when they could not be written.
     */
    public static boolean writeToPdf(File file, byte[] bytes) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when no single-lead ("JL-S1") device is saved.
     */
    public static boolean isNotExistSingleDevice() {
        String devices = SPUtil.getInstance(MyApplication.getEcgContext()).getDeviceAddress();
        if (TextUtils.isEmpty(devices)) {
            return true;
        }
        Gson gson = new Gson();
        for (String device : devices.split("===")) {
            if (!TextUtils.isEmpty(device) && "JL-S1".equals(gson.fromJson(device, MyDevice.class).getDeviceType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the saved devices of that type ("JL-S1" or "JL-M12") and keeps the others in order,
     * still joined by "===".
     */
    public static void deleteExitDevice(String type) {
        SPUtil sp = SPUtil.getInstance(MyApplication.getEcgContext());
        String devices = sp.getDeviceAddress();
        if (TextUtils.isEmpty(devices)) {
            return;
        }
        Gson gson = new Gson();
        StringBuilder kept = new StringBuilder();
        for (String device : devices.split("===")) {
            if (TextUtils.isEmpty(device) || type.equals(gson.fromJson(device, MyDevice.class).getDeviceType())) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append("===");
            }
            kept.append(device);
        }
        sp.setDeviceAddress(kept.toString());
    }
}
