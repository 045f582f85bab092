/*
 * Error object for login failures, codes 40001 and 40002, which are resolved only after ErrInfo's
 * custom-message and system-code lookups return empty. It adds no state and parcels through
 * ErrInfo.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 登录错误信息
 */

public class LoginErr extends ErrInfo implements Parcelable{
    /** 用户名或密码错误 */
    public static final int LOGIN_ACCOUNT_PWD_MISMATCH = 40001;
    /** 用户不存在 */
    public static final int LOGIN_USER_NOT_EXIST = 40002;


    public LoginErr(int code) {
        super(code);
    }

    public LoginErr(int code, String errMsg) {
        super(code, errMsg);
    }

    @Override
    public String getMsg() {
        String msg = super.getMsg();
        // Example: new LoginErr(40002) gets an empty string from ErrInfo and maps to the
        // user-missing text; new LoginErr(40002, "x") returns "x" and skips this; an unknown code
        // such as 40003 yields the unknown-error text naming LoginErr.
        if(TextUtils.isEmpty(msg)){
            switch (getCode()){
                case LOGIN_ACCOUNT_PWD_MISMATCH:
                    msg = "用户名或密码错误";
                    break;
                case LOGIN_USER_NOT_EXIST:
                    msg = "用户不存在";
                    break;
                default:
                    msg="其他未知错误:"+this.getClass().getSimpleName();
                    break;
            }
        }
        return msg;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing beyond ErrInfo's two fields is written, so the protected Parcel constructor
        // reads back exactly these.
        super.writeToParcel(dest, flags);
    }

    protected LoginErr(Parcel in) {
        super(in);
    }

    public static final Creator<LoginErr> CREATOR = new Creator<LoginErr>() {
        @Override
        public LoginErr createFromParcel(Parcel in) {
            return new LoginErr(in);
        }

        @Override
        public LoginErr[] newArray(int size) {
            return new LoginErr[size];
        }
    };
}
