/*
 * Process-wide store for the logged-in user's name, password, token, id, state and login time,
 * plus an auto-login flag, all kept in one private SharedPreferences file. getInstance(Context)
 * must run once before the no-argument getInstance returns anything but null. The login fields are
 * mirrored in an in-memory UserInfo that the constructor loads. The synchronized setter and
 * clearer keep that copy in step with the stored values and write with commit, so the values are
 * on disk when the call returns.
 */
package com.calnenex.osdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnenex.osdk.beans.UserInfo;

/**
 * Description:[功能描述: 数据存储类工具]
 */
public class SdkPreference {

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile SdkPreference instance = null;
    private SharedPreferences mSharedPreferences;
    /**
     * In-memory copy of the stored login fields. It is filled once from preferences and then
     * updated in place, so callers holding the returned object see later changes.
     */
    private UserInfo mLastLogInUser = null;

    private SdkPreference(Context context) {
        if (mSharedPreferences == null) {
            // Uses the application context, so the singleton holds no reference to an Activity or
            // other short-lived context.
            mSharedPreferences = context.getApplicationContext().getSharedPreferences("mhealth365-settings", Context.MODE_PRIVATE);
        }
        getLoginUserInfo();
    }

    public static SdkPreference getInstance(Context context) {
        // A null context before the first creation returns null and creates nothing.
        if (instance == null && context != null) {
            synchronized (SdkPreference.class) {
                if (instance == null) {
                    instance = new SdkPreference(context);
                }
            }
        }
        return instance;
    }

    public static SdkPreference getInstance() {
        return instance;
    }

    /**
     * Keeps the same UserInfo object and clears it through its own clear method. Each stored field
     * is overwritten with "" or 0, and the keys are not removed.
     */
    public synchronized void clearLoginInfo() {
        if (mLastLogInUser != null) {
            mLastLogInUser.clear();
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString( KEY_USER_NAME, "");
        editor.putString( KEY_USER_PASSWORD, "");
        editor.putString( KEY_USER_TOKEN, "");
        editor.putString( KEY_USER_ID, "");
        editor.putString( KEY_USER_STATE, "");
        editor.putLong( KEY_USER_LOGIN_TIME, 0);
        editor.commit();
    }

    public synchronized void setLoginInfo(String userName, String password, String token, String userId, String state) {
        if (mLastLogInUser == null) {
            mLastLogInUser = new UserInfo();
        }
        // The login time comes from the device clock here, not from the caller.
        long loginTime = System.currentTimeMillis();
        mLastLogInUser.userName = userName;
        mLastLogInUser.password = password;
        mLastLogInUser.token = token;
        mLastLogInUser.userId = userId;
        mLastLogInUser.userState = state;
        mLastLogInUser.loginTime = loginTime;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString( KEY_USER_NAME, userName);
        editor.putString( KEY_USER_PASSWORD, password);
        editor.putString( KEY_USER_TOKEN, token);
        editor.putString( KEY_USER_ID, userId);
        editor.putString( KEY_USER_STATE, state);
        editor.putLong( KEY_USER_LOGIN_TIME, loginTime);
        editor.commit();
    }

    public synchronized UserInfo getLoginUserInfo() {
        if (mLastLogInUser == null) {
            mLastLogInUser = new UserInfo();
            mLastLogInUser.userName = mSharedPreferences.getString( KEY_USER_NAME, "");
            mLastLogInUser.password = mSharedPreferences.getString( KEY_USER_PASSWORD, "");
            mLastLogInUser.token = mSharedPreferences.getString( KEY_USER_TOKEN, "");
            mLastLogInUser.userId = mSharedPreferences.getString( KEY_USER_ID, "");
            mLastLogInUser.userState = mSharedPreferences.getString( KEY_USER_STATE, "");
            mLastLogInUser.loginTime = mSharedPreferences.getLong( KEY_USER_LOGIN_TIME, 0);
        }
        return mLastLogInUser;
    }

    /**
     * Reads the stored value directly, not the cached UserInfo. The two agree as long as all
     * writes go through setLoginInfo and clearLoginInfo.
     */
    public synchronized String getLoginToken() {
        String token = mSharedPreferences.getString( KEY_USER_TOKEN, "");
        return token;
    }

    public synchronized String getLoginUserId() {
        String userId = mSharedPreferences.getString( KEY_USER_ID, "");
        return userId;
    }

    /**
     * Opaque preference keys; renaming one leaves values saved under the old key unread.
     */
    private static final String KEY_USER_NAME = "Key_101";
    private static final String KEY_USER_PASSWORD = "Key_102";
    private static final String KEY_USER_TOKEN = "Key_103";
    private static final String KEY_USER_ID = "Key_104";
    private static final String KEY_USER_STATE = "Key_105";
    private static final String KEY_USER_LOGIN_TIME = "Key_106";

    private static final String KEY_USER_AUTO_LOGIN = "Key_201";

    public boolean isAutoLogin() {
        // Defaults to true when never set. setAutoLogin writes with apply, so that value is saved
        // asynchronously.
        return mSharedPreferences.getBoolean(KEY_USER_AUTO_LOGIN, true);
    }

    public void setAutoLogin(boolean userAutoLogin) {
        mSharedPreferences.edit().putBoolean(KEY_USER_AUTO_LOGIN, userAutoLogin).apply();
    }

    /**
     * 只获取无效账号的提示信息，其它为空
     * @return 提示提示文字
     */
    public String getUserInvalidMsg(){
        // Maps stored state codes to user-facing texts: "0" invalid record, "2" pending review,
        // "3" disabled, "4" frozen. Any other state, including "1" and an empty value, gives "".
        String value = mSharedPreferences.getString( KEY_USER_STATE, "");
        if("0".equals(value)){
            return "无效记录";
        }else if("2".equals(value)){
            return "账号待审核";
        }else if("3".equals(value)){
            return "账号被禁用";
        }else if("4".equals(value)){
            return "账号被冻结";
        }
        return "";
    }


    private static final String KEY_OPEN_ID = "Key_1";
    private static final String KEY_LAST_SESSION_ID = "Key_4";
    private static final String KEY_ORG_ID = "Key_5";
    private static final String KEY_AREA_ID = "Key_6";
    private static final String KEY_BJ_USER_ID = "Key_8";

    private static final String KEY_LOGIN_FAILED_OPEN_ID = "Key_21";
}
