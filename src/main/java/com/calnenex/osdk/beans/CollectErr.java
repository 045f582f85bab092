/*
 * Error object for data-collection failures, adding codes 20003 to 20005 on top of the system
 * codes in ErrInfo. getMsg first asks ErrInfo, which returns a caller-supplied message or the text
 * for a system code. Only when that result is empty does it map this class's own codes. Parcelling
 * delegates wholly to ErrInfo, as no fields are added.
 */
package com.calnenex.osdk.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 上报设备数采集的错误信息
 */

public class CollectErr extends ErrInfo implements Parcelable{
    /** 没有设备连接 */
    public static final int RECORD_NOT_CONNECTED = 20003;
    /** 没有发现数据 */
    public static final int RECORD_NOT_FIND_DATA = 20004;
    /** 已有记录采集中 */
    public static final int RECORD_IS_RUNNING = 20005;

    public CollectErr(int code) {
        super(code);
    }

    public CollectErr(int code, String errMsg) {
        super(code, errMsg);
    }

    @Override
    public String getMsg() {
        String msg = super.getMsg();
        // Empty means no custom message was given and the code is not a system code. For example,
        // new CollectErr(20004) yields the no-data text, while new CollectErr(10008) already gets
        // the network text from ErrInfo and skips this switch.
        if(TextUtils.isEmpty(msg)){
            switch (getCode()){
                case RECORD_NOT_CONNECTED:
                    msg = "设备没有连接";
                    break;
                case RECORD_NOT_FIND_DATA:
                    msg = "没有发现心电数据";
                    break;
                case RECORD_IS_RUNNING:
                    msg="已有记录采集中";
                    break;
                default:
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
        super.writeToParcel(dest, flags);
    }

    protected CollectErr(Parcel in) {
        super(in);
    }

    public static final Creator<CollectErr> CREATOR = new Creator<CollectErr>() {
        @Override
        public CollectErr createFromParcel(Parcel in) {
            return new CollectErr(in);
        }

        @Override
        public CollectErr[] newArray(int size) {
            return new CollectErr[size];
        }
    };
}
