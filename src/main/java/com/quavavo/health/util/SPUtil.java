/*
 * Persists login tokens, token timing, a device address, a status flag and a message counter in
 * one private SharedPreferences file, reached through a single shared instance. getInstance opens
 * the file once, keeps it in a static field and creates a fresh editor on every call, so it must
 * run before any getter or setter, which otherwise hit null static fields. Each setter writes one
 * key and commits synchronously, and getters fall back to fixed defaults for keys never written.
 */
package com.quavavo.health.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    /**
     * Eager singleton; all state lives in the static fields, so every caller shares the same
     * preferences and editor.
     */
    private static final SPUtil SP_UTIL = new SPUtil();
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;

    public static final String TOKEN_TYPE = "token_type";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String START_TIME = "start_time";
    public static final String IS_REFRESH_TOKEN_TRANSFER = "is_refresh_token_transfer";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String CK_STATUS = "ck_status";
    public static final String MSG_COUNT = "msg_count";

    private SPUtil() {
    }

    public static SPUtil getInstance(Context context) {
        // The file is opened only on the first call, so later contexts are ignored; mode 0 keeps
        // it private to the app.
        if (mSharedPreferences == null)
            mSharedPreferences = context.getSharedPreferences("jili_ecg", 0);
        mEditor = mSharedPreferences.edit();
        return SP_UTIL;
    }

    public void setAccessToken(String accessToken) {
        mEditor.putString(ACCESS_TOKEN, accessToken);
        mEditor.commit();
    }

    public String getAccessToken() {
        // Joins the stored type and token with a space, e.g. type Bearer and token abc give Bearer
        // abc.
        String accessToken = getTokenType() + " " + mSharedPreferences.getString(ACCESS_TOKEN, "");
        // With both parts unset the join is a lone space, mapped here to empty; if only one is set
        // the result keeps a leading or trailing space.
        if (" ".equals(accessToken)) {
            accessToken = "";
        }
        return accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        mEditor.putString(REFRESH_TOKEN, refreshToken);
        mEditor.commit();
    }

    public String getRefreshToken() {
        return mSharedPreferences.getString(REFRESH_TOKEN, "");
    }

    public void setDeviceAddress(String deviceAddress) {
        mEditor.putString(DEVICE_ADDRESS, deviceAddress);
        mEditor.commit();
    }

    public String getDeviceAddress() {
        return mSharedPreferences.getString(DEVICE_ADDRESS, "");
    }

    public void setTokenType(String tokenType) {
        mEditor.putString(TOKEN_TYPE, tokenType);
        mEditor.commit();
    }

    public String getTokenType() {
        return mSharedPreferences.getString(TOKEN_TYPE, "");
    }

    public void setExpiresIn(long expiresIn) {
        mEditor.putLong(EXPIRES_IN, expiresIn);
        mEditor.commit();
    }

    public long getExpiresIn() {
        // -1 marks a value never stored, as in getStartTime.
        return mSharedPreferences.getLong(EXPIRES_IN, -1);
    }

    public long getStartTime() {
        return mSharedPreferences.getLong(START_TIME, -1);
    }

    public void setStartTime(long startTime) {
        mEditor.putLong(START_TIME, startTime);
        mEditor.commit();
    }

    public boolean getIsRefreshTokenTransfer() {
        return mSharedPreferences.getBoolean(IS_REFRESH_TOKEN_TRANSFER, false);
    }

    public void setIsRefreshTokenTransfer(boolean mBoolean) {
        mEditor.putBoolean(IS_REFRESH_TOKEN_TRANSFER, mBoolean);
        mEditor.commit();
    }

    public boolean getCkStatus() {
        return mSharedPreferences.getBoolean(CK_STATUS, false);
    }

    public void setCkStatus(boolean mBoolean) {
        mEditor.putBoolean(CK_STATUS, mBoolean);
        mEditor.commit();
    }

    public int getMsgCount() {
        return mSharedPreferences.getInt(MSG_COUNT, 0);
    }

    public void setMsgCount(int count) {
        // -2 is a reset sentinel, so it cannot be used to subtract two.
        if (count == -2) {
            mEditor.putInt(MSG_COUNT, 0);
        } else {
            // Other values are deltas clamped at zero, e.g. stored 3 plus -5 gives -2, saved as 0.
            int msgCount = getMsgCount() + count;
            if (msgCount <= 0) {
                msgCount = 0;
            }
            mEditor.putInt(MSG_COUNT, msgCount);
        }
        mEditor.commit();
    }
}
