/*
 * Declares the listener interfaces through which the SDK hands results back to the app: outcomes
 * of registration, login, and report upload, query and reply, plus Bluetooth discovery events,
 * device socket connect and disconnect, and the live recording stream. Registration, login,
 * upload, query and reply each pair a success method with a failure method that receives its own
 * error bean. Every method is annotated @MainThread except those of the recording listener, which
 * are @WorkerThread, so recording handlers must not touch views directly. Instances are handed to
 * the matching EcgOpenApiHelper methods.
 */
package com.calnenex.osdk;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.beans.SendErr;

/**
 * Holds no state or methods of its own and serves only to group the nested interfaces, which
 * callers name as EcgOpenApiCallback.X.
 */
public class EcgOpenApiCallback {

    /**
     * Given to EcgOpenApiHelper.registerUser together with the RegisterInfo; registerOk carries no
     * data, while registerFailed receives a RegisterErr.
     */
    public interface RegisterCallback {
        /**
         * 注册用户成功
         */
        @MainThread
        void registerOk();

        /**
         * 注册用户失败
         */
        @MainThread
        void registerFailed(RegisterErr resultErr);
    }

    /**
     * Given to EcgOpenApiHelper.login with the user name and password; loginOk carries no data, so
     * EcgOpenApiHelper.isLogin is how the login state can be read back later.
     */
    public interface LoginCallback {
        /**
         * 登录成功
         */
        @MainThread
        void loginOk();

        /**
         * 登录失败
         */
        @MainThread
        void loginFailed(LoginErr resultErr);
    }

    /**
     * Given to EcgOpenApiHelper.sendEcg; on success the Report returned for the uploaded record is
     * passed to sendOk, and on failure a SendErr is passed to sendFailed.
     */
    public interface SendCallback {
        /**
         * 上传成功
         *
         * @param report 成功获得的报告
         */
        @MainThread
        void sendOk(Report report);

        /**
         * 上传失败
         */
        @MainThread
        void sendFailed(SendErr resultErr);
    }

    /**
     * Given to EcgOpenApiHelper.queryEcg along with a reply id; queryOk receives the downloaded
     * Report, and queryFailed receives a QueryErr.
     */
    public interface QueryCallback {
        /**
         * 请求下载成功
         *
         * @param report 下载的报告
         */
        @MainThread
        void queryOk(Report report);

        /**
         * 请求下载失败
         */
        @MainThread
        void queryFailed(QueryErr resultErr);
    }

    /**
     * Given to EcgOpenApiHelper.replyEcg; replyOk receives the Report as it stands after the reply
     * has been set, and replyFailed receives a ReplyErr.
     */
    public interface ReplyCallback {
        /**
         * 回复设置成功
         *
         * @param report 回复成功之后的报告
         */
        @MainThread
        void replyOk(Report report);

        /**
         * 回复失败
         */
        @MainThread
        void replyFailed(ReplyErr resultErr);
    }

    /**
     * 蓝牙搜索监听
     */
    public interface BluetoothCallback {

        /**
         * 开始搜索
         */
        @MainThread
        void start();

        /**
         * 搜索结束
         */
        @MainThread
        void finished();

        /**
         * 发现新的设备
         *
         * @param device 新的设备
         */
        @MainThread
        void foundNewDevice(final BluetoothDevice device, int rssi);
    }

    /**
     * 连接设备socket的回调，接受连接的信息或者失败信息
     */
    public interface ConnectCallback {
        /**
         * 连接设备socket，接受连接的信息
         */
        @MainThread
        void deviceSocketConnect(int length);

        /**
         * 设备disconnect，接受设备断开信息
         */
        @MainThread
        void deviceSocketDisconnect(ConnectErr resultErr);
    }


    /**
     * 采集过程中有关心电三项、数据等回调
     */
    public interface RecordCallback {
        /**
         * 心率实时值
         */
        @WorkerThread
        void heartRate(int heartRate);

        /**
         * 记录路径
         *
         * @param path 数据存储路径
         */
        @WorkerThread
        void recordStart(String path);

        /**
         * 保存分析结束
         *
         * @param path 数据存储文件路径
         */
        @WorkerThread
        void recordEnd(String path);

        /**
         * 记录波形
         *
         * @param data 设备采集的心电数据
         */
        @WorkerThread
        void ecg(int[] data);

        /**
         * 开始录制失败
         *
         * @param resultErr 错误编号和错误说明等信息
         */
        @WorkerThread
        void startFailed(final CollectErr resultErr);

        /**
         * 记录rri
         *
         * @param value rri
         */
        @WorkerThread
        void RR(int value);

        /**
         * 记录导联脱落
         *
         * @param isLeadOff 一个标志,正常情况false,脱落情况true
         */
        @WorkerThread
        void leadOff(final boolean isLeadOff);

        /**
         * 记录电池电量
         *
         * @param power 电量信息
         */
        @WorkerThread
        void battery(final int power);

        /**
         * 记录下位机加速度
         *
         * @param xAccelerate 三维坐标下x坐标的加速度
         * @param yAccelerate 三维坐标下y坐标的加速度
         * @param zAccelerate 三维坐标下z坐标的加速度
         */
        @WorkerThread
        void addAccelerate(final short xAccelerate, final short yAccelerate,
                                  final short zAccelerate);

        /**
         * 记录下位机加速度矢量的大小
         *
         * @param data 加速度大小
         */
        @WorkerThread
        void addAccelerateVector(final float data);

        /**
         * 记录报告的统计值
         *
         * @param reportPath 数据存储文件路径
         */
        @WorkerThread
        void recordStatistics(String reportPath, int hrMax, int[] hrMin, int[] hrAvg,
                              int count);

        /**
         * 记录已录时间
         *
         * @param time 以秒为单位的已录时间
         */
        @WorkerThread
        void recordTime(final int time);
    }
}
