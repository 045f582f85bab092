/*
 * Error object for sending diagnostic data, codes 50001–50013. It covers user-info checks, file
 * existence, reading, MD5, format and duration checks, upload, report creation and delivery, plus
 * outcome codes for success and reply state. getMsg first takes a custom message or ErrInfo's
 * system-code text, and maps these codes only when that is empty. No fields are added, so
 * parcelling uses ErrInfo's code-then-message layout.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 发送诊断信息
 */

public class SendErr extends ErrInfo implements Parcelable{
    /** 用户信息为空 */
    public static final int SEND_USER_INFO_EMPTY = 50001;
    /** 文件不存在 */
    public static final int SEND_FILE_NOT_EXIST = 50002;
    /** 文件读取错误 */
    public static final int SEND_FILE_READ_ERROR = 50003;
    /** 文件生成md5失败 */
    public static final int SEND_FILE_FORMAT_MD5 = 50004;
    /** 文件格式不正确 */
    public static final int SEND_FILE_FORMAT_ERROR = 50005;
    /** 文件时长超过1分钟 */
    public static final int SEND_FILE_DURATION_LIMIT = 50006;
    /** SDK暂不支持读图服务 */
    public static final int SEND_NOT_SUPPORT_READ_ECG = 50007;
    /** 文件上传失败 */
    public static final int SEND_FILE_UPLOAD_FAIL = 50008;
    /** 生成诊断信息失败 */
    public static final int SEND_CREATE_REPORT_FAIL = 50009;
    /** 发送报告失败 */
    public static final int SEND_REPORT_FAIL = 50010;
    /** 发送成功 */
    public static final int SEND_SUCCESS = 50011;
    /** 已发送未回复 */
    public static final int SEND_NOT_REPLY = 50012;
    /** 已发送已回复 */
    public static final int SEND_REPLIED= 50013;


    public SendErr(int code) {
        super(code);
    }

    public SendErr(int code, String errMsg) {
        super(code, errMsg);
    }

    @Override
    public String getMsg() {
        String msg = super.getMsg();
        // Empty here means no custom message and a non-system code. For example, new
        // SendErr(50006) gets an empty string from ErrInfo and then the over-one-minute text,
        // while new SendErr(10007) has already returned the server-error text.
        if(TextUtils.isEmpty(msg)){
            switch (getCode()){
                case SEND_USER_INFO_EMPTY:
                    msg = "用户信息为空";
                    break;
                case SEND_FILE_NOT_EXIST:
                    msg = "文件不存在";
                    break;
                case SEND_FILE_READ_ERROR:
                    msg="文件读取错误";
                    break;
                case SEND_FILE_FORMAT_MD5:
                    msg="文件生成MD5失败";
                    break;
                case SEND_FILE_FORMAT_ERROR:
                    msg="文件格式不正确";
                    break;
                case SEND_FILE_DURATION_LIMIT:
                    msg = "文件时长超过1分钟";
                    break;
                case SEND_NOT_SUPPORT_READ_ECG:
                    msg = "SDK暂不支持读图服务";
                    break;
                case SEND_FILE_UPLOAD_FAIL:
                    msg = "文件上传失败";
                    break;
                case SEND_CREATE_REPORT_FAIL:
                    msg = "生成诊断信息失败";
                    break;
                case SEND_REPORT_FAIL:
                    msg = "发送报告失败";
                    break;
                // The last three codes are outcomes, not failures: SEND_SUCCESS, SEND_NOT_REPLY
                // and SEND_REPLIED let one SendErr value carry the send result.
                case SEND_SUCCESS:
                    msg = "发送成功";
                    break;
                case SEND_NOT_REPLY:
                    msg = "已发送未回复";
                    break;
                case SEND_REPLIED:
                    msg = "已发送已回复";
                    break;
                default:
                    // Any code outside 50001–50013 and the system range, such as 50014, yields the
                    // unknown-error text with the runtime class's simple name appended.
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

    protected SendErr(Parcel in) {
        super(in);
    }

    /**
     * Unparcelling through this CREATOR rebuilds a SendErr, so the code table above still applies
     * after crossing a Parcel.
     */
    public static final Creator<SendErr> CREATOR = new Creator<SendErr>() {
        @Override
        public SendErr createFromParcel(Parcel in) {
            return new SendErr(in);
        }

        @Override
        public SendErr[] newArray(int size) {
            return new SendErr[size];
        }
    };
}
