/*
 * Base error value carrying an integer code and an optional message, shared by the per-area error
 * types in this package. getMsg prefers a caller-supplied message, otherwise maps the system codes
 * 10001–10012 to text, and returns an empty string for anything else. Subclasses treat that empty
 * string as the cue to consult their own code tables. The two fields go into and out of a Parcel
 * in a fixed order that every subclass reuses unchanged.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 错误提示
 */

public class ErrInfo implements Parcelable {
    public static final String NAME = "ErrInfo";

    /** OSDK 未初始化 */
    public static final int SYS_OSDK_INIT_ERROR = 10001;
    /** 参数错误 */
    public static final int SYS_PARAM_MISSING_OR_FORMAT_ERR = 10002;
    /** APPID APPSCRET 验证失败 */
    public static final int SYS_APP_AUTHORIZE_FAILED = 10003;
    /** 开发者账户冻结 */
    public static final int SYS_ACCOUNT_FROZEN = 10004;
    /** 包名不匹配 */
    public static final int SYS_PACKAGE_MISMATCH = 10005;
    /** 登录token失效 */
    public static final int SYS_TOKEN_INVALIDATION = 10006;
    /** 服务器错误 */
    public static final int SYS_SERVER_ERROR = 10007;
    /** 网络错误 */
    public static final int SYS_NETWORK_ERR = 10008;
    /** 未登录的, 请先登录*/
    public static final int SYS_NOT_LOGIN = 10009;
    /** 重复提交 */
    public static final int SYS_REPEAT_COMMIT = 10010;
    /** 系统未知错误 */
    public static final int SYS_UNKNOWN_ERROR = 10011;
    /** 账号状态异常 */
    public static final int SYS_USER_ABNORMAL_STATE = 10012;


    private int code;
    /**
     * Null by default; getMsg treats null and empty alike, so either one means the code's default
     * text is used.
     */
    private String errMsg = null;

    public ErrInfo(int code) {
        super();
        this.code = code;
    }

    public ErrInfo(int code, String errMsg) {
        super();
        this.code = code;
        this.errMsg = errMsg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Changing the code after construction changes the text getMsg derives, unless a non-empty
     * custom message is set, which always takes precedence.
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * 获取错误的文本描述 <br/>
     * 先判断是否为装入错误描述, 再判断错误码获取默认的错误描述<br/>
     * 都获取不到时, 返回空字符串
     * @return
     */
    public String getMsg() {
        if(!TextUtils.isEmpty(errMsg)){
            return errMsg;
        }
        switch (code) {
            case SYS_OSDK_INIT_ERROR:
                return " OSDK 未初始化";
            case SYS_PARAM_MISSING_OR_FORMAT_ERR:
                return "参数缺失 或 格式错误";
            case SYS_APP_AUTHORIZE_FAILED:
                return "APPID APPSCRET 验证失败";
            case SYS_ACCOUNT_FROZEN:
                return "开发者账户冻结";
            case SYS_PACKAGE_MISMATCH:
                return "包名不匹配";
            case SYS_TOKEN_INVALIDATION:
                return "登录token失效";
            case SYS_SERVER_ERROR:
                return "服务器错误";
            case SYS_NETWORK_ERR:
                return "网络错误";
            case SYS_NOT_LOGIN:
                return "未登录,请登录";
            case SYS_REPEAT_COMMIT:
                return "重复提交";
            case SYS_UNKNOWN_ERROR:
                return "系统未知错误";
            case SYS_USER_ABNORMAL_STATE:
                return "账号状态异常";
            // This empty string is what subclasses look for: they only consult their own codes
            // when it comes back, so code 40001 falls through here and LoginErr supplies its text.
            default:
                return "";
        }
    }

    ///////// 序列化实现
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, int then string, must match the read order in the Parcel constructor
        // below, or the code and message are read from the wrong positions.
        dest.writeInt(code);
        dest.writeString(errMsg);
    }

    protected ErrInfo(Parcel in) {
        code = in.readInt();
        errMsg = in.readString();
    }

    public static final Creator<ErrInfo> CREATOR = new Creator<ErrInfo>() {
        @Override
        public ErrInfo createFromParcel(Parcel in) {
            return new ErrInfo(in);
        }

        @Override
        public ErrInfo[] newArray(int size) {
            return new ErrInfo[size];
        }
    };
}
