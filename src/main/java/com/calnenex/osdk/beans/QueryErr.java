/*
 * Error object for report-query outcomes, codes 60001–60006, built on ErrInfo's layered message
 * lookup. Some codes describe a report's reply state rather than a failure, such as
 * sent-and-replied or expired, so the code can carry a status as well as an error. No fields are
 * added, and parcelling delegates to ErrInfo.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 查询报告相关的错误信息
 */

public class QueryErr extends ErrInfo implements Parcelable{
    /** 无诊断ID */
    public static final int QUERY_NO_REPORT_ID = 60001;
    /** 报告不存在 */
    public static final int QUERY_NO_REPORT = 60002;
    /** 已发送未回复 */
    public static final int QUERY_NOT_REPLY = 60003;
    /** 当前回复的状态 */
    public static final int QUERY_REPLIED = 60004;
    /** 当前回复的状态 */
    public static final int QUERY_EXPIRED = 60005;
    /** 查询失败 */
    public static final int QUERY_FAILED = 60006;

    public QueryErr(int code) {
        super(code);
    }

    public QueryErr(int code, String errMsg) {
        super(code, errMsg);
    }

    @Override
    public String getMsg() {
        String msg = super.getMsg();
        // This branch is reached only when no custom message was given and the code is not a
        // system code. For example, new QueryErr(60005) returns the sent-but-expired text.
        if(TextUtils.isEmpty(msg)){
            switch (getCode()){
                case QUERY_NO_REPORT_ID:
                    msg = "无诊断ID";
                    break;
                case QUERY_NO_REPORT:
                    msg = "报告不存在";
                    break;
                case QUERY_NOT_REPLY:
                    msg="已发送未回复";
                    break;
                case QUERY_REPLIED:
                    msg="已发送已回复";
                    break;
                case QUERY_EXPIRED:
                    msg="已发送已过期";
                    break;
                case QUERY_FAILED:
                    msg = "查询失败";
                    break;
                default:
                    // Codes outside 60001–60006 and the system range end here. The runtime class's
                    // simple name is appended, so a subclass would show its own name.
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
        super.writeToParcel(dest, flags);
    }

    protected QueryErr(Parcel in) {
        super(in);
    }

    public static final Creator<QueryErr> CREATOR = new Creator<QueryErr>() {
        @Override
        public QueryErr createFromParcel(Parcel in) {
            return new QueryErr(in);
        }

        @Override
        public QueryErr[] newArray(int size) {
            return new QueryErr[size];
        }
    };
}
