/*
 * Error object for device-connection failures with codes from 80001 to 80010, built on ErrInfo.
 * getMsg takes the caller's message or an ErrInfo system-code text first, and falls back to its
 * own table only when that is empty. It adds no fields, so parcelling is pure delegation to
 * ErrInfo's code-then-message layout.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 设备连接错误
 */

public class ConnectErr extends ErrInfo implements Parcelable{
    /** 主动断开 */
    public static final int CONNECT_FAIL_ACTIVE = 80001;
    /** 设备序列号为空 */
    public static final int CONNECT_FAIL_DEVICE_SN_EMPTY = 80002;
    /** 不支持的设备 */
    public static final int CONNECT_FAIL_NOT_SUPPORT_DEVICE = 80003;
    /** USB设备脱落 */
    public static final int CONNECT_FAIL_USB_DEVICE_OUT = 80004;
    /** 其他错误 */
    public static final int CONNECT_FAIL_OTHER_ERR = 80010;

    public ConnectErr(int code) {
        super(code);
    }

    public ConnectErr(int code, String errMsg) {
        super(code, errMsg);
    }

    @Override
    public String getMsg() {
        String msg = super.getMsg();
        if(TextUtils.isEmpty(msg)){
            // CONNECT_FAIL_OTHER_ERR (80010) has no case of its own, so without a custom message
            // it lands in the default branch: new ConnectErr(80010) gives the unknown-error text
            // ending in ConnectErr.
            switch (getCode()){
                case CONNECT_FAIL_ACTIVE:
                    msg = "主动断开";
                    break;
                case CONNECT_FAIL_DEVICE_SN_EMPTY:
                    msg = "设备序列号为空，尝试重新连接 或 联系示例科技";
                    break;
                case CONNECT_FAIL_NOT_SUPPORT_DEVICE:
                    msg = "非SDK专属设备";
                    break;
                case CONNECT_FAIL_USB_DEVICE_OUT:
                    msg = "USB设备脱落";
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

    protected ConnectErr(Parcel in) {
        super(in);
    }

    /**
     * A CREATOR on this class makes unparcelling rebuild a ConnectErr, which keeps its getMsg
     * table; reading through ErrInfo.CREATOR gives a plain ErrInfo instead.
     */
    public static final Creator<ConnectErr> CREATOR = new Creator<ConnectErr>() {
        @Override
        public ConnectErr createFromParcel(Parcel in) {
            return new ConnectErr(in);
        }

        @Override
        public ConnectErr[] newArray(int size) {
            return new ConnectErr[size];
        }
    };
}
