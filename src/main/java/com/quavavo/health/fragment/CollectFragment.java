/*
 * Runs one ECG capture screen: it connects a recorder through the EcgOpenApiHelper SDK, shows the
 * live waveform and readouts, records one session, then saves it, draws it and reports it to a
 * remote service. Every connect, whether from the launch arguments, the stored device list or a
 * picker screen, ends in deviceSocketConnect, which runs a five-second countdown and then starts a
 * RECORD_MODE_60 recording. SDK record callbacks post their readings to mainHandler, which updates
 * the views on the main looper, while ecg packets build up in an EcgDataSource between recordStart
 * and recordEnd. After recordEnd writes a .ecg file, a background thread draws a .png of it, and
 * then complete, upOriginFile and addEcgInfo run one after another, each only when the step before
 * succeeded, the last one opening SingleDetailActivity. Those requests read mMap, which
 * recordStatistics fills, and the patient fields taken from the fragment arguments.
 */
package com.quavavo.health.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.activity.BluetoothDeviceListActivity;
import com.quavavo.health.activity.CollectingActivity;
import com.quavavo.health.activity.SearchBluetoothActivity;
import com.quavavo.health.activity.SingleDetailActivity;
import com.quavavo.health.bean.EcgFileBean;
import com.quavavo.health.bean.EcgInfo;
import com.quavavo.health.bean.EcgPicHelper;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.MyDevice;
import com.quavavo.health.bean.UploadFileBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.CommUtil;
import com.quavavo.health.util.EcgDataSource;
import com.quavavo.health.util.EcgFile;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.SPUtil;
import com.quavavo.health.util.ZhErr2EnErr;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okserver.OkUpload;
import com.lzy.okserver.upload.UploadListener;
import com.lzy.okserver.upload.UploadTask;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.ecgbrowser.EcgBrowserInteractive;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "CollectFragment";

    /**
     * Message codes for mainHandler. SHOW_DIALOG is derived as 10012 - 1 = 10011, so it differs
     * from every other code in this group and each one reaches its own case in handleMessage.
     */
    public static final int DISMISS_DIALOG = 10012;
    public static final int SHOW_DIALOG = DISMISS_DIALOG - 1;
    public static final int LEAD_LOST = 10010;
    public static final int ECG_ACC = 10009;
    public static final int ECG_SHOW_DATA = 10007;
    public static final int ECG_STATISTICS_RESULT = 10008;
    public static final int ECG_COUNTER = 10006;
    public static final int ECG_RR = 10003;
    public static final int ECG_HEART = 10002;
    public static final int ECG_GAIN_SPEED = 10001;
    public static final int ECG_BATTERY = 10004;
    public static final int COUNT_DOWN = 10014;
    public static final int ENTER_DETAIL = 10013;
    public static final int PLAY_VIDEO = 10015;
    /**
     * Same string as the extra key that enterDetail writes for the detection time.
     */
    public static final String DETECT_TIME = "detect_time";
    /**
     * Request code for SearchBluetoothActivity, which deviceSocketDisconnect opens when there is
     * no launch device; onActivityResult connects to the device it returns, or finishes the
     * activity if it was cancelled.
     */
    public static final int SEARCH_ADDRESS = 119;
    public static boolean isUsbPlugIn;

    private RealTimeEcgBrowser mEcgBrowser;//实时心电显示view
    private ProgressDialog mWaitDialog;//开始检测等待窗口
    private AlertDialog mConnectDialog;//连接窗口
    private AlertDialog mLeadLostDialog;
    private EcgOpenApiHelper mOsdkHelper;//osdk帮助类

    /**
     * Set only by recordEnd and never cleared in this class. Once it is true,
     * deviceSocketDisconnect returns before it can reopen a device search or finish the activity,
     * so a link dropped after a recording, including the one closed by upOriginFile, ends quietly.
     */
    private boolean mIsPositiveClose;
    /**
     * Set from an EventBus MessageEvent. While it is true, recordEnd returns before it saves
     * anything and deviceSocketDisconnect returns early.
     */
    private boolean mIsPositiveQuit;
    /**
     * Number of ecg packets received since recordStart, including packets dropped while demoData
     * is null; recordEnd only logs it.
     */
    private int countEcg = 0;
    private TextView mHRTV;//心跳数
    private TextView mRRTV;//RR间期
    /**
     * Device sample rate, set by deviceSocketConnect and updateUi(true). recordStart hands it to
     * the new EcgDataSource, so a recording that starts before any connect gets 0.
     */
    private int ecgSample = 0;
    /**
     * Buffer for the recording in progress: recordStart creates it, ecg appends to it, and
     * recordEnd writes it out and sets it back to null. While it is null, packets are counted but
     * not kept.
     */
    private EcgDataSource demoData = null;
    /**
     * True while the lead-off dialog opened by LEAD_LOST is up, so repeated off messages don't
     * open it again; cleared when the lead is back on.
     */
    public boolean isShowWarn = false;
    private String deviceSN = "";
    private TextView mBatteryTV;
    private TextView mCounterTV;//时间计数器
    private TextView mSpeedTV;//走纸速度
    private TextView mGainTV;//增益
    private TextView mRhythmPercentTV;//心律指标
    private TextView mDeviceStatusTV;//蓝牙连接状态
    private TextView mAccTV;//人体运动状态
    private TextView mStartRecordTV;//开始记录
    private TextView mStopRecordTV;//停止记录
    private TextView mConnectTV, mDisconnectTV;//连接和断开连接
    /**
     * Path of the last .ecg file written, or "" after a failed write; recordStatistics copies it
     * into reviewFileBundle.
     */
    private String showDataFile;
    private BluetoothDevice mDevice;//连接设备
    private View mAccView, mBatteryView;
    /**
     * Result of the last EcgFile.write, reset to false at each recordStart; showReview requires
     * it.
     */
    private boolean isSaveFileOk = false;
    /**
     * Set to null at recordStart and filled by recordStatistics only when it gets a non-null id.
     */
    private Bundle reviewFileBundle;
    private ProgressDialog mUploadingDialog;
    /**
     * Seconds left before recording starts. The timer task and stopCountdown change it only while
     * holding a lock on this fragment, and both put it back to 5 when a countdown ends.
     */
    public int COUNTDOWN = 5;//倒数
    /**
     * Id returned by SoundPool.load in onCreate; PLAY_VIDEO plays it. If the asset fails to open,
     * it keeps its default of 0.
     */
    private int soundPoolId;
    private SoundPool sndPool = null;
    private CollectingActivity activity;
    /**
     * Last device returned by BluetoothDeviceListActivity, kept apart from mDevice, which comes
     * from the launch arguments and decides what a dropped link leads to.
     */
    private BluetoothDevice device;
    /**
     * Countdown timer; each call to startRecord() creates a new one, which ends itself after the
     * last tick or is cancelled by stopCountdown.
     */
    Timer mTimer;

    //波形增益和走纸速度变化回调
    EcgBrowserInteractive ecgBrowserInteractive = new EcgBrowserInteractive() {
        @Override
        public void onChangeGainAndSpeed(int gain, int speed) {
            // Gain goes in arg1 and speed in arg2; ECG_GAIN_SPEED divides both by 10 before
            // showing them.
            mainHandler.obtainMessage(ECG_GAIN_SPEED, gain, speed).sendToTarget();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CollectingActivity) getActivity();
        // Up to 8 streams at once on the music stream; the quality argument is 0.
        sndPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        AssetManager assetManager = getResources().getAssets();
        AssetFileDescriptor descriptor;
        try {//加载开始检测提示音
            descriptor = assetManager.openFd("sounds/start_ad.ogg");
            // Load priority 1. If the asset can't be opened, the error is only printed and the
            // screen runs without the start sound.
            soundPoolId = sndPool.load(descriptor, 1);
            descriptor.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect, container, false);
        initViews(view);
        initEcgBrowser();
        initSdk();
        // Arguments are read only when no device is connected yet. When one already is,
        // mCaseInspectHistoryId, mPatientId and the other patient fields keep their defaults (0 or
        // null), and the later requests send those.
        if (mOsdkHelper.isDeviceConnected()) {
            updateUi(true);
        } else {
            updateUi(false);
            Bundle bundle = getArguments();
            mPatientId = bundle.getInt("patient_info");
            mInspectDeviceCode = bundle.getString("inspect_device_dode");
            mInspectItemCode = bundle.getString("inspect_item_code");
            mCaseInspectHistoryId = bundle.getInt("patient_case_inspect_history_id");
            mWeight = bundle.getString("weight");
            mHeight = bundle.getString("height");
            mPosition = bundle.getInt("ready_detect_position");
            mMedicalId = bundle.getInt("medical_id");
            // A device in the arguments takes precedence; without one, the stored list is searched
            // instead.
            mDevice = bundle.getParcelable("bluetooth_device");
            if (mDevice != null) {
                connectBluetooth(mDevice.getAddress(), mDevice.getType());
            } else {
                //获取存储设备
                String strings = SPUtil.getInstance(getContext()).getDeviceAddress();
                // The stored value holds device JSON strings joined by "===". The loop walks them
                // from last to first, so for "A===B===C" it tries C, then B, then A, and connects
                // only the first one whose deviceType equals "JL-S1".
                String[] split = strings.split("===");
                Gson gson = new Gson();
                for (int i = split.length - 1; i >= 0; i--) {
                    MyDevice myDevice = gson.fromJson(split[i], MyDevice.class);
                    // Entries that Gson parses to null are skipped. Only the first match is
                    // connected, because of the break below.
                    if (myDevice != null && myDevice.getDeviceType().equals("JL-S1")) {
                        connectBluetooth(myDevice.getDeviceAddress(), myDevice.getType());
                        break;
                    }
                }
            }

        }
        return view;
    }


    protected void initViews(View view) {
        //1.初始化各种文本控件
        mHRTV = (TextView) view.findViewById(R.id.tv_hr);//初始化心率控件
        mRRTV = (TextView) view.findViewById(R.id.tv_rr);  //初始化RR间期控件
        mBatteryTV = (TextView) view.findViewById(R.id.tv_battery);  //初始化电池电量控件
        mCounterTV = (TextView) view.findViewById(R.id.tv_counter);  //初始化计数器时间控件
        mSpeedTV = (TextView) view.findViewById(R.id.tv_speed);//初始化波形走纸速度控件
        mGainTV = (TextView) view.findViewById(R.id.tv_gain); //初始化波形增益控件
        mRhythmPercentTV = (TextView) view.findViewById(R.id.tv_rhythm_percent); //初始化心律指标控件
        mDeviceStatusTV = (TextView) view.findViewById(R.id.tv_device_status);//初始化设备状态
        mAccTV = (TextView) view.findViewById(R.id.tv_acc); //初始化人体运动量控件
        mBatteryView = view.findViewById(R.id.view_battery);
        mAccView = view.findViewById(R.id.view_acc);

        //2.初始化心电波形控件
        mEcgBrowser = (RealTimeEcgBrowser) view.findViewById(R.id.ecgBrowser);
        // Gain and speed changes made on the waveform come back through ecgBrowserInteractive to
        // the readouts.
        mEcgBrowser.setEcgBrowserInteractive(ecgBrowserInteractive);
        mEcgBrowser.setStandRectVisible(false);

        //3.初始化按钮
        mStartRecordTV = (TextView) view.findViewById(R.id.tv_start_record);//开始记录(检查)
        mStopRecordTV = (TextView) view.findViewById(R.id.tv_stop_record); //停止记录(检查)
        mConnectTV = (TextView) view.findViewById(R.id.tv_connect);  //连接
        mDisconnectTV = (TextView) view.findViewById(R.id.tv_disconnect);//断开

        //4.为按钮设置事件监听器
        mStartRecordTV.setOnClickListener(this);
        mStopRecordTV.setOnClickListener(this);
        mConnectTV.setOnClickListener(this);
        mDisconnectTV.setOnClickListener(this);

        //5.初始化等待窗口，准备开始检测
        mWaitDialog = new ProgressDialog(activity,R.style.MyAlertDialogStyle);
        mWaitDialog.setMessage(COUNTDOWN + activity.getString(R.string.afterSecondStartDetect));
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);

        //6.初始化“上传检测数据”等待窗口
        mUploadingDialog = new ProgressDialog(activity,R.style.MyAlertDialogStyle);
        mUploadingDialog.setMessage(getString(R.string.uploadingData));
        mUploadingDialog.setIndeterminate(true);
        mUploadingDialog.setCancelable(false);


        //7.初始化连接蓝牙设备提示窗口
        mConnectDialog = new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle)
                .setTitle(R.string.warn)
                .setMessage(getString(R.string.connect_bluetooth_device))
                .create();
        //8.配置“电极脱落”警告窗口
        mLeadLostDialog = new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle)
                .setTitle(R.string.lead_off_tip)
                .setMessage(getString(R.string.lead_off_tip_warn))
                .setPositiveButton(R.string.confirm, null)
                .create();

        //9.显示连接按钮、电池和加速度
        mConnectTV.setVisibility(View.VISIBLE);
        mDisconnectTV.setVisibility(View.VISIBLE);
        mBatteryView.setVisibility(View.VISIBLE);
        mAccView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; a quit event posted while the
        // fragment is stopped doesn't set mIsPositiveQuit.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.isPositiveQuit) {
            mIsPositiveQuit = true;
        }
    }

    /**
     * 初始化心电波形控件
     */
    public void initEcgBrowser() {
        //1.设置波形的默认显示大小
        mEcgBrowser.setSpeedAndGain(25, 10);
        //2.设置波形的采样率
        mEcgBrowser.setSample(200);
        //3.设置波形是否需要显示FPS，一般用于调试时查看是否刷新时间正常
        mEcgBrowser.showFps(false);
        //4.清空波形
        mEcgBrowser.clearEcg();

        // Runs after speed and gain are set, so the browser has its screen dimensions before the
        // first waveform is drawn.
        setScreenSize();
    }

    /**
     * 配置回调
     */
    public void initSdk() {
        // Called by onCreateView before it checks isDeviceConnected, which needs mOsdkHelper, and
        // called again by onActivityResult after the device list screen.
        mOsdkHelper = EcgOpenApiHelper.getInstance();
        //设置是否开启基线重建，开启会消耗一些性能，须按照设备的实际情况设置
        mOsdkHelper.setOpenBaseLineRebuild(true);
        //连接波形控件，传入波形控件对象，注意生命周期管理，在Activity、Fragment不可见时，设置为空，不要引用控件的上下文
        mOsdkHelper.setEcgBrowser(mEcgBrowser);
        //监听设备记录回调
        mOsdkHelper.setRecordCallback(recordCallback);
        //连接监听
        MyApplication.setConnectCallback(connectCallback);
    }


    /**
     * 自动连接蓝牙设备
     */
    public void autoConnectBluetooth() {
        // Does nothing on hardware without a Bluetooth adapter. BluetoothAdapter.enable() only
        // starts switching the radio on and returns at once, without waiting for it.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            //检测蓝牙是否打开，未打开则开启蓝牙
            if (mBtAdapter.isEnabled()) {
                Log.i("自动连接蓝牙设备", "蓝牙已打开");
            } else {
                Log.i("自动连接蓝牙设备", "蓝牙未打开，开启蓝牙");
                mBtAdapter.enable();
            }
        }
    }


    /**
     * 开始连接蓝牙设备
     *
     * @param address 蓝牙地址
     */
    public void connectBluetooth(String address, int deviceType) {//开始连接蓝牙设备
        // A null or empty address returns before the connect dialog is shown, so no dialog is left
        // waiting for a callback.
        if (TextUtils.isEmpty(address)) {
            return;
        }

        // The dialog stays up until connectCallback reports either deviceSocketConnect or
        // deviceSocketDisconnect, both of which dismiss it.
        mConnectDialog.show();
        mOsdkHelper.connectBluetooth(address, deviceType);
    }

    /**
     * 设置数据包过滤模式
     */
    public void setFilter() {
    }

    /**
     * 开始记录
     *
     * @param record_mode 记录时间模式
     */
    public void startRecord(EcgOpenApiHelper.RECORD_MODE record_mode) {
        // Called after the countdown or after the 3 s start-button delay; the SDK answers with
        // recordStart on success or startFailed on failure.
        mOsdkHelper.startRecord(record_mode);
    }

    /**
     * Statistics of the last recording, filled by recordStatistics and read by addEcgInfo. Single
     * values are wrapped in one-element arrays so that all entries share the int[] type.
     */
    private Map<String, int[]> mMap = new HashMap<>();

    //-----------------回调-------------------//
    /*
       接口说明

       recordTime（int second）：用于检测计时时间，便于实时显示
       recordStatistics：用于统计检测结果
       recordStart：开始存储
       recordEnd：结束存储
       heartRate：心率信息，实时显示
       ecg：心电信息，作为画图参数及保存数据包参数
       RR：RR间期信息，用于统计结果及实时显示
       startFailed：开始记录失败
       battery：设备中电量信息
     */
    EcgOpenApiCallback.RecordCallback recordCallback = new EcgOpenApiCallback.RecordCallback() {
        /**
         * 开始记录
         *
         * @param id 记录id
         */
        @Override
        public void recordStart(String id) {
            isStartRecord = true;
            MessageEvent messageEvent = new MessageEvent();
            // isCount true marks the start of a recording; heartRate later posts events with
            // isCount false that carry the live heart rate.
            messageEvent.isCount = true;
            EventBus.getDefault().post(messageEvent);
            LogUtil.e("recordStart", "id=" + id);
            // The count restarts with each recording, and the review data and saved flag from the
            // previous recording are cleared.
            countEcg = 0;
            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            reviewFileBundle = null;
            isSaveFileOk = false;
            try {
                // The buffer is stamped with the start time and ecgSample. If it can't be created,
                // demoData stays null: ecg then drops every packet and recordEnd returns without
                // saving.
                demoData = new EcgDataSource(System.currentTimeMillis(), ecgSample);
            } catch (Exception e) {
                e.printStackTrace();
                activity.toast("创建记录失败，ecgSample：" + ecgSample);
            }
        }

        /**
         * 结束记录
         *
         * @param id 记录id，为空表示没有记录数据
         */
        @Override
        public void recordEnd(String id) {
            LogUtil.e("recordEnd", countEcg + "");
            // isStartRecord is cleared first, so heartRate stops posting events even when the
            // early returns below are taken.
            isStartRecord = false;
            mIsPositiveClose = true;
            // A quit posted through EventBus skips saving and uploading altogether.
            if (mIsPositiveQuit) {
                return;
            }
            // A null id means the session stored no data: the user is told, and the activity
            // closes without writing a file.
            if (id == null) {
                activity.toast(getString(R.string.close_record_undata));
                activity.finish();
                return;

            }
            if (demoData == null) {
                return;
            }
            final String path = MyApplication.getRootDir();
            File rootFile = new File(path);
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
            // The file takes the current time in milliseconds as its name, for example
            // 1700000000000.ecg, and createPic reuses the same number for the .png.
            final long name = System.currentTimeMillis();
            final String filePath = path + "/" + name + ".ecg";
            final File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // The uploading dialog goes up before the write, so the user sees progress from here
            // through the whole upload chain.
            mainHandler.sendEmptyMessage(SHOW_DIALOG);
            try {
                // On success the chain continues in createPic. A false result or an IOException
                // sends DISMISS_DIALOG and shows a toast instead.
                isSaveFileOk = EcgFile.write(file, demoData);
                if (isSaveFileOk) {
                    showDataFile = filePath;
                    mainHandler.obtainMessage(ECG_SHOW_DATA).sendToTarget();
                    //根据保存的心电文件生成图片
                    createPic(filePath, name);
                } else {
                    showDataFile = "";
                    mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                    activity.toast(getString(R.string.save_record_fail));
                }

            } catch (IOException e) {
                e.printStackTrace();
                mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                activity.toast(getString(R.string.save_record_fail));
            }
            // The buffer is released whatever the outcome, so a later recording never writes old
            // packets.
            demoData = null;
        }
        /**
         * 标准计时
         *
         * @param second 录制计时
         */

        @Override
        public void recordTime(int second) {
            Log.v("recordTime", "second=" + second);
            // The elapsed second goes in arg1; arg2 is an unused -1.
            mainHandler.obtainMessage(ECG_COUNTER, second, -1).sendToTarget();
        }

        /**
         * 统计结果
         *
         * @param id
         * @param avghr         平均心率
         * @param heartrate 心率区间大小
         * @param rramount RR区间大小
         * @param RRState       整体节律状态
         */
        @Override
        public void recordStatistics(String id, int avghr, int[] heartrate,
                                     int[] rramount, int RRState) {
            LogUtil.e(TAG, "recordStatistics");
            // Only a non-null id yields data. addEcgInfo later reads mMap, so its upload depends
            // on this branch having run for the recording.
            if (null != id) {
                reviewFileBundle = new Bundle();
                reviewFileBundle.putString("ECG_FILE", showDataFile);
                reviewFileBundle.putString("DEVICE_SN", deviceSN);
                reviewFileBundle.putInt("AVG_HR", avghr);
                reviewFileBundle.putInt("RHYTHM_TYPE", RRState);
                reviewFileBundle.putIntArray("HR_PERCENT", heartrate);
                reviewFileBundle.putIntArray("RHYTHM_PERCENT", rramount);
                LogUtil.e(TAG, heartrate.length + ":" + rramount.length);
                mMap.put("AVG_HR", new int[]{avghr});
                mMap.put("RHYTHM_TYPE", new int[]{RRState});
                mMap.put("HR_PERCENT", heartrate);
                mMap.put("RHYTHM_PERCENT", rramount);
                // A second ECG_SHOW_DATA after the one recordEnd posts; each one clears the
                // readouts and calls showReview again.
                mainHandler.obtainMessage(ECG_SHOW_DATA).sendToTarget();
            } else {
                activity.toast(getString(R.string.data_err));
            }
        }

        /**
         * 实时心率
         *
         * @param heart 心率
         */
        @Override
        public void heartRate(int heart) {
            mainHandler.obtainMessage(ECG_HEART, heart, -1).sendToTarget();
            // Live heart rates go out over EventBus only while a recording is running; the readout
            // itself is updated either way.
            if (isStartRecord) {
                MessageEvent messageEvent = new MessageEvent();
                messageEvent.isCount = false;
                messageEvent.heartRate = heart;
                EventBus.getDefault().post(messageEvent);
            }
        }

        /**
         * 实时心电
         *
         * @param wave 心电数据包
         */
        @Override
        public void ecg(int[] wave) {
            countEcg++;
            // Packets that arrive outside a recording, or after the buffer failed to be created,
            // are counted but not stored.
            if (demoData != null) {
                demoData.addPackage(wave);
            }
        }

        /**
         * 实时RR
         *
         * @param value RR
         */
        @Override
        public void RR(int value) {
            mainHandler.obtainMessage(ECG_RR, value, -1).sendToTarget();

        }

        /**
         * 记录失败
         *
         * @param errcode 记录错误码
         */
        @Override
        public void startFailed(CollectErr errcode) {
            LogUtil.e(TAG, "startFailed");
            if (null != mWaitDialog) {
                if (mWaitDialog.isShowing()) {
                    mWaitDialog.dismiss();
                }
            }
            // The SDK error code is turned into a message by ZhErr2EnErr before it is shown.
            activity.toast(getString(R.string.start_record_fail) + "：" + ZhErr2EnErr.internationaInfo(errcode.getCode()));

        }

        /**
         * 电池电量回调
         *
         * @param battery 电量
         */
        @Override
        public void battery(int battery) {
            mainHandler.obtainMessage(ECG_BATTERY, battery, -1).sendToTarget();
        }

        /**
         * 设备加速度值回调。
         */
        @Override
        public void addAccelerate(short x, short y, short z) {
            // The three axes travel as one formatted string, for example "x:12 y:-3 z:980", in
            // msg.obj.
            mainHandler.obtainMessage(ECG_ACC, "x:" + x + " y:" + y + " z:" + z).sendToTarget();
        }

        /**
         * 设备加速度模值。
         */
        @Override
        public void addAccelerateVector(float vector) {

        }

        /**
         * 设备肢体导联脱落回调
         */
        @Override
        public void leadOff(boolean off) {
            // The flag travels boxed in msg.obj; LEAD_LOST unboxes it.
            mainHandler.obtainMessage(CollectFragment.LEAD_LOST, off).sendToTarget();
        }
    };
    /**
     * Path of the .png drawn by createPic; enterDetail passes it on, and it stays "" if drawing
     * failed.
     */
    private String mImgPath = "";

    /**
     * 根据测量数据生成图片
     *
     * @param filePath
     */
    private void createPic(final String filePath, final long fileName) {
        // Reading back and drawing run off the main thread; results reach the UI only through
        // mainHandler and the network callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String imgDirPath = MyApplication.getRootDir();
                    FileInputStream ecgFile = new FileInputStream(filePath);
                    // The file just written is read back, so the picture shows exactly what was
                    // saved and uses the sample rate stored in it.
                    EcgDataSource ecgDataSource = EcgFile.read(ecgFile);
                    int[] wave = ecgDataSource.getInterceptEcgData(0);
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    EcgPicHelper ecgPicHelper = new EcgPicHelper(150);
                    ecgPicHelper.ecgSampleHz = ecgDataSource.getSample();
                    Bitmap resultBitMap = ecgPicHelper.drawEcgBitmap(wave);
                    final String imgName = imgDirPath + "/" + fileName + ".png";
                    mImgPath = imgName;
                    ecgPicHelper.saveBitmapWithPng(imgName, resultBitMap);
                    // The inspection is marked finished only after both files exist on disk.
                    complete(new File(filePath), new File(imgName));
                } catch (Exception e) {
                    // Any failure while reading, drawing or saving takes down the uploading
                    // dialog, and the chain stops here.
                    mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                    e.printStackTrace();
                }


            }
        }).start();
    }

    private void showSelectDialog(final File ecgFile, final File picFile) {
        new com.adorkable.iosdialog.AlertDialog(getContext()).init()
                .setTitle(getString(R.string.tips))
                .setMsg(getString(R.string.retryCollectData))
                .setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //确定
                            }
                        }
                )
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //取消
                    }
                }).show();

    }

    private void upOriginFile(final File ecgFile, final File picFile) {
        // The device link is closed before the upload. Because recordEnd has already set
        // mIsPositiveClose, a disconnect reported here doesn't start a device search or finish the
        // activity.
        disconnect();
        List<File> files = new ArrayList<>();
        files.add(ecgFile);
        files.add(picFile);

        // Both files go in one multipart request under the "files" field, the .ecg file first and
        // the .png second, with the stored access token as the Authorization header.
        PostRequest<String> postRequest = OkGo.<String>post("https://api.vendor.example/health-facade-file/file/company/uploadFiles")//
                .headers("Authorization", SPUtil.getInstance(getContext()).getAccessToken())//
                .addFileParams("files", files)//
                .converter(new StringConvert());

        // The upload task is keyed by the .ecg file's absolute path and saved; it is removed again
        // on error and on finish.
        final UploadTask<String> task = OkUpload.request(ecgFile.getAbsolutePath(), postRequest)//
                .save();
        task.register(new UploadListener<String>(ecgFile.getAbsolutePath()) {

            @Override
            public void onProgress(Progress progress) {
                LogUtil.e(TAG, progress.currentSize + ":" + progress.totalSize);
            }

            @Override
            public void onError(Progress progress) {
                LogUtil.e(TAG, "onError");
                mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                task.remove();
            }

            @Override
            public void onFinish(String t, Progress progress) {
                LogUtil.e(TAG, "onFinish=" + t);
                task.remove();
                // Only a non-empty URL list moves on to addEcgInfo; an empty or unparsable answer
                // just ends the progress dialog.
                List<UploadFileBean.DataBean.FileUrlsBean> fileUrls = UploadFileBean.fileUrls(t);
                if (fileUrls != null && fileUrls.size() > 0) {
                    addEcgInfo(fileUrls);
                } else {
                    mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                }
            }

            @Override
            public void onRemove(Progress progress) {

            }

            @Override
            public void onStart(Progress progress) {

            }
        });
        task.start();

    }

    private void addEcgInfo(final List<UploadFileBean.DataBean.FileUrlsBean> fileUrls) {
        EcgInfo ecgInfo = new EcgInfo();
        // Needs mMap to hold all four entries from recordStatistics, and both percent arrays need
        // at least three elements, read in the order normal, little, undue and normal, arrhythmia,
        // fibrillation.
        ecgInfo.setAverageHeartRate(mMap.get("AVG_HR")[0]);
        ecgInfo.setRhythmType(mMap.get("RHYTHM_TYPE")[0]);
        int[] heartRect = mMap.get("HR_PERCENT");
        ecgInfo.setHeartRectNormal(heartRect[0]);
        ecgInfo.setHeartRectLittle(heartRect[1]);
        ecgInfo.setHeartRectUndue(heartRect[2]);
        int[] rhythmRect = mMap.get("RHYTHM_PERCENT");
        ecgInfo.setRhythmRectNormal(rhythmRect[0]);
        ecgInfo.setRhythmRectArrhythmia(rhythmRect[1]);
        ecgInfo.setRhythmRectFibrillation(rhythmRect[2]);
        ecgInfo.setType(1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The detection time is set when this request is built, not when recording ended, and
        // enterDetail sends the same value to the detail screen.
        mDetectTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        ecgInfo.setCreateTime(mDetectTime);
        ecgInfo.setPatientCaseInspectHistoryId(mCaseInspectHistoryId);
        List<EcgFileBean> ecgFile = new ArrayList<>();
        for (int i = 0; i < fileUrls.size(); i++) {
            EcgFileBean ecgFileBean = new EcgFileBean();
            // The first returned URL is tagged type 1 and each later one type 3; the upload sent
            // the .ecg before the .png.
            ecgFileBean.setFileType(i == 0 ? 1 : 3);
            ecgFileBean.setFileName(fileUrls.get(i).getName());
            ecgFileBean.setFilePath(fileUrls.get(i).getUrl());
            ecgFileBean.setInspectDeviceCode(mInspectDeviceCode);
            ecgFileBean.setInspectItemCode(mInspectItemCode);
            ecgFileBean.setPatientCaseInspectHistoryId(mCaseInspectHistoryId);
            ecgFile.add(ecgFileBean);
        }
        Gson gson = new Gson();
        // Gson serializes the wrapper as an object with "ecgInfo" and "ecgFile" fields, which
        // becomes the JSON request body.
        Test test = new Test();
        test.setEcgInfo(ecgInfo);
        test.setEcgFile(ecgFile);
        LogUtil.e(TAG, gson.toJson(test));
        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(test));
        PostRequest<String> post = OkGo.<String>post("https://api.vendor.example/health-facade-app/app/patient/inspect/addEcg")//
                .upRequestBody(requestBody)
                .headers("Authorization", SPUtil.getInstance(getContext()).getAccessToken());
        // A retry sends the whole request again with the same file URLs and builds a new detection
        // time.
        post.execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                addEcgInfo(fileUrls);
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String body = response.body();
                LogUtil.e(TAG, body + response.code() + ":" + response.message());
                if (response.code() == 200) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(body);
                        int code = jsonObject.optInt("code");
                        // Only HTTP 200 with a body code of 2000 opens the detail screen; any
                        // other answer leaves the user on this screen once onFinish closes the
                        // dialog.
                        if (code == 2000) {
                            enterDetail();
                        } else {
                            mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                LogUtil.e(TAG, response.message() + ":" + response.code() + ":" + response.body());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success and error alike, so the uploading dialog comes down however
                // the request ends.
                mainHandler.sendEmptyMessage(DISMISS_DIALOG);
            }

        });
    }

    /**
     * Holder that gives the addEcg request body its shape: the statistics object plus the list of
     * uploaded file records.
     */
    class Test {
        private EcgInfo ecgInfo;
        private List<EcgFileBean> ecgFile;

        public EcgInfo getEcgInfo() {
            return ecgInfo;
        }

        public void setEcgInfo(EcgInfo ecgInfo) {
            this.ecgInfo = ecgInfo;
        }

        public List<EcgFileBean> getEcgFile() {
            return ecgFile;
        }

        public void setEcgFile(List<EcgFileBean> ecgFile) {
            this.ecgFile = ecgFile;
        }
    }

    /**
     * First network step after the picture is saved: it marks inspection mCaseInspectHistoryId as
     * finished, and only a body code of 2000 goes on to upload the files.
     */
    private void complete(final File ecgFile, final File picFile) {
        LogUtil.e(TAG, mCaseInspectHistoryId + "-----");
        PostRequest<String> post = OkGo.<String>post("https://api.vendor.example/health-facade-app/app/inspect/inspectFinish")//
                .params("inspectHistoryId", mCaseInspectHistoryId);
        post.execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                complete(ecgFile, picFile);
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String body = response.body();
                LogUtil.e(TAG, body);
                if (response.code() == 200) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(body);
                        int code = jsonObject.optInt("code");
                        if (code == 2000) {
                            upOriginFile(ecgFile, picFile);
                        } else {
                            mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                    }
                } else {
                    // Any other HTTP code ends the chain and takes down the progress dialog.
                    mainHandler.sendEmptyMessage(DISMISS_DIALOG);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                mainHandler.sendEmptyMessage(DISMISS_DIALOG);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    private String mDetectTime;
    /**
     * Inspection id from the launch arguments; complete sends it as inspectHistoryId, and
     * addEcgInfo puts it on the record and on every file entry.
     */
    private int mCaseInspectHistoryId;
    private String mInspectDeviceCode;
    private String mInspectItemCode;
    private int mPatientId;
    private String mWeight;
    private String mHeight;
    private int mPosition;
    private int mMedicalId;

    /**
     * 进入详情
     */
    private void enterDetail() {
        // The detail screen gets the image path, the detection time set in addEcgInfo and the
        // patient fields from the launch arguments.
        Intent intent = new Intent(activity, SingleDetailActivity.class);
        intent.putExtra("img_path", mImgPath);
        intent.putExtra("patient_info", mPatientId);
        intent.putExtra("detect_time", mDetectTime);
        intent.putExtra("weight", mWeight);
        intent.putExtra("height", mHeight);
        intent.putExtra("medical_id", mMedicalId);
        intent.putExtra("ready_detect_position", mPosition);
        startActivity(intent);
        // RESULT_OK tells the activity that started this screen that a recording was completed and
        // reported.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();

    }

    /**
     * Bound to the main looper, so every message handled here runs on the UI thread, whatever
     * thread sent it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS_DIALOG:
                    // Null-checked because onDestroy drops the dialog once a device has been
                    // connected; after that, both dialog messages skip it.
                    if (mUploadingDialog != null && mUploadingDialog.isShowing()) {
                        mUploadingDialog.dismiss();
                    }
                    break;
                //记录计时
                case ECG_COUNTER:
                    mCounterTV.setText(msg.arg1 + "");
                    break;
                //心电数据
                case ECG_SHOW_DATA:
                    // The readouts and waveform are wiped before the result review.
                    clearValue();
                    showReview();
                    break;

                //走纸速度
                case ECG_GAIN_SPEED:
                    // Values arrive in tenths: arg1 = 100 shows "10.0 mm/mV", and arg2 = 250 shows
                    // "25.0 mm/s".
                    final float gain1 = msg.arg1 / 10f;
                    final float speed1 = msg.arg2 / 10f;
                    mSpeedTV.setText(getString(R.string.speed) + speed1 + " mm/s");
                    mGainTV.setText(getString(R.string.gain) + gain1 + " mm/mV");
                    break;
                case ECG_HEART:
                    int heartNum = msg.arg1;
                    // Only 1 to 355 count as a heart rate: 72 shows "72", while 0 or 356 shows
                    // "---".
                    if (heartNum < 1 || heartNum > 355) {
                        mHRTV.setText("---");
                    } else {
                        mHRTV.setText(heartNum + "");
                    }
                    break;
                case ECG_RR:
                    // 10000 or more shows "---" for both the RR interval and the rhythm figure;
                    // 800 shows "800" and the rrIndicator(800) value with a percent sign.
                    if (msg.arg1 >= 10000) {
                        mRRTV.setText("---");
                        mRhythmPercentTV.setText("---");
                    } else {
                        mRRTV.setText(msg.arg1 + "");
                        mRhythmPercentTV.setText(mOsdkHelper.rrIndicator(msg.arg1) + "%");
                    }
                    break;
                case ECG_BATTERY:
                    // The level is shown out of 3, so 2 shows "2/3". At 0 the not-enough-power
                    // text is put in front of "0/3".
                    mBatteryTV.setText(msg.arg1 + "/3");
                    if (msg.arg1 == 0) {
                        mBatteryTV.setText(getString(R.string.not_enough_power) + mBatteryTV.getText());
                    }
                    break;
                case ECG_ACC:
                    String acc = (String) msg.obj;
                    if (acc != null) {
                        mAccTV.setText(acc);
                    }
                    break;
                case LEAD_LOST:
                    // Lead-off messages are ignored unless a recording is running, so no warning
                    // appears between recordings and leadLostTime isn't updated then.
                    if (!mOsdkHelper.isRunningRecord()) {
                        return;
                    }
                    boolean off = (Boolean) msg.obj;
                    if (off) {
                        // The warning waits 5000 ms after the lead was last back on. If the lead
                        // is back at time t, an off message at t + 3000 opens nothing, and one at
                        // t + 6000 opens the dialog. Since leadLostTime starts at 0, the first
                        // warning always passes this check.
                        if (!mLeadLostDialog.isShowing() && !isShowWarn && (System.currentTimeMillis() - leadLostTime) > 5000) {
                            isShowWarn = true;
                            mLeadLostDialog.show();
                        }
                    } else {
                        // The time the lead came back on starts the 5 s quiet period checked
                        // above.
                        mLeadLostDialog.dismiss();
                        isShowWarn = false;
                        leadLostTime = System.currentTimeMillis();
                    }
                    break;
                case SHOW_DIALOG:
                    // A lead-off warning is closed so it doesn't sit over the upload progress
                    // after recording has stopped.
                    if (mLeadLostDialog.isShowing()) {
                        mLeadLostDialog.dismiss();
                    }
                    if (mUploadingDialog != null) {
                        mUploadingDialog.show();
                    }
                    break;

                case COUNT_DOWN:
                    // The timer thread has already lowered the count and passes the new value in
                    // arg1.
                    mWaitDialog.setMessage(msg.arg1 + activity.getString(R.string.afterSecondStartDetect));
                    break;
                case PLAY_VIDEO:
                    // Full volume on both channels, priority 1, no loop and normal playback rate.
                    sndPool.play(soundPoolId, 1.0f, 1.0f, 1, 0, 1.0f);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Static, so the lead-off quiet period is shared by every instance of this fragment.
     */
    public static long leadLostTime = 0;

    /**
     * 设置屏幕参数
     */
    public void setScreenSize() {
        // Does nothing when the layout has no waveform view.
        if (mEcgBrowser != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mEcgBrowser.setScreenDPI(CommUtil.getScreenSizeOfDevice(), metrics.widthPixels, metrics.heightPixels);
        }
    }

    /**
     *----------------------------按键控制------------------------------------------
     */
    public static final int REQUEST_CODE = 1000;

    /**
     * Called when a result is shown and when the link drops; it blanks every live readout and the
     * waveform.
     */
    public void clearValue() {
        mHRTV.setText("");
        mRRTV.setText("");
        mAccTV.setText("");
        mBatteryTV.setText("");
        mRhythmPercentTV.setText("");
        mCounterTV.setText("");
        mEcgBrowser.clearEcg();
    }

    /**
     * 显示检查结果
     */
    public void showReview() {
        // isSaveFileOk comes from recordEnd and reviewFileBundle from recordStatistics, so both
        // callbacks must have succeeded for the same recording; the activity must also not be
        // finishing and the fragment must still be attached.
        if (isSaveFileOk && reviewFileBundle != null) {
            if (!activity.isFinishing() && !isDetached()) {
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_connect://连接
                // A new device can be picked only while none is connected and nothing is
                // recording.
                if (mOsdkHelper.isDeviceConnected()) {
                    activity.toast(getString(R.string.device_connectioned));
                    return;
                } else if (mOsdkHelper.isRunningRecord()) {
                    activity.toast(getString(R.string.recording));
                    return;
                }
                // The list screen's result is handled in onActivityResult under REQUEST_CODE.
                Intent intent = new Intent(activity, BluetoothDeviceListActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.tv_disconnect://断开
                disconnect();
                break;
            case R.id.tv_start_record://开始

                if (!mOsdkHelper.isDeviceConnected()) {
                    activity.toast(getString(R.string.connect_device_first));
                    return;
                } else if (mOsdkHelper.isRunningRecord()) {
                    activity.toast(getString(R.string.recording));
                    return;
                } else {

                    // Unlike the countdown after a connect, this path waits a fixed 3000 ms and
                    // doesn't count down; recordStart or startFailed closes the dialog.
                    mWaitDialog.show();
                    //延迟3s开始检测
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startRecord(getRecordMode());
                        }
                    }, 3000);
                }
                break;
            case R.id.tv_stop_record://结束
                if (!mOsdkHelper.isRunningRecord()) {
                    activity.toast(getString(R.string.start_recording));
                    return;
                }

                // A false result from stopRecord shows a file error. On success, the results
                // arrive later through recordEnd and recordStatistics.
                if (!mOsdkHelper.stopRecord()) {
                    activity.toast(getString(R.string.file_err));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        // With no link there is nothing to close, so the user only gets a toast.
        if (!mOsdkHelper.isDeviceConnected()) {
            activity.toast(getString(R.string.device_unconnection));
            return;
        }
        mOsdkHelper.close();
    }

    private boolean isStartRecord;

    /**
     * Connection events arrive through MyApplication, which initSdk points at this callback.
     */
    EcgOpenApiCallback.ConnectCallback connectCallback = new EcgOpenApiCallback.ConnectCallback() {
        /**
         * @param sampleRate 采样率
         */
        @Override
        public void deviceSocketConnect(int sampleRate) {
            mConnectDialog.dismiss();
            ecgSample = sampleRate;
            updateUi(true);
            // Every successful connect, including one already made by the device list screen,
            // starts the five-second countdown into a recording.
            startRecord();
        }

        @Override
        public void deviceSocketDisconnect(ConnectErr errorCode) {
            // A countdown in progress is stopped first, so a dropped link can't start a recording
            // on the timer's last tick.
            stopCountdown();
            mConnectDialog.dismiss();
            updateUi(false);
            // A drop after a finished recording or a posted quit ends here, without a search or a
            // finish.
            if (mIsPositiveClose || mIsPositiveQuit) {
                return;
            }
            // Without a launch device the user is sent to search for one; with one, the screen
            // closes.
            if (mDevice == null) {
                startActivityForResult(new Intent(getContext(), SearchBluetoothActivity.class), SEARCH_ADDRESS);
            } else {
                activity.finish();
            }
        }
    };

    /**
     * With true, the device's serial and sample rate are loaded and the layout is set for its link
     * type; with false, any running recording is stopped and the readouts are cleared.
     */
    private void updateUi(boolean isConnect) {
        if (isConnect) {
            mDeviceStatusTV.setText(getString(R.string.device_no) + mOsdkHelper.getDeviceSN());
            deviceSN = mOsdkHelper.getDeviceSN();
            ecgSample = mOsdkHelper.getEcgSample();
            mEcgBrowser.setSample(ecgSample);
            //根据设备类型配置界面
            if (mOsdkHelper.getDeviceType() == EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB) {
                mBatteryView.setVisibility(View.GONE);
                mAccView.setVisibility(View.GONE);
                mConnectTV.setVisibility(View.GONE);
                mDisconnectTV.setVisibility(View.GONE);
            } else if (mOsdkHelper.getDeviceType() == EcgOpenApiHelper.DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL) {
                //显示电池和加速度
                mBatteryView.setVisibility(View.VISIBLE);
                mAccView.setVisibility(View.VISIBLE);
                mConnectTV.setVisibility(View.VISIBLE);
                mDisconnectTV.setVisibility(View.VISIBLE);
            }
        } else {
            LogUtil.e(TAG, "-----------------" + mOsdkHelper.isRunningRecord());
            // A recording still running when the link is reported down is stopped through the SDK
            // before the UI resets.
            if (mOsdkHelper.isRunningRecord()) {
                mOsdkHelper.stopRecord();
            }
            mDeviceStatusTV.setText(R.string.disconnected);
            mBatteryView.setVisibility(View.VISIBLE);
            mAccView.setVisibility(View.VISIBLE);
            mConnectTV.setVisibility(View.VISIBLE);
            mDisconnectTV.setVisibility(View.VISIBLE);
            clearValue();
        }
    }

    /**
     * Shows the wait dialog with the count, plays the start sound through PLAY_VIDEO and starts a
     * one-second timer whose first tick comes after 1000 ms.
     */
    private void startRecord() {
        mWaitDialog.setMessage(COUNTDOWN + activity.getString(R.string.afterSecondStartDetect));
        mWaitDialog.show();

        mainHandler.sendEmptyMessage(PLAY_VIDEO);
        mTimer = new Timer();
        //每秒倒数一次，倒数结束后开始记录
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // COUNTDOWN starts at 5. The ticks at 1, 2, 3 and 4 seconds lower it to 4, 3, 2
                // and 1 and post COUNT_DOWN with the new value. The tick at about 5 s sees 1,
                // cancels the timer, resets the count to 5 and starts recording on the main
                // thread.
                synchronized (CollectFragment.this) {
                    if (COUNTDOWN > 1) {
                        mainHandler.obtainMessage(COUNT_DOWN, --COUNTDOWN, 0).sendToTarget();
                    } else {
                        mTimer.cancel();
                        COUNTDOWN = 5;
                        mainHandler.post(() -> startRecord(getRecordMode()));
                    }
                }
            }
        }, 1000, 1000);
    }


    /**
     * Stops a countdown that is running: the link has dropped or the screen is going.
     */
    private void stopCountdown() {
        // Cancels the timer, drops COUNT_DOWN messages already queued so that an old count can't
        // overwrite the dialog, resets the count under the same lock the timer task uses and
        // closes the wait dialog.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mainHandler.removeMessages(COUNT_DOWN);
        synchronized (this) {
            COUNTDOWN = 5;
        }
        mWaitDialog.dismiss();
    }

    public RealTimeEcgBrowser getEcgBrowser() {
        return mEcgBrowser;
    }

    public EcgOpenApiHelper getOsdkHelper() {
        return mOsdkHelper;
    }

    /**
     * Every start, from the button or from the countdown, records in RECORD_MODE_60.
     */
    public EcgOpenApiHelper.RECORD_MODE getRecordMode() {
        EcgOpenApiHelper.RECORD_MODE recordMode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;
        return EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_60;
    }

    /**
     * 隐藏时隐藏波形控件，显示时恢复
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding is posted to the handler, while showing happens at once.
        if (hidden) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEcgBrowser.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            mEcgBrowser.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the waveform view from the SDK when the view is torn down, so the helper keeps
        // no reference to it.
        mOsdkHelper.setEcgBrowser(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is stopped first, so no tick can start recording on a destroyed fragment.
        stopCountdown();
        sndPool.release();
        if (mOsdkHelper.isDeviceConnected()) {
            // Dropping the dialog makes later SHOW_DIALOG and DISMISS_DIALOG messages skip it,
            // since both check for null; then the recording is stopped and the link closed.
            mUploadingDialog = null;
            mOsdkHelper.stopRecord();
            mOsdkHelper.close();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Callbacks are set again for any result from the device list, even a cancelled one.
        if (requestCode == REQUEST_CODE) {
            // The device list set its own callbacks; this screen's are set again.
            initSdk();
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                device = data.getParcelableExtra("BluetoothDeviceObject");
                // A device the list screen already connected goes through the same connect path as
                // any other, which includes the countdown into a recording.
                if (device != null && mOsdkHelper.isDeviceConnected()) {
                    // The list has connected it already: on as after any connect.
                    connectCallback.deviceSocketConnect(mOsdkHelper.getEcgSample());
                } else if (device != null) {
                   connectBluetooth(device.getAddress(), device.getType());
                } else {
                    activity.toast(getString(R.string.no_bluetooth_mac));
                }
            } else if (requestCode == SEARCH_ADDRESS) {
                // SearchBluetoothActivity returns the chosen device under "bluetooth_device", the
                // same key the launch arguments use.
                BluetoothDevice bluetoothDevice = data.getParcelableExtra("bluetooth_device");
                connectBluetooth(bluetoothDevice.getAddress(), bluetoothDevice.getType());
            }
        } else {
            // Leaving the search screen without a device closes this screen too, since it has no
            // link to record from.
            if (requestCode == SEARCH_ADDRESS) {
                getActivity().finish();
            }
        }
    }
}
