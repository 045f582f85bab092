/*
 * Error object for registration, codes 30001 and 30010–30016, whose values
 * RegisterInfo.checkParams returns after validating its fields. It inherits Parcelable from
 * ErrInfo rather than redeclaring it. As with the other error types, getMsg consults ErrInfo first
 * and uses its own table only on an empty result.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * 注册的错误信息
 */

public class RegisterErr extends ErrInfo {
    /** 用户已存在 */
    public static final int REGISTER_USER_EXIST = 30001;
    /** 没有错误 */
    public static final int REGISTER_ERR_NO = 30010;
    /** 用户名为空或长度超过32位 */
    public static final int REGISTER_ERR_USER_NAME = 30011;
    /** 密码为空或长度超过32位 */
    public static final int REGISTER_ERR_PASSWORD = 30012;
    /** 年龄必须在0-120范围之内 */
    public static final int REGISTER_ERR_AGE = 30013;
    /** 性别入参只能是 1（男） 和 2（女） */
    public static final int REGISTER_ERR_SEX = 30014;
    /** 手机号格式不对 */
    public static final int REGISTER_ERR_PHONE = 30015;
    /** email格式不对 或 长度超过32位 */
    public static final int REGISTER_ERR_EMAIL = 30016;

    public RegisterErr(int code) {
        super(code);
    }

    public RegisterErr(int code, String errMsg) {
        super(code, errMsg);
    }

    @Override
    public String getMsg() {
        String msg = super.getMsg();
        if(TextUtils.isEmpty(msg)){
            switch (getCode()){
                case REGISTER_USER_EXIST:
                    msg = "用户已存在";
                    break;
                // REGISTER_ERR_NO is the value RegisterInfo.checkParams returns when every field
                // passes, so this case produces text for a non-error.
                case REGISTER_ERR_NO:
                    msg = "没有错误";
                    break;
                case REGISTER_ERR_USER_NAME:
                    msg = "用户名为空或长度超过32位";
                    break;
                case REGISTER_ERR_PASSWORD:
                    msg = "密码为空或长度超过32位";
                    break;
                case REGISTER_ERR_AGE:
                    msg = "年龄必须在0-120范围之内";
                    break;
                case REGISTER_ERR_SEX:
                    msg = "性别入参只能是 1（男） 和 2（女）";
                    break;
                case REGISTER_ERR_PHONE:
                    msg = "手机号格式不对";
                    break;
                case REGISTER_ERR_EMAIL:
                    msg = "email格式不对 或 长度超过32位";
                    break;
                default:
                    // Example: new RegisterErr(30002) has no case in either table and yields the
                    // unknown-error text ending in RegisterErr.
                    msg="其他未知错误:"+this.getClass().getSimpleName();
                    break;
            }
        }
        return msg;
    }


    ///////// 序列化实现
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // There is no extra state; the inherited code and message make up the whole parcel.
        super.writeToParcel(dest, flags);
    }

    protected RegisterErr(Parcel in) {
        super(in);
    }

    /**
     * Declared here so that unparcelling yields a RegisterErr and keeps this class's message
     * table.
     */
    public static final Creator<RegisterErr> CREATOR = new Creator<RegisterErr>() {
        @Override
        public RegisterErr createFromParcel(Parcel in) {
            return new RegisterErr(in);
        }

        @Override
        public RegisterErr[] newArray(int size) {
            return new RegisterErr[size];
        }
    };
}
