/*
 * Error object for sending a reply to a report, codes 70001–70008, layered on ErrInfo. A custom
 * message or system-code text wins, and this class's table applies only when that lookup is empty.
 * Three codes describe outcomes rather than failures, including a success code, so the code
 * doubles as the result of a reply attempt. Parcelling delegates to ErrInfo, since no fields are
 * added.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 发送回复的错误信息
 */

public class ReplyErr extends ErrInfo implements Parcelable{
    /** 无诊断ID */
    public static final int REPLY_NO_REPORT_ID = 70001;
    /** 无回复内容 */
    public static final int REPLY_NO_CONTENT = 70002;
    /** 报告不存在 */
    public static final int REPLY_NO_REPORT = 70003;
    /** 非测试报告不可回复 */
    public static final int REPLY_CAN_NOT_REPLY = 70004;
    /** 当前回复的状态 */
    public static final int REPLY_SUCCESS = 70005;
    /** 当前回复的状态 */
    public static final int REPLY_REPLIED = 70006;
    /** 当前回复的状态 */
    public static final int REPLY_EXPIRED = 70007;
    /** 回复失败 */
    public static final int REPLY_FAILED = 70008;

    public ReplyErr(int code) {
        super(code);
    }

    public ReplyErr(int code, String errMsg) {
        super(code, errMsg);
    }

    @Override
    public String getMsg() {
        String msg = super.getMsg();
        // Example: new ReplyErr(70006) gets an empty string from ErrInfo and returns the
        // already-replied text; new ReplyErr(70006, "busy") returns "busy" unchanged.
        if(TextUtils.isEmpty(msg)){
            switch (getCode()){
                case REPLY_NO_REPORT_ID:
                    msg = "无诊断ID";
                    break;
                case REPLY_NO_CONTENT:
                    msg = "无回复内容";
                    break;
                case REPLY_NO_REPORT:
                    msg="报告不存在";
                    break;
                case REPLY_CAN_NOT_REPLY:
                    msg="非测试报告不可回复";
                    break;
                // REPLY_SUCCESS maps to success text, so a ReplyErr can report a completed reply
                // as well as a failure.
                case REPLY_SUCCESS:
                    msg="回复成功";
                    break;
                case REPLY_REPLIED:
                    msg="报告已被回复";
                    break;
                case REPLY_EXPIRED:
                    msg="报告已过期";
                    break;
                case REPLY_FAILED:
                    msg = "回复失败";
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
        super.writeToParcel(dest, flags);
    }

    protected ReplyErr(Parcel in) {
        super(in);
    }

    /**
     * Lets a parcelled ReplyErr come back as a ReplyErr with this message table intact.
     */
    public static final Creator<ReplyErr> CREATOR = new Creator<ReplyErr>() {
        @Override
        public ReplyErr createFromParcel(Parcel in) {
            return new ReplyErr(in);
        }

        @Override
        public ReplyErr[] newArray(int size) {
            return new ReplyErr[size];
        }
    };
}
