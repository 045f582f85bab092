/*
 * Runs a 12-lead ECG test screen. It finds or reconnects a Bluetooth recorder, then starts
 * BTConnectStreamThread with the device, messageHandler and this activity. Each sample frame
 * arrives in GetEcgData, which tracks electrode contact, filters the frame, detects heart rate and
 * baseline stability, records 5000 frames in the automatic mode and queues frames in
 * ecgDataBuffer. MyTimeTask drains that queue on a Timer thread and draws decimated traces onto a
 * SurfaceView through two bitmaps, while UI changes from every thread are funnelled through
 * messageHandler's codes. When the save task reports SAVE_PDFXML_FILE, complete, uploadFile,
 * addEcgInfo and enterDetail post the result and open SingleDetailActivity.
 */
package com.quavavo.health.twelve;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.adorkable.iosdialog.BottomSheetDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.activity.SingleDetailActivity;
import com.quavavo.health.bean.EcgFileBean;
import com.quavavo.health.bean.MyDevice;
import com.quavavo.health.bean.TwelveEcgInfo;
import com.quavavo.health.bean.UploadFileBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okserver.OkUpload;
import com.lzy.okserver.upload.UploadListener;
import com.lzy.okserver.upload.UploadTask;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.selbetor.ecg.EcgDataParser;
import com.selbetor.ecg.jni.analyse.EcgAnalyse;
import com.selbetor.ecg.jni.filter.EcgFilter;
import com.selbetor.ecg.jni.heartrate.EcgHRDetect;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.functions.Consumer;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three interfaces route popup button taps to onClick, taps in the RecyclerView device list to
 * onItemClick, and parsed device frames to GetEcgData; getDeviceSerialNo belongs to that listener
 * too but does nothing here.
 */
public class ECGTestActivity extends AppCompatActivity implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener, EcgDataParser.EcgDataGetListener {

    public static final String TAG = "ECGTestActivity";
    /**
     * Handler codes that show or hide mUploadingDialog. DISMISS_DIALOG also hides progressDialog,
     * so it closes the connecting dialog when a device is found and ends the upload chain after
     * every failed or finished step.
     */
    public static final int SHOW_DIALOG = 10011;
    public static final int DISMISS_DIALOG = 10012;

    /**
     * Hand-off queue between GetEcgData, which appends batches of frames, and MyTimeTask on the
     * Timer thread, which empties it. The append, the drain and clearCache each lock
     * ecgDataBuffer. Each element is one int[] frame as delivered to GetEcgData.
     */
    public LinkedList<int[]> ecgDataBuffer = new LinkedList<int[]>();
    /**
     * Timer-thread working list: MyTimeTask moves every queued frame here, SimpleDraw draws them
     * and the list is cleared; while drawing is paused it is cleared without drawing.
     */
    private List<int[]> mdlists = new ArrayList<>();
    private LinearLayout popLyt;
    private View view;
    private PopupWindow pop;
    private TextView addPopTV, testyleTV, timeStarTV, speedTV, gainTV, filter1TV, filter2TV, filter3TV, filter4TV, hrTV;
    private TextView speedPopTV, gainPopTV, filterPopTV, showPopTV, openTV, starTV;
    private EcgHRDetect hrDetect;
    /**
     * Length of the automatic recording in seconds; SAVE_PDFXML_TIMECOUNT shows TOTAL_DETECT_TIME
     * minus the elapsed seconds, e.g. 10 - 3 = 7 after 1500 saved frames.
     */
    public static final int TOTAL_DETECT_TIME = 10;
    /**
     * Number of frames that ends a recording: initSaveData sets 5000 in mode 0, which is ten
     * seconds at the 500 frames per second used by the time display, and 30000 in other modes.
     */
    private int saveFileTotalCount;
    SurfaceView surfaceView;
    private Bitmap backMap, waveMap;
    private Canvas waveCanvas, canvas;
    private Paint greenPaint, redPaint, greyPaint, pacePaint, topGridPaint, subGridPaint = null;
    SurfaceHolder surfaceHolder;
    public int screenWidth, screenHeight;
    private MyTimeTask mTimerTask;
    /**
     * Per-lead y of the zero line and x offset of the lead's column. DrawBackBmp fills both for
     * the current layout, and DrawLeadWave, DrawWaveTag and the erase step of DrawEcgWave read
     * them.
     */
    private int[] baseY, baseX;
    /**
     * Surface x where the next batch is drawn. Every reset puts it back to 30, the left start;
     * SimpleDraw advances it by stepCount and wraps it back to 30.
     */
    public int currentX;
    private ExecutorThreadUtils eThreadUtils;
    private EcgFilter ecgFilter;
    /**
     * Filter setting codes read from preferences: base 1–4, MC 11–14, AC 21–23, LP 31–36.
     * initFilterTV turns them into labels and ecgFilter.initFilter receives them.
     */
    private short FilterBase;
    private short FilterMC;
    private short FilterAC;
    private short FilterLP;
    private EcgAnalyse ecgAnalyse;
    private Timer mTimer;
    private RadioGroup hp_group, mc_group, ac_group, lp_group;
    /**
     * Thirteen decimators: entries 0–11 serve the twelve leads and entry 12 the single-lead
     * layout; initDeSampleDot gives all of them the same target.
     */
    private SampleDotIntNew[] sampleDot;
    /**
     * Amplitude divisor that waveGainChange cycles 2 → 4 → 1; the label shows 10, 5 or 20, and
     * DrawLeadWave divides samples by 105 * waveGain.
     */
    private int waveGain = 2;
    /**
     * Layout code: 0 puts leads in two columns of six, 1 in one column of twelve. onClick toggles
     * only between these, while the drawing code also has a branch for 2 that draws the lead
     * chosen by waveSingleDisplay_Switch.
     */
    private int waveDisplayType = 0;
    private int waveSingleDisplay_Switch = 1;
    /**
     * Speed step 0, 1 or 2, labelled 25, 12.5 and 50; waveSpeedChange turns it into a decimation
     * target.
     */
    private int waveSpeed = 0;
    /**
     * Number of decimated points drawn in the last batch, and so the pixels the cursor advances; 0
     * when the decimator returned nothing.
     */
    private int stepCount = 0;
    private SoundPool sndPool = null;
    /**
     * Sound ids in the order initData loads them: 0 heart beat, 1 lead off, 2 start, 3 click.
     */
    private int[] soundPoolId = new int[4];
    private boolean soundOpen = true;
    /**
     * Sample value that DrawLeadWave treats as a pace mark: it draws a 30-pixel vertical red line
     * at the previous y instead of a trace segment.
     */
    private int paceMaker = Integer.MAX_VALUE;
    /**
     * Last drawn y of each lead, which is the starting point of its next segment.
     */
    private int[] oldY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One 0/1 pace flag per recorded frame, indexed by saveCount. initSaveData sizes it 5000 in
     * mode 0 and 30000 in mode 1.
     */
    private int[] paceRecBuffer;
    private String[] leadName = new String[]{"I", "II", "III", "avR", "avL", "avF",
            "V1", "V2", "V3", "V4", "V5", "V6"};
    /**
     * Ten electrode positions in body-image coordinates; bodyImgW and bodyImgH treat the image as
     * 290 by 264. initCanvas rescales them once to surface pixels, and drawBodyLeadSpot colours
     * entry 9 green always and the others from bodyLeaData.
     */
    private float leadX[] = new float[]{319.0f, 339.0f, 346.0f, 353.0f, 235.0f, 323.0f, 310.0f, 251.0f, 306.0f, 251.0f};
    private float leadY[] = new float[]{138.0f, 157.0f, 157.0f, 157.0f, 158.0f, 158.0f, 193.0f, 120.0f, 120.0f, 193.0f};
    /**
     * Scale factor set in initView: 1 when the display height is at most 800 pixels, otherwise 2.
     * It multiplies grid spacing, trace amplitude, calibration height and dot radius, and picks
     * the decimation base 125 or 248.
     */
    private int fenbianlv = 1;
    /**
     * Frames GetEcgData has collected since the last hand-off; they move into ecgDataBuffer in
     * batches of 16, so the lock is taken once per batch.
     */
    private List<int[]> bufferList = new ArrayList<int[]>();
    /**
     * Frames of the current ten-second recording, passed by reference in the map given to
     * ExecutorThreadUtils.
     */
    private List<int[]> bufferAuto = new ArrayList<>();
    /**
     * buf0–buf11 are only cleared in this class. dot0–dot11 hold the decimated points of the
     * current batch per lead, and dot13 holds them for the single-lead layout.
     */
    private List<Integer> buf0, buf1, buf2, buf3, buf4, buf5, buf6, buf7, buf8,
            buf9, buf10, buf11, dot0, dot1, dot2, dot3, dot4, dot5, dot6, dot7,
            dot8, dot9, dot10, dot11, dot13;
    private int paceVisible = 0;
    /**
     * Set once initData has run; after that, onPause and onResume pause and resume drawing.
     */
    private boolean MyService_RunFlag = false;
    private long ecg2Device_time = -1;
    /**
     * Recording mode from preferences. 0 is the ten-second automatic test that leads to upload; 4
     * shows hours, minutes and seconds and blocks the filter and layout buttons; any other value
     * shows minutes and seconds.
     */
    private int ECGTEST_STYLE = 0;
    private BTConnectStreamThread btConnecThread;

    private boolean isUnRegisterBR = false;
    /**
     * True while the latest frame has at least one electrode off; MyTimeTask then draws the body
     * picture instead of traces.
     */
    private boolean bodyLeadState = false;
    /**
     * True from the first all-good frame until DRAW_BODY_LEAD_STATE is handled about two seconds
     * later, so the electrode picture stays up while contact settles.
     */
    private boolean bodyLeadState_GREEN = false;
    /**
     * Running count of good lead flags since the last off flag. GetEcgData adds one per good flag
     * and resets it to 0 on any off flag; equality with 9 marks the reattachment moment.
     */
    private int bodyLeadState_GREEN_First = 0;
    private boolean isRestartDraw = false;
    /**
     * Pause switch for the display. While true, MyTimeTask discards frames and GetEcgData stops
     * queueing them; recording and heart-rate detection go on.
     */
    private boolean isDrawECGWave = false;
    /**
     * Per-lead flag cleared on a layout reset; the first point after a reset only sets oldY, so no
     * segment is drawn from a stale y.
     */
    private boolean[] isFirstDrawWave = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Guards the lead-off message so the looping sound starts once per episode; reattachment
     * clears it.
     */
    private boolean bodyLeadStateOff = false;
    /**
     * Recording switch: GetEcgData stores frames only while this is true and baseLineState is 0.
     */
    private boolean isFileSave = false;
    /**
     * Stream id of the looping lead-off sound, or -1 when none is playing.
     */
    private int playBodyLeadOff_ID = -1;
    private Bitmap bodyLeadMap;
    private Paint mPaint;
    /**
     * Latest per-electrode off flags copied from the frame states; true draws a red dot, false a
     * green one.
     */
    private boolean[] bodyLeaData = new boolean[]{true, true, true, true, true, true, true, true, true};
    /**
     * Scaling values computed in initCanvas: percentH is surface height over image height,
     * bodyPercentW is the scaled image width, and side is the spare width left around it.
     */
    private float bodyImgW, bodyImgH, side, percentH, bodyPercentW;
    /**
     * Frames recorded since the last initSaveData or clearSaveCache; every 500 of them updates the
     * time display.
     */
    private int saveCount = 0;
    /**
     * Time of the last reattachment, checked when DRAW_BODY_LEAD_STATE arrives.
     */
    private long bodyLeadStateStart = 0;
    /**
     * -1 until ecgFilter.isBaseLineStable returns something else. Recording runs only at 0, and
     * traces turn blue once it is no longer -1; the start button forces it to 0.
     */
    private int baseLineState = -1;
    public int saveFileManualCount = 0;
    private ProgressDialog mWaitDialog;
    private ProgressDialog progressDialog;
    /**
     * Frames in bufferList since the last hand-off.
     */
    private int callData_count = 0;
    private BluetoothAdapter mBtAdapter;

    private BluetoothDevice mSelectedDevice;
    /**
     * Message codes handled by messageHandler. Codes not sent in this class are expected from the
     * objects given messageHandler, namely BTConnectStreamThread and ExecutorThreadUtils.
     */
    private static final int DRAW_ECG_WAVE = 1000;
    private static final int BT_CONNECT_FAILED = 997;
    private static final int BT_CONNECTED = 996;
    private static final int BT_CONNECT_CHECK_OVER = 990;
    private static final int BT_CONNECT_DEVICE_ERROR = 899;
    private static final int HEART_NUM = 992;
    private static final int BODY_LEAD_STATE_OFF = 898;
    private static final int SAVE_PDFXML_FILE = 897;
    private static final int SAVE_PDFXML_TIMECOUNT = 896;
    private static final int SWITCH_SPEED_DRAW_WAVE = 804;
    private static final int DRAW_BODY_LEAD_STATE = 803;
    private static final int DRAW_BODY_LEAD_START = 802;
    private static final int DISMISS_PROGRESS_DIALOG = 801;
    private static final int SHOW_PROGRESS_DIALOG = 800;
    private static final int DRAW_BODY_LEAD_READSTATE = 805;
    private static final int SAVE_DATA_DISTURB = 810;
    private static final int DEVICE_ISNOT_YOUR = 811;
    private static final int DEVICEPHONE_ISERROR = 812;
    private Set<String> btDeviceSet = new HashSet<>();
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;

    /**
     * Created with the activity on the main thread, so every case runs there; the data thread, the
     * Timer thread and the network callbacks post here rather than touching views. Cases that
     * touch dialogs first return when the activity is finishing.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Ends a drawing pause that was started elsewhere by setting isDrawECGWave.
                case SWITCH_SPEED_DRAW_WAVE:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    isDrawECGWave = false;
                    break;
                // Starts drawing. The queue is emptied so old frames are not drawn, then
                // MyTimeTask runs after 4 ms and every 26 ms on mTimer; isRestartDraw makes its
                // first run rebuild the grid.
                case DRAW_ECG_WAVE:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    clearCache();
                    mTimerTask = new MyTimeTask();
                    mTimer.schedule(mTimerTask, 4, 26);
                    isRestartDraw = true;
                    break;
                // A positive rate is shown, a negative one shows dashes, and zero leaves the text
                // as it is.
                case HEART_NUM:
                    int heartNum = (int) msg.obj;
                    if (heartNum > 0) {
                        hrTV.setText(String.valueOf(heartNum));
                    } else if (heartNum < 0) {
                        hrTV.setText("---");
                    }
                    break;
                // msg.obj may carry a specific text; without it a default text is shown.
                // Confirming the dialog starts a new scan.
                case BT_CONNECT_FAILED:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    String toastStr = (String) msg.obj;
                    finishDialog(toastStr != null ? toastStr : "蓝牙接收数据出现故障，请重新开始测试");
                    break;
                case BT_CONNECTED:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    break;

                case BT_CONNECT_CHECK_OVER:
                    sndPool.play(soundPoolId[3], 1, 1, 1, 0, 1);
                    break;
                case BT_CONNECT_DEVICE_ERROR:
                    isDrawECGWave = false;
                    // A cancelled java.util.Timer accepts no further schedule calls, so the rescan's
                    // DRAW_ECG_WAVE gets a new one.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = new Timer();
                    }
                    finishDialog("蓝牙接收数据出现故障，请重新开始测试");
                    break;

                // Reuses progressDialog with the text in msg.obj and shows it if hidden.
                case SHOW_PROGRESS_DIALOG:
                    if (isFinishing())
                        return;
                    if (progressDialog != null) {
                        String message = (String) msg.obj;
                        progressDialog.setMessage(message);
                        if (!progressDialog.isShowing())
                            progressDialog.show();
                    }
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    break;
                // Reattachment: stops the looping lead-off sound if one is playing.
                case DRAW_BODY_LEAD_START:
                    if (playBodyLeadOff_ID != -1) {
                        sndPool.stop(playBodyLeadOff_ID);
                        playBodyLeadOff_ID = -1;
                    }
                    break;

                // GetEcgData posts this 2000 ms after setting bodyLeadStateStart, and a new
                // lead-off removes pending copies. The 1950 ms test lets the copy for the current
                // stamp through with 50 ms of slack. It then resets the analysers and recording,
                // returns to the trace view and plays the start sound.
                case DRAW_BODY_LEAD_STATE:
                    if ((System.currentTimeMillis() - bodyLeadStateStart) >= 1950) {
                        initAnalyse();
                        baseLineState = -1;
                        isDrawECGWave = false;
                        bodyLeadState_GREEN = false;
                        isRestartDraw = true;
                        initSaveData();
                        clearCache();
                        sndPool.play(soundPoolId[2], 1, 1, 1, 0, 1);
                    }
                    break;
                // Lead-off: resets the countdown text, stops recording and loops the lead-off
                // sound (loop count -1) until DRAW_BODY_LEAD_START stops it.
                case BODY_LEAD_STATE_OFF:
                    timeStarTV.setText("10秒");
                    isFileSave = false;
                    baseLineState = -1;
                    if (pop != null && pop.isShowing()) {
                        pop.dismiss();
                    }
                    playBodyLeadOff_ID = sndPool.play(soundPoolId[1], 1.0f, 1.0f, 1, -1, 1.0f);
                    break;
                // Result of the save task. Only the automatic mode goes on to upload, reading the
                // analysis and file paths from the message bundle.
                case SAVE_PDFXML_FILE:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    if (ECGTEST_STYLE == 0) {
                        Bundle bundle = msg.getData();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shwoMyDialog(bundle);
                            }
                        });
                    }
                    break;

                // GetEcgData sets timeSecondCount to saveCount / 500. Mode 0 counts down, e.g.
                // 3500 frames gives 7 and shows 3; mode 4 rolls 60 seconds into a minute and 60
                // minutes into an hour; other modes show minutes and seconds.
                case SAVE_PDFXML_TIMECOUNT:
                    if (ECGTEST_STYLE == 4) {
                        if (timeSecondCount == 60) {
                            timeMinuteCount++;
                            timeSecondCount = 0;
                        }
                        if (timeMinuteCount == 60) {
                            timeMinuteCount = 0;
                            timeHourCount++;
                        }
                        timeStarTV.setText(timeHourCount + "时 " + timeMinuteCount + "分 " + timeSecondCount + "秒");
                    } else if (ECGTEST_STYLE == 0) {
                        timeStarTV.setText(String.valueOf(TOTAL_DETECT_TIME - timeSecondCount) + "秒");
                    } else {
                        if (timeSecondCount == 60) {
                            timeMinuteCount++;
                            timeSecondCount = 0;
                        }
                        timeStarTV.setText(timeMinuteCount + "分 " + timeSecondCount + "秒");
                    }
                    break;
                // Posted by initCanvas 100 ms after sizing, to show the body picture before any
                // data arrives.
                case DRAW_BODY_LEAD_READSTATE:
                    drawBodyLeadReadState();
                    break;

                // The save task reported interference, so the test screen closes.
                case SAVE_DATA_DISTURB:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    Toast.makeText(ECGTestActivity.this, "测量过程中有干扰，请重新测量", Toast.LENGTH_SHORT)
                            .show();
                    ECGTestActivity.this.finish();
                    break;
                case DEVICE_ISNOT_YOUR:
                    if (isFinishing())
                        return;
                    progressDialog.dismiss();
                    finishDialog("您连接的设备不是您之前购买的设备，请使用您自己的设备测量心电图！");
                    break;
                // Restarts the test on the same connection. Queues, recording and analysers are
                // reset, the cursor and per-lead first-point flags return to their start, and the
                // grid is redrawn on the next timer run.
                case DEVICEPHONE_ISERROR:
                    if (isFinishing()) {
                        return;
                    }
                    progressDialog.dismiss();
                    clearCache();
                    clearSaveCache();
                    initAnalyse();
                    timeStarTV.setText("10秒");
                    baseLineState = -1;
                    currentX = 30;
                    if (pop != null && pop.isShowing()) {
                        pop.dismiss();
                    }
                    isFirstDrawWave = new boolean[]{false, false, false, false, false, false, false, false, false,
                            false, false, false};
                    isRestartDraw = true;
                    break;
                case SHOW_DIALOG:
                    if (mUploadingDialog != null && !mUploadingDialog.isShowing()) {
                        mUploadingDialog.show();
                    }
                    break;
                // Closes both dialogs; used as the end point of each upload step on failure, and
                // after addEcgInfo finishes.
                case DISMISS_DIALOG:
                    if (mUploadingDialog != null && mUploadingDialog.isShowing()) {
                        mUploadingDialog.dismiss();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };
    /**
     * Analysis result from the save task; addEcgInfo copies its values into the request.
     */
    private TwelveEcgInfo mInfo;
    private String mImgPath;
    private String mPdfPath;

    /**
     * Reads the keys info, xmlFilePath, imgPath and pdfPath written by the save task. It then
     * shows the uploading dialog and passes the XML and image files to complete, the first network
     * step.
     */
    private void shwoMyDialog(Bundle bundle) {
        mInfo = (TwelveEcgInfo) bundle.getSerializable("info");
        String xmlFilePath = bundle.getString("xmlFilePath");
        mImgPath = bundle.getString("imgPath");
        mPdfPath = bundle.getString("pdfPath");

        messageHandler.sendEmptyMessage(SHOW_DIALOG);
        LogUtil.e(TAG, xmlFilePath + ":" + mImgPath);
        complete(new File(xmlFilePath), new File(mImgPath));
    }

    static {
        // Loads the native library when the class is initialised, so it is present before any
        // instance exists.
        System.loadLibrary("ecglib");
    }

    private String mInspectDeviceCode;
    private String mInspectItemCode;
    private int mPatientId;
    /**
     * Inspection record id from the intent, -1 when absent; it is sent with inspectFinish and with
     * every file and info record.
     */
    private int mCaseInspectHistoryId;
    private String mWeight;
    private String mHeight;
    private BottomDialog mBottomDialog;
    private int mMedicalId;
    private View mView;
    private BottomSheetDialog bottomSheetDialog;
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private Map<String, Integer> mDeviceRssiMap = new HashMap<>();
    private ProgressDialog mUploadingDialog;
    public static final String FILE_NAME = "file_name";

    /**
     * Shows an error with a single confirm button whose action starts a new Bluetooth scan; the
     * test does not end here.
     */
    private void finishDialog(String message) {
        new MaterialDialog.Builder(this)
                .title(R.string.tips)
                .content(message)
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        connectBlueTooth();
                    }
                })
                .show();

    }

    /**
     * Uploads the XML and image as one multipart field named files, authorised with the stored
     * access token. The OkUpload task is keyed by the XML path and saved, then removed on error or
     * finish. addEcgInfo marks the first returned URL as the XML, so the list order here matters.
     * An empty or unparsable reply ends the chain by closing the dialogs.
     */
    private void uploadFile(File xmlFile, File imgFile) {
        final List<File> list = new ArrayList<>();
        list.add(xmlFile);
        list.add(imgFile);

        PostRequest<String> request = OkGo.<String>post("https://api.ecg-platform.example/health-facade-file/file/company/uploadFiles")
                .headers("Authorization", SPUtil.getInstance(this).getAccessToken())
                .addFileParams("files", list)
                .converter(new StringConvert());

        final UploadTask<String> task = OkUpload.request(xmlFile.getAbsolutePath(), request).save();
        task.register(new UploadListener<String>(xmlFile.getAbsolutePath()) {
            @Override
            public void onStart(Progress progress) {

            }

            @Override
            public void onProgress(Progress progress) {
                LogUtil.e(TAG, progress.currentSize + ":" + progress.totalSize);
            }

            @Override
            public void onError(Progress progress) {
                LogUtil.e(TAG, "onError");
                messageHandler.sendEmptyMessage(DISMISS_DIALOG);
                task.remove();
            }

            @Override
            public void onFinish(String s, Progress progress) {
                LogUtil.e(TAG, "onFinish=" + s);
                task.remove();
                List<UploadFileBean.DataBean.FileUrlsBean> fileUrls = UploadFileBean.fileUrls(s);
                if (fileUrls != null && fileUrls.size() > 0) {
                    addEcgInfo(fileUrls);
                } else {
                    messageHandler.sendEmptyMessage(DISMISS_DIALOG);
                }
            }

            @Override
            public void onRemove(Progress progress) {

            }
        });
        task.start();
    }

    /**
     * Opens the result screen with the patient id, image path, upload time and body data. It
     * finishes with RESULT_OK so the caller sees success; ready_detect_position is passed on as
     * received, or -1 if absent.
     */
    private void enterDetail() {
        Intent intent = new Intent(ECGTestActivity.this, SingleDetailActivity.class);
        intent.putExtra("patient_info", mPatientId);
        intent.putExtra("img_path", mImgPath);
        intent.putExtra("detect_time", mCreateTime);
        intent.putExtra("weight", mWeight);
        intent.putExtra("height", mHeight);
        intent.putExtra("medical_id", mMedicalId);
        intent.putExtra("ready_detect_position", getIntent().getIntExtra("ready_detect_position", -1));
        startActivity(intent);
        this.setResult(RESULT_OK);
        ECGTestActivity.this.finish();
    }

    /**
     * Marks the inspection finished on the server before files are uploaded. Only an HTTP 200
     * whose JSON code is 2000 continues to uploadFile; any other code, a non-JSON body or a
     * request error closes the dialogs. The retry callback reruns this step with the same files.
     */
    private void complete(final File xmlFile, final File imgFile) {

        LogUtil.e(TAG, mCaseInspectHistoryId + "");
        PostRequest<String> request = OkGo.<String>post("https://api.ecg-platform.example/health-facade-app/app/inspect/inspectFinish")
                .params("inspectHistoryId", mCaseInspectHistoryId);

        request.execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                complete(xmlFile, imgFile);
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                String body = response.body();
                LogUtil.e(TAG, body);
                if (response.code() == 200) {
                    try {
                        int code = new JSONObject(body).optInt("code");
                        if (code == 2000) {
                            uploadFile(xmlFile, imgFile);
                        } else {
                            messageHandler.sendEmptyMessage(DISMISS_DIALOG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        messageHandler.sendEmptyMessage(DISMISS_DIALOG);
                    }
                } else {
                    messageHandler.sendEmptyMessage(DISMISS_DIALOG);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtil.e(TAG, response.message() + ":" + response.code());
                messageHandler.sendEmptyMessage(DISMISS_DIALOG);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Device chosen from the RecyclerView list: the dialog closes and the connection takes the
     * same path as a choice from the bottom sheet.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        mBottomDialog.dismiss();
        mSelectedDevice = mDeviceList.get(position);
        connectToDevice(mDeviceList.get(position));
    }

    /**
     * Request body shape for addEcg12: Gson serialises it as an object with ecgInfo and ecgFile
     * fields.
     */
    class Test {
        private TwelveEcgInfo ecgInfo;
        private List<EcgFileBean> ecgFile;

        public TwelveEcgInfo getEcgInfo() {
            return ecgInfo;
        }

        public void setEcgInfo(TwelveEcgInfo ecgInfo) {
            this.ecgInfo = ecgInfo;
        }

        public List<EcgFileBean> getEcgFile() {
            return ecgFile;
        }

        public void setEcgFile(List<EcgFileBean> ecgFile) {
            this.ecgFile = ecgFile;
        }
    }

    private String mCreateTime;

    /**
     * Builds the record sent to addEcg12. The info object gets type 1, the current time and the
     * analysis values copied from mInfo, plus one file entry per uploaded URL tagged with device,
     * item and inspection ids. A reply code of 2000 opens the result screen, and onFinish closes
     * the dialogs whether the request worked or not. mCreateTime is kept for enterDetail.
     */
    private void addEcgInfo(final List<UploadFileBean.DataBean.FileUrlsBean> fileUrls) {
        TwelveEcgInfo info = new TwelveEcgInfo();
        info.setType(1);
        mCreateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        info.setCreateTime(mCreateTime);
        info.setClassfly(mInfo.getClassfly());
        info.setResult(mInfo.getResult());
        info.setTaxis(mInfo.getTaxis());
        info.setQrsAxis(mInfo.getQrsAxis());
        info.setPaxis(mInfo.getPaxis());
        info.setRv5Sv1(mInfo.getRv5Sv1());
        info.setRv5(mInfo.getRv5());
        info.setSv1(mInfo.getSv1());
        info.setQtc(mInfo.getQtc());
        info.setQtd(mInfo.getQtd());
        info.setQrsDuration(mInfo.getQrsDuration());
        info.setRrInterval(mInfo.getRrInterval());
        info.setPrInterval(mInfo.getPrInterval());
        info.setHeartRate(mInfo.getHeartRate());
        info.setPatientCaseInspectHistoryId(mCaseInspectHistoryId);
        LogUtil.e(TAG, mCaseInspectHistoryId + "");
        List<EcgFileBean> list = new ArrayList<>();
        for (int i = 0; i < fileUrls.size(); i++) {
            EcgFileBean bean = new EcgFileBean();
            // first uploaded file is the XML record, the rest are images
            bean.setFileType(i == 0 ? 1 : 3);
            bean.setFileName(fileUrls.get(i).getName());
            bean.setFilePath(fileUrls.get(i).getUrl());
            bean.setInspectDeviceCode(mInspectDeviceCode);
            bean.setInspectItemCode(mInspectItemCode);
            bean.setPatientCaseInspectHistoryId(mCaseInspectHistoryId);
            list.add(bean);
        }
        Gson gson = new Gson();

        Test test = new Test();
        test.setEcgFile(list);
        test.setEcgInfo(info);

        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(test));

        PostRequest<String> requestBody1 = OkGo.<String>post("https://api.ecg-platform.example/health-facade-app/app/patient/inspect/addEcg12")
                .upRequestBody(requestBody);

        requestBody1.execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                addEcgInfo(fileUrls);
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                String body = response.body();
                LogUtil.e(TAG, body + response.code() + ":" + response.message());
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    int code = jsonObject.optInt("code");
                    if (code == 2000) {
                        enterDetail();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtil.e(TAG, response.message() + ":" + response.code() + ":" + response.body());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                messageHandler.sendEmptyMessage(DISMISS_DIALOG);
            }
        });
    }

    /**
     * True until the first batch is drawn; MyTimeTask runs the start countdown only while it is
     * true, so once per activity.
     */
    private boolean mIsShowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.surface_ecgtest);
        getParams_2();
        initView();
        initData();
    }

    /**
     * Reads the inspection context from the intent; missing ints default to -1 and missing strings
     * to null.
     */
    private void getParams_2() {
        Intent intent = getIntent();
        mInspectDeviceCode = intent.getStringExtra("inspect_device_dode");
        mInspectItemCode = intent.getStringExtra("inspect_item_code");
        mPatientId = intent.getIntExtra("patient_info", -1);
        mCaseInspectHistoryId = intent.getIntExtra("patient_case_inspect_history_id", -1);
        mWeight = intent.getStringExtra("weight");
        mHeight = intent.getStringExtra("height");
        mMedicalId = intent.getIntExtra("medical_id", -1);
    }

    /**
     * Binds the status labels and the popup's buttons. The popup layout is inflated on its own, so
     * its buttons are found through view, not the activity.
     */
    private void initView() {
        view = getLayoutInflater().inflate(R.layout.popu_ecgtest, null);
        popLyt = (LinearLayout) findViewById(R.id.ecgtest_popuwlyt);
        addPopTV = (TextView) findViewById(R.id.ecgtest_popu_addbtn);
        speedPopTV = (TextView) view.findViewById(R.id.popu_et_speed);
        gainPopTV = (TextView) view.findViewById(R.id.popu_et_gain);
        filterPopTV = (TextView) view.findViewById(R.id.popu_et_filter);
        showPopTV = (TextView) view.findViewById(R.id.popu_et_show);
        openTV = (TextView) view.findViewById(R.id.popu_et_open);
        starTV = (TextView) view.findViewById(R.id.popu_et_start);
        surfaceView = (SurfaceView) findViewById(R.id.ecgtest_surfaceview);

        mWaitDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        mWaitDialog.setMessage(COUNTDOWN + getString(R.string.afterSecondStartDetect));
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);

        mUploadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        mUploadingDialog.setMessage(getString(R.string.uploadingData));
        mUploadingDialog.setIndeterminate(true);
        mUploadingDialog.setCancelable(false);

        speedTV = (TextView) findViewById(R.id.ecgtest_speed);
        gainTV = (TextView) findViewById(R.id.ecgtest_gain);
        gainTV.setText("10");
        filter1TV = (TextView) findViewById(R.id.ecgtest_filter_1);
        filter2TV = (TextView) findViewById(R.id.ecgtest_filter_2);
        filter3TV = (TextView) findViewById(R.id.ecgtest_filter_3);
        filter4TV = (TextView) findViewById(R.id.ecgtest_filter_4);
        timeStarTV = (TextView) findViewById(R.id.ecgtest_record_start);
        hrTV = (TextView) findViewById(R.id.ecgtest_heart_beat);

        testyleTV = (TextView) findViewById(R.id.ecgtest_test_style);
        speedTV.setText("25");

        // This local screenHeight is the display height and only picks fenbianlv; the field of the
        // same name is the surface height set in initCanvas.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (screenHeight <= 800) {
            fenbianlv = 1;
        } else if (screenHeight > 800) {
            fenbianlv = 2;
        }
        popLyt.setOnClickListener(this);
        speedPopTV.setOnClickListener(this);
        gainPopTV.setOnClickListener(this);
        filterPopTV.setOnClickListener(this);
        showPopTV.setOnClickListener(this);
        starTV.setOnClickListener(this);
        openTV.setOnClickListener(this);

        mView = LayoutInflater.from(this).inflate(R.layout.layout_bottom_dialog, null);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MyAdapter(R.layout.item_device2, mDeviceList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
        initDialog();
    }

    /**
     * Creates a new non-cancellable device sheet, dropping any items added during an earlier scan;
     * connectBlueTooth calls it before each scan.
     */
    public void initDialog() {
        bottomSheetDialog = new BottomSheetDialog(this)
                .init()
                .setTitle("发现心电检测设备,请选择要使用的设备")
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setDefaultItemStyle(new BottomSheetDialog.SheetItemTextStyle("#333333", 16))
                .setBottomBtnStyle(new BottomSheetDialog.SheetItemTextStyle("#ff0000", 18));
    }

    private Timer mTimer2 = new Timer();

    /**
     * Prepares the popup, drawing, analysis, sounds and dialogs, then either probes the saved
     * device or scans. The popup height is only known after layout, so the PopupWindow is created
     * in a post. Without a Bluetooth adapter the activity closes here; if Bluetooth is off, the
     * system enable request is shown and connecting still goes ahead.
     */
    private void initData() {
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
        popLyt.measure(width, height);
        final int popWidth = view.getMeasuredWidth();

        popLyt.post(new Runnable() {
            @Override
            public void run() {
                int hight = popLyt.getMeasuredHeight();
                pop = new PopupWindow(view, popWidth, hight);
            }
        });
        baseY = new int[12];
        currentX = 30;
        baseX = new int[12];
        eThreadUtils = new ExecutorThreadUtils(messageHandler);
        initCanvas();
        initSampleDot();
        hrDetect = new EcgHRDetect();
        ecgAnalyse = new EcgAnalyse();
        ecgAnalyse.Axis = new int[3];
        ecgAnalyse.ecgResult = new int[12];
        ecgFilter = new EcgFilter();
        FilterBase = PreferUtils.getIntance().getFilterBase();
        FilterMC = PreferUtils.getIntance().getFilterMC();
        FilterLP = PreferUtils.getIntance().getFilterLP();
        FilterAC = PreferUtils.getIntance().getFilterAC();
        initFilterTV();
        initAnalyse();
        // Four sounds are loaded from assets into an eight-stream pool. If one asset fails to
        // open, the ones after it are not loaded and their ids stay 0.
        sndPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        try {
            String[] sounds = {"heart_beep", "lead_off", "start_ad", "click_start"};
            for (int i = 0; i < sounds.length; i++) {
                AssetFileDescriptor descriptor = getResources().getAssets().openFd("sounds/" + sounds[i] + ".ogg");
                soundPoolId[i] = sndPool.load(descriptor, 1);
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mTimer = new Timer();
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("正在连接蓝牙设备");
        // The connecting dialog is placed at the top of the window with a 60-pixel y offset.
        WindowManager.LayoutParams attributes = progressDialog.getWindow().getAttributes();
        progressDialog.getWindow().setGravity(Gravity.TOP);
        attributes.y = 60;
        progressDialog.getWindow().setAttributes(attributes);
        progressDialog.setCancelable(true);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            finish();
            return;
        }
        if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 4);
        }
        waveDisplayType = PreferUtils.getIntance().getDisplayStyle();
        timeStarTV.setVisibility(View.VISIBLE);
        ECGTEST_STYLE = PreferUtils.getIntance().getSaveFileStyle();

        testyleTV.setText("10秒钟");
        buf0 = new ArrayList<Integer>();
        buf1 = new ArrayList<Integer>();
        buf2 = new ArrayList<Integer>();
        buf3 = new ArrayList<Integer>();
        buf4 = new ArrayList<Integer>();
        buf5 = new ArrayList<Integer>();
        buf6 = new ArrayList<Integer>();
        buf7 = new ArrayList<Integer>();
        buf8 = new ArrayList<Integer>();
        buf9 = new ArrayList<Integer>();
        buf10 = new ArrayList<Integer>();
        buf11 = new ArrayList<Integer>();
        initSaveData();
        paceVisible = PreferUtils.getIntance().getPace();
        registerReceiver();
        // Saved devices are JSON MyDevice entries joined by ===. Only the first entry of the
        // 12-lead type, searched from the end, is probed, and the break ends the search.
        String deviceAddress = SPUtil.getInstance(this).getDeviceAddress();
        if (!TextUtils.isEmpty(deviceAddress)) {
            String[] split = deviceAddress.split("===");

            Gson gson = new Gson();
            boolean has12 = false;

            // reconnect to the most recently saved 12-lead device, otherwise scan
            for (int i = split.length - 1; i >= 0; i--) {
                MyDevice myDevice = gson.fromJson(split[i], MyDevice.class);
                if (myDevice.getDeviceType().equals("JL-M12")) {
                    has12 = true;
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    final BluetoothDevice remoteDevice = defaultAdapter.getRemoteDevice(myDevice.getDeviceAddress());
                    LogUtil.e(TAG, "" + (remoteDevice == null));
                    if (remoteDevice != null) {
                        mSelectedDevice = remoteDevice;
                        // The GATT client is closed on its first state change. State 2
                        // (BluetoothProfile.STATE_CONNECTED) hands over to connectToDevice, and
                        // any other state starts a scan. The callback runs off the UI thread,
                        // hence runOnUiThread.
                        remoteDevice.connectGatt(this, false, new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                super.onConnectionStateChange(gatt, status, newState);
                                LogUtil.e(TAG, status + "--" + newState);
                                gatt.close();
                                if (2 == newState) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectToDevice(remoteDevice);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectBlueTooth();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    break;
                }
            }
            if (!has12) {
                connectBlueTooth();
            }
        } else {
            connectBlueTooth();
        }
        MyService_RunFlag = true;

    }

    /**
     * The surface size is only known after layout, so sizing, bitmaps and electrode scaling run in
     * a post; until then screenWidth and screenHeight are 0 and the bitmaps are null. Example with
     * a 1320 × 528 surface: percentH = 2, bodyPercentW = 580, side = 740, leadX[0] = (319 - 136) ×
     * 2 + 370 = 736 and leadY[0] = 276.
     */
    private void initCanvas() {
        bodyImgW = 290;
        bodyImgH = 264;
        surfaceHolder = surfaceView.getHolder();
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                screenWidth = surfaceView.getMeasuredWidth();
                screenHeight = surfaceView.getMeasuredHeight();
                percentH = screenHeight / bodyImgH;
                bodyPercentW = percentH * bodyImgW;
                side = screenWidth - bodyPercentW;
                // scale electrode positions from body image coordinates to the surface
                for (int i = 0; i < 10; i++) {
                    leadX[i] = (leadX[i] - 136) * percentH + side / 2;
                    leadY[i] = leadY[i] * percentH;
                }

                // backMap holds only the grid; waveMap is the grid plus traces, and it is what
                // reaches the screen.
                backMap = Bitmap.createBitmap(screenWidth, screenHeight,
                        Bitmap.Config.ARGB_8888);
                waveMap = Bitmap.createBitmap(screenWidth, screenHeight,
                        Bitmap.Config.ARGB_8888);
                waveCanvas = new Canvas(waveMap);
                bodyLeadMap = BitmapFactory.decodeResource(getResources(), R.drawable.body_bg);
                waveCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                        | Paint.FILTER_BITMAP_FLAG));
                messageHandler.sendEmptyMessageDelayed(DRAW_BODY_LEAD_READSTATE, 100);

            }

        });
        mPaint = new Paint();
        greenPaint = new Paint();
        redPaint = new Paint();
        greyPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greyPaint.setColor(getResources().getColor(R.color.color_666666));
        greyPaint.setStrokeWidth(1.0f);
        redPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1.5f);

        pacePaint = new Paint();
        pacePaint.setStrokeWidth(1.5f);
        pacePaint.setColor(Color.RED);

        subGridPaint = new Paint();
        topGridPaint = new Paint();
        topGridPaint.setColor(getResources().getColor(R.color.ecg_line_cu));
        topGridPaint.setStrokeWidth(1.5f);
        subGridPaint.setColor(getResources().getColor(R.color.ecg_line_xi));
    }

    /**
     * Resets heart-rate detection and rebuilds the filter from the current codes with a fresh
     * baseline judge. It runs at start, after reattachment and after a device error reset.
     */
    private void initAnalyse() {
        hrDetect.initHr(10485.76f);
        ecgFilter.initFilter(FilterBase, FilterMC, FilterAC, FilterLP);
        ecgFilter.initBaseLineJudge();
    }

    /**
     * Popup actions. Filter and layout changes are refused in mode 4, and the start button only
     * works in mode 0 with all electrodes on.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ecgtest_popuwlyt:
                initPatientAddPopuwindow();
                break;
            case R.id.popu_et_speed:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                waveSpeedChange();
                break;
            case R.id.popu_et_open:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                break;
            case R.id.popu_et_gain:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                waveGainChange();
                break;
            case R.id.popu_et_filter:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if (ECGTEST_STYLE == 4) {
                    return;
                }
                // Drawing and recording pause while the filter dialog is open; its confirm button
                // restores both.
                isDrawECGWave = true;
                isFileSave = false;
                showFilterDialog();
                break;
            case R.id.popu_et_show:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if (ECGTEST_STYLE == 4) {
                    return;
                }
                // Toggles between the two layouts and stores the choice. The cursor and
                // first-point flags are reset so each trace restarts at the left of its new
                // baseline, and the grid is rebuilt on the next timer run.
                isDrawECGWave = true;
                currentX = 30;
                waveDisplayType++;
                waveDisplayType = waveDisplayType % 2;
                PreferUtils.getIntance().setDisplayStyle(waveDisplayType);
                isFirstDrawWave = new boolean[]{false, false, false, false, false, false, false, false, false,
                        false, false, false};
                isRestartDraw = true;
                isDrawECGWave = false;
                break;
            case R.id.popu_et_start:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if (bodyLeadState)
                    return;
                if (ECGTEST_STYLE != 0) {
                    return;
                }
                // Forces recording to start now instead of waiting for the baseline judge, and
                // restarts the ten-second count.
                baseLineState = 0;
                initSaveData();
                break;
        }
    }

    /**
     * Stops the connection thread and the drawing task. Resetting the good-flag count means the
     * next all-good frame counts as a fresh reattachment.
     */
    private void stopDataSource() {

        if (btConnecThread != null) {
            btConnecThread.stopBlueTooth();

        }
        if (mTimerTask != null)
            mTimerTask.cancel();
        bodyLeadState_GREEN_First = 0;

    }

    /**
     * Cycles the divisor 2 → 4 → 1 → 2; larger values draw smaller traces, matching the labels 10,
     * 5 and 20. The grid and calibration mark are redrawn at the next timer run.
     */
    private void waveGainChange() {
        waveGain *= 2;
        if (waveGain > 4) {
            waveGain = 1;
        }
        if (waveGain == 1) {
            gainTV.setText("20");
        } else if (waveGain == 2) {
            gainTV.setText("10");
        } else {
            gainTV.setText("5");
        }
        isRestartDraw = true;
        currentX = 30;
    }

    /**
     * Cycles the speed 25 → 12.5 → 50. The decimation target starts from a base of 125 (fenbianlv
     * 1) or 248 (fenbianlv 2), halved for 12.5 and doubled for 50; e.g. fenbianlv 2 at step 2
     * gives 496. Drawing is paused while all thirteen decimators are updated.
     */
    private void waveSpeedChange() {
        isDrawECGWave = true;
        waveSpeed++;
        waveSpeed = waveSpeed % 3;
        int speed = 125;
        if (fenbianlv == 1) {
            speed = 125;
        } else if (fenbianlv == 2) {
            speed = 248;
        }
        if (waveSpeed == 0) {
            speedTV.setText("25");
        } else if (waveSpeed == 1) {
            speedTV.setText("12.5");
            speed = speed / 2;
        } else {
            speed = speed * 2;
            speedTV.setText("50");
        }

        initDeSampleDot(speed);
        currentX = 30;
        isRestartDraw = true;
        isDrawECGWave = false;
    }

    /**
     * Starts discovery behind the connecting dialog, and does nothing once the activity is
     * finishing.
     */
    private void connectBlueTooth() {
        if (!isFinishing()) {
            mDeviceList.clear();
            // a rescan lists anew, and finds nothing unless clickItem's unregister is undone
            initDialog();
            if (isUnRegisterBR) {
                registerReceiver();
                isUnRegisterBR = false;
            }
            progressDialog.show();
            mBtAdapter.startDiscovery();
        }
    }

    /**
     * Listens for found devices and for the end of discovery; isUnRegisterBR tracks whether this
     * registration is active.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(buleToothReceiver, filter);
    }

    /**
     * Skips the call once clickItem has unregistered the receiver. The try absorbs the exception
     * Android throws for a receiver that is not registered, which happens when onStop and
     * onDestroy both get here.
     */
    private void unRegisterReceiver() {
        if (!isUnRegisterBR) {
            try {
                unregisterReceiver(buleToothReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Scan results: only devices whose name equals one of the two expected names are offered. A
     * new address closes the connecting dialog, adds a sheet row and is appended to mDeviceList in
     * the same order, and the code maps sheet row which to index which - 1. If discovery ends with
     * the connecting dialog still showing, no device closed it, and a failure message is posted.
     */
    private final BroadcastReceiver buleToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ("ALX SPP".equals(device.getName()) || "WWKECG".equals(device.getName())) {
                    LogUtil.e(TAG, device.getAddress() + ":" + device.getName());
                    boolean isNew = true;
                    for (BluetoothDevice bluetoothDevice : mDeviceList) {
                        if (bluetoothDevice.getAddress().equals(device.getAddress())) {
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        messageHandler.sendEmptyMessage(DISMISS_DIALOG);
                        bottomSheetDialog.addSheetItem(new BottomSheetDialog.SheetItem(device.getAddress(), new BottomSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                mSelectedDevice = mDeviceList.get(which - 1);
                                connectToDevice(mDeviceList.get(which - 1));
                            }
                        }));
                        bottomSheetDialog.show();
                        mDeviceList.add(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mBtAdapter.cancelDiscovery();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    Message msg = messageHandler.obtainMessage(BT_CONNECT_FAILED);
                    if (btDeviceSet.isEmpty()) {
                        msg.obj = "请您确认自己的设备蓝牙是否打开，重新打开设备电源开始测量。";
                    } else {
                        msg.obj = "您试图连接的设备不是您之前购买的设备，请使用您自己的设备测量心电图！";
                    }
                    messageHandler.sendMessage(msg);

                }
            }
        }
    };

    /**
     * True when the address matches any saved device of any type; false when nothing is saved.
     */
    private boolean isContainDevice(String address) {
        String deviceAddress = SPUtil.getInstance(this).getDeviceAddress();
        if (TextUtils.isEmpty(deviceAddress)) {
            return false;
        }
        String[] split = deviceAddress.split("===");
        Gson gson = new Gson();
        for (int i = 0; i < split.length; i++) {
            MyDevice myDevice = gson.fromJson(split[i], MyDevice.class);
            if (myDevice.getDeviceAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the device before connecting when its address is not stored yet. With nothing saved it
     * becomes the only entry; otherwise PublicUtil.deleteExitDevice is called for the 12-lead type
     * and the entry is appended with ===. The connection thread starts only after storage
     * permission is granted, and a refusal shows a dialog that leads to the settings page or ends
     * the test.
     */
    private void connectToDevice(final BluetoothDevice device) {
        if (!isContainDevice(device.getAddress())) {
            String temp = SPUtil.getInstance(this).getDeviceAddress();
            MyDevice myDevice = new MyDevice();
            myDevice.setType(device.getType());
            myDevice.setDeviceType("JL-M12");
            myDevice.setDeviceAddress(device.getAddress());
            myDevice.setDeviceTypeName(getString(R.string.twelveDevice));
            Gson gson = new Gson();
            if (TextUtils.isEmpty(temp)) {
                SPUtil.getInstance(this).setDeviceAddress(gson.toJson(myDevice));
            } else {
                PublicUtil.deleteExitDevice("JL-M12");

                String temp1 = SPUtil.getInstance(this).getDeviceAddress();
                if (TextUtils.isEmpty(temp1)) {
                    SPUtil.getInstance(this).setDeviceAddress(gson.toJson(myDevice));
                } else {
                    temp1 = temp1 + "===" + gson.toJson(myDevice);
                    SPUtil.getInstance(this).setDeviceAddress(temp1);
                }
            }
        }
        new RxPermissions(this)
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            clickItem();
                            progressDialog.show();
                            btConnecThread = new BTConnectStreamThread(device, messageHandler, ECGTestActivity.this);
                            btConnecThread.start();
                            MyService_RunFlag = true;
                            isUnRegisterBR = true;
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            initToastDialog(getString(R.string.getUsePermission), getString(R.string.agreeStorageRequest) + ",否则将无法使用该功能");
                        } else {
                            initToastDialog(getString(R.string.getUsePermission), getString(R.string.getCameroPermissionDescription));
                        }
                    }
                });

    }

    /**
     * Opens this app's details page in system settings so the permission can be granted there.
     */
    private void jumpToSettingPage() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Permission dialog that back and outside touches cannot close: confirm opens settings, and
     * cancel shows a hint and closes the test.
     */
    private void initToastDialog(String title, String content) {

        new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        jumpToSettingPage();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Toast.makeText(ECGTestActivity.this, getString(R.string.agreeStorageRequest) + ",再做当前检测项目", Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Ends discovery before the connection thread opens its link, and unregisters the receiver;
     * the caller then sets isUnRegisterBR.
     */
    private void clickItem() {

        progressDialog.setMessage("正在连接");
        mBtAdapter.cancelDiscovery();
        if (!isUnRegisterBR) {
            unregisterReceiver(buleToothReceiver);
        }
    }

    /**
     * Back stops the data source and finishes the activity; the event still goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopDataSource();
            ECGTestActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resumes drawing on return; frames that arrived while paused were not queued.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyService_RunFlag) {
            isDrawECGWave = false;
        }
    }

    /**
     * Pauses drawing while the screen is hidden and closes the connecting dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (MyService_RunFlag) {
            isDrawECGWave = true;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * Leaving the screen ends the test: the receiver, data source and sounds are released and the
     * activity finishes. Each release sits in its own try, so a failure does not stop the later
     * steps.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unRegisterReceiver();
        try {
            stopDataSource();
        } catch (Exception exception) {
        }
        try {
            if (sndPool != null) {
                sndPool.stop(playBodyLeadOff_ID);
                for (int i = 0; i < soundPoolId.length; i++) {
                    sndPool.unload(soundPoolId[i]);
                }
                sndPool.release();
            }
        } catch (Exception e) {
        }
        ECGTestActivity.this.finish();
    }

    /**
     * Frees the same resources again, plus the three bitmaps; each step is wrapped so an earlier
     * release does not stop the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
        stopDataSource();
        try {
            if (sndPool != null) {
                for (int i = 0; i < soundPoolId.length; i++) {
                    sndPool.unload(soundPoolId[i]);
                }
                sndPool.release();
            }
        } catch (Exception e) {
        }
        try {
            if (backMap != null && !backMap.isRecycled()) {
                backMap.recycle();
                backMap = null;
            }

            if (waveMap != null && !waveMap.isRecycled()) {
                waveMap.recycle();
                waveMap = null;
            }
            if (bodyLeadMap != null && !bodyLeadMap.isRecycled()) {
                bodyLeadMap.recycle();
                bodyLeadMap = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Seconds of the start countdown. MyTimeTask lowers it in place, so the countdown runs from 5
     * only once per activity.
     */
    public int COUNTDOWN = 5;


    /**
     * Timer-thread drawing step, run every 26 ms after DRAW_ECG_WAVE. java.util.Timer runs its
     * tasks on one thread, so the countdown's sleeps delay later runs while GetEcgData keeps
     * queueing frames.
     */
    class MyTimeTask extends TimerTask {

        @Override
        public void run() {
            // while any lead is off, show the electrode placement instead of the wave
            if (bodyLeadState || bodyLeadState_GREEN) {
                waveCanvas.drawColor(Color.BLACK);
                drawBodyLeadSpot();
                return;
            }
            // Rebuilds the grid and per-lead baselines after any reset and restarts heart-rate
            // detection.
            if (isRestartDraw) {
                hrDetect.initHr(10485.76f);
                DrawBackBmp();
                isRestartDraw = false;
            }
            if (isDrawECGWave) {
                mdlists.clear();
                return;
            }
            // Drawing waits until more than ten frames are queued. Then the whole queue is moved,
            // with the loop index only counting its size.
            if (ecgDataBuffer.size() > 10) {
                synchronized (ecgDataBuffer) {
                    for (int k = ecgDataBuffer.size() - 1; k >= 0; k--)
                        mdlists.add(ecgDataBuffer.removeFirst());
                }
                    // first data: count down before drawing starts
                    if (mIsShowed) {
                        progressDialog.setMessage(COUNTDOWN + getString(R.string.afterSecondStartDetect));
                        if (!progressDialog.isShowing()) {
                            runOnUiThread(() -> progressDialog.show());
                        }
                        // Trace from 5: the first four sleeps post 4, 3, 2 and 1, and the fifth
                        // sleep finds 1 and breaks, so the dialog closes about five seconds after
                        // the first batch.
                        do {
                            mIsShowed = false;
                            SystemClock.sleep(1000);
                            // Each step lowers the count here and posts the new value to the UI
                            // thread. The loop stops once COUNTDOWN is no longer above 1.
                            if (COUNTDOWN > 1) {
                                final int left = --COUNTDOWN;
                                runOnUiThread(
                                        () -> progressDialog.setMessage(left + getString(R.string.afterSecondStartDetect)));
                            } else break;
                        } while (true);
                        runOnUiThread(() -> progressDialog.dismiss());
                        SimpleDraw(mdlists);
                        mdlists.clear();
                    }
                // Every run after the countdown draws the moved frames and clears the list.
                if (!mIsShowed) {
                    SimpleDraw(mdlists);
                    mdlists.clear();
                }
            }
        }
    }

    /**
     * Row adapter for the RecyclerView device list, showing each device's address.
     */
    private class MyAdapter extends BaseQuickAdapter<BluetoothDevice, BaseViewHolder> {
        public MyAdapter(int layoutResId, @Nullable List<BluetoothDevice> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, BluetoothDevice item) {
            ((TextView) helper.getView(R.id.bluetoothAddress)).setText(item.getAddress());
        }
    }

    /**
     * Draws a batch and advances the cursor by the points drawn. In the two-column layout it wraps
     * at half the width, e.g. 660 on a 1320-pixel surface, because the right column is drawn at
     * the baseX offsets.
     */
    private void SimpleDraw(List<int[]> datas) {
        DrawEcgWave(datas);
        currentX += stepCount;
        if (waveDisplayType == 0) {
            if (currentX >= screenWidth / 2) {
                currentX = 30;
            }
        } else {
            if (currentX >= screenWidth) {
                currentX = 30;
            }
        }
    }

    /**
     * Draws one batch into waveMap and posts it to the surface. FileUtil.getEcgData turns the
     * frame list into a list indexed by lead, and each lead is decimated. stepCount becomes the
     * number of points lead 0, or the single lead, produced; if there are none, nothing is drawn
     * and the cursor stays.
     */
    private void DrawEcgWave(List<int[]> datas) {
        if (baseLineState == -1) {
            // Traces use the ecg_line_init colour until the baseline judge gives a value, then
            // blue.
            mPaint.setColor(getResources().getColor(R.color.ecg_line_init));

        } else {
            mPaint.setColor(Color.BLUE);
        }
        datas = FileUtil.getEcgData(datas);
        if (waveDisplayType == 2) {
            dot13 = sampleDot[12].SnapshotSample(datas.get(waveSingleDisplay_Switch));
            if ((dot13 == null) || dot13.isEmpty()) {
                stepCount = 0;
                return;
            }
            stepCount = dot13.size();
        } else {
            dot0 = sampleDot[0].SnapshotSample(datas.get(0));
            dot1 = sampleDot[1].SnapshotSample(datas.get(1));
            dot2 = sampleDot[2].SnapshotSample(datas.get(2));
            dot3 = sampleDot[3].SnapshotSample(datas.get(3));
            dot4 = sampleDot[4].SnapshotSample(datas.get(4));
            dot5 = sampleDot[5].SnapshotSample(datas.get(5));
            dot6 = sampleDot[6].SnapshotSample(datas.get(6));
            dot7 = sampleDot[7].SnapshotSample(datas.get(7));
            dot8 = sampleDot[8].SnapshotSample(datas.get(8));
            dot9 = sampleDot[9].SnapshotSample(datas.get(9));
            dot10 = sampleDot[10].SnapshotSample(datas.get(10));
            dot11 = sampleDot[11].SnapshotSample(datas.get(11));
            if ((dot0 == null) || dot0.isEmpty()) {
                stepCount = 0;
                return;
            }
            stepCount = dot0.size();
        }
        // erase the strip ahead of the cursor with the background grid
        if (stepCount > 0) {
            Rect src = new Rect();
            if (currentX == 30) {
                // Example: cursor 100 with 12 points copies x 104–136 from backMap; at the start
                // position 30 the strip runs 30–70, so the left edge is included. In the
                // two-column layout the same strip is also cleared in the right column at
                // baseX[6].
                src.set(currentX, 0, currentX + 4 + stepCount + 24, screenHeight);
            } else {
                src.set(currentX + 4, 0, currentX + 4 + stepCount + 20, screenHeight);
            }
            waveCanvas.drawBitmap(backMap, src, src, null);
            if (waveDisplayType == 0) {
                if (currentX == 30) {
                    src.set(baseX[6] + currentX, 0, currentX + 4 + baseX[6] + stepCount + 24, screenHeight);
                } else {
                    src.set(currentX + 4 + baseX[6], 0, currentX + 4 + baseX[6] + stepCount + 20, screenHeight);
                }
                waveCanvas.drawBitmap(backMap, src, src, null);
            }
        }
        if (waveDisplayType == 2) {
            int d = 0;
            for (int j = 0; j < dot13.size(); j++) {
                DrawLeadWave(dot13.get(j), 5, currentX + d);
                d++;
            }
        } else {
            int d = 0;
            for (int j = 0; j < dot0.size(); j++) {
                DrawLeadWave(dot0.get(j), 0, currentX + d);
                DrawLeadWave(dot1.get(j), 1, currentX + d);
                DrawLeadWave(dot2.get(j), 2, currentX + d);
                DrawLeadWave(dot3.get(j), 3, currentX + d);
                DrawLeadWave(dot4.get(j), 4, currentX + d);
                DrawLeadWave(dot5.get(j), 5, currentX + d);
                DrawLeadWave(dot6.get(j), 6, currentX + d);
                DrawLeadWave(dot7.get(j), 7, currentX + d);
                DrawLeadWave(dot8.get(j), 8, currentX + d);
                DrawLeadWave(dot9.get(j), 9, currentX + d);
                DrawLeadWave(dot10.get(j), 10, currentX + d);
                DrawLeadWave(dot11.get(j), 11, currentX + d);
                d++;
            }
        }
        // The surface is locked only when something was drawn. The whole waveMap is copied and
        // lead names are drawn on the surface canvas each time rather than into waveMap, so the
        // canvas field must hold the surface canvas when DrawWaveTag runs.
        if (stepCount > 0) {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(getResources().getColor(R.color.colorWhite));
                canvas.drawBitmap(waveMap, 0, 0, null);
                DrawWaveTag();
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Draws one point of one lead as a one-pixel-wide segment from its previous y, using integer
     * arithmetic. With y = 2100, waveGain 2 and fenbianlv 2, (0 - 2100) / 210 = -10, times 2 is
     * -20, so the point sits 20 pixels above baseY. Any |y| below 210 gives 0 and lies on the
     * baseline.
     */
    private void DrawLeadWave(int y, int currentno, int x) {
        int new_y;
        if (isFirstDrawWave[currentno]) {
            if (y == paceMaker) {
                // pacemaker spike marker
                new_y = oldY[currentno];
                waveCanvas.drawLine(x + 4 + baseX[currentno], oldY[currentno] - 15, x + 4 + baseX[currentno],
                        oldY[currentno] + 15, pacePaint);
            } else {
                new_y = baseY[currentno] + (0 - y) / (105 * waveGain) * fenbianlv;
                waveCanvas.drawLine(x + 4 + baseX[currentno], oldY[currentno], x + 1 + 4 + baseX[currentno],
                        new_y, mPaint);

            }
            oldY[currentno] = new_y;
        } else {
            isFirstDrawWave[currentno] = true;
            if (y == paceMaker) {
                new_y = oldY[currentno];
            } else {
                new_y = baseY[currentno] + (0 - y) / (105 * waveGain) * fenbianlv;
            }
            oldY[currentno] = new_y;
        }
    }

    /**
     * Shows the body picture centred on black, scaled to the surface height, with no electrode
     * dots.
     */
    private void drawBodyLeadReadState() {
        canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            Rect rect1 = new Rect();
            rect1.set((int) side / 2, 0, (int) (bodyPercentW + side / 2), screenHeight);
            canvas.drawBitmap(bodyLeadMap, null, rect1, null);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Draws the body picture with a dot per electrode, radius 6 or 12 pixels depending on
     * fenbianlv; index 9 is drawn green regardless of state. It runs on the Timer thread while any
     * lead is off or contact is settling.
     */
    private void drawBodyLeadSpot() {
        int radiu = 6 * fenbianlv;
        redPaint.setAntiAlias(false);
        greenPaint.setAntiAlias(false);
        canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            Rect rect1 = new Rect();
            rect1.set((int) side / 2, 0, (int) (bodyPercentW + side / 2), screenHeight);
            canvas.drawBitmap(bodyLeadMap, null, rect1, null);
            // red = lead off, green = lead attached
            for (int i = 0; i < bodyLeaData.length; i++) {
                if (bodyLeaData[i]) {
                    canvas.drawCircle(leadX[i], leadY[i], radiu, redPaint);
                } else {
                    canvas.drawCircle(leadX[i], leadY[i], radiu, greenPaint);
                }
            }
            canvas.drawCircle(leadX[9], leadY[9], radiu, greenPaint);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Creates the thirteen decimators, each constructed with 500, and sets the target for the
     * current speed: 125 or 248 divided by waveSpeed + 1, which at the initial step 0 matches
     * waveSpeedChange.
     */
    private void initSampleDot() {
        sampleDot = new SampleDotIntNew[13];
        for (int i = 0; i < 13; i++) {
            sampleDot[i] = new SampleDotIntNew(500);
        }
        if (fenbianlv == 1) {
            initDeSampleDot(125 / (waveSpeed + 1));
        } else {
            initDeSampleDot(248 / (waveSpeed + 1));
        }
    }

    private void initDeSampleDot(int mode) {
        for (int i = 0; i < 13; i++) {
            sampleDot[i].setDesSampleDot(mode);
        }
    }


    /**
     * Rebuilds the baselines for the layout, paints the grid and calibration marks into backMap,
     * then resets waveMap to a copy of it. The shared canvas field points first at backMap and
     * then at waveMap, and the helpers draw on whatever it holds, so this order must stay.
     * Two-column example with height 600: baseY runs 50, 150 … 550 for leads 0–5 and again for
     * leads 6–11, which sit at half width plus 4. One column gives 30, 80 … 580.
     */
    private void DrawBackBmp() {
        if (waveDisplayType == 0) {
            for (int i = 0; i < 12; i++) {
                baseY[i] = ((screenHeight / 12) * 2 * ((i % 6) + 1)) - 50;
            }
            for (int i = 0; i < 12; i++) {
                if (i < 6) {
                    baseX[i] = 0;
                } else {
                    baseX[i] = (screenWidth / 2) + 4;
                }
            }
        } else {
            for (int i = 0; i < 12; i++) {
                baseY[i] = (screenHeight / 12) * (1 + (i % 12)) - 20;
            }
            for (int i = 0; i < 12; i++) {
                baseX[i] = 0;
            }
        }
        canvas = new Canvas(backMap);
        canvas.drawColor(getResources().getColor(R.color.colorWhite));
        // Grid cells are 5 pixels, or 10 when fenbianlv is 2.
        DrawVerticalLine(fenbianlv * 5);
        DrawHorizontalLine(fenbianlv * 5);
        if (waveDisplayType == 0) {
            DrawWaveGain(0, baseY[2] + 20);
            DrawWaveGain(baseX[8], baseY[2] + 20);
        } else {
            DrawWaveGain(0, (int) baseY[5] + 20);
        }
        canvas = new Canvas(waveMap);
        canvas.drawBitmap(backMap, 0, 0, null);
    }

    // calibration pulse marker
    private void DrawWaveGain(int x, int y) {
        canvas.drawLine(4 + x, y + 5, 9 + x, y + 5, greyPaint);
        canvas.drawLine(9 + x, y + 5, 9 + x, y - (20 / waveGain) * 5 * fenbianlv + 5, greyPaint);
        canvas.drawLine(9 + x, y - (20 / waveGain) * 5 * fenbianlv + 5, 19 + x, y - (20 / waveGain) * 5
                * fenbianlv + 5, greyPaint);
        canvas.drawLine(19 + x, y + 5, 19 + x, y - (20 / waveGain) * 5 * fenbianlv + 5, greyPaint);
        canvas.drawLine(19 + x, y + 5, 24 + x, y + 5, greenPaint);
    }

    /**
     * Draws horizontal lines every pix pixels down the height, each across the full width, with
     * every fifth one in the stronger top-grid colour.
     */
    private void DrawVerticalLine(int pix) {
        int j = 0;
        for (int i = 0; i <= screenHeight; i += pix) {
            if (j == 0) {
                canvas.drawLine(4, i + 4, screenWidth + pix, i + 4, topGridPaint);
            } else {
                canvas.drawLine(4, i + 4, screenWidth + pix, i + 4, subGridPaint);
            }
            j++;
            if (j >= 5) {
                j = 0;
            }
        }
    }

    /**
     * Draws the matching vertical lines every pix pixels across the width, again with every fifth
     * one stronger.
     */
    private void DrawHorizontalLine(int pix) {
        int j = 0;
        for (int i = 0; i <= screenWidth; i += pix) {
            if (j == 0) {
                canvas.drawLine(i + 4, 4, i + 4, screenHeight + pix, topGridPaint);
            } else {
                canvas.drawLine(i + 4, 4, i + 4, screenHeight + pix, subGridPaint);
            }
            j++;
            if (j >= 5) {
                j = 0;
            }
        }
    }

    /**
     * Lead names sit just above each baseline, 22 pixels up in two columns and 5 in one; the
     * single-lead layout prints only the chosen lead, at lead 3's place.
     */
    private void DrawWaveTag() {
        greyPaint.setTextSize(18);
        int y = (waveDisplayType == 0) ? 22 : 5;
        if (waveDisplayType == 2) {

            canvas.drawText(leadName[waveSingleDisplay_Switch], baseX[3] + 10, baseY[3] - y, greyPaint);
        } else {
            for (int i = 0; i < 12; i++) {
                canvas.drawText(leadName[i], baseX[i] + 10, baseY[i] - y, greyPaint);
            }
        }
    }

    /**
     * Shows the action popup over the button area; once it is dismissed the add button is shown
     * again. pop is created in initData's post, so it exists only after the first layout.
     */
    private void initPatientAddPopuwindow() {
        int[] location = new int[2];
        popLyt.getLocationOnScreen(location);
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new ColorDrawable(0));
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pop.dismiss();
                addPopTV.setVisibility(View.VISIBLE);
            }
        });
        pop.showAtLocation(popLyt, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    /**
     * Discards the current recording and makes the baseline judge run again.
     */
    private void clearSaveCache() {
        baseLineState = -1;
        bufferAuto.clear();
        saveCount = 0;
    }

    /**
     * Drops queued frames and returns the cursor to the start.
     */
    private void clearCache() {
        synchronized (ecgDataBuffer) {
            ecgDataBuffer.clear();
        }
        currentX = 30;
    }

    private void clearManualBuffer() {
        buf0.clear();
        buf1.clear();
        buf2.clear();
        buf3.clear();
        buf4.clear();
        buf5.clear();
        buf6.clear();
        buf7.clear();
        buf8.clear();
        buf9.clear();
        buf10.clear();
        buf11.clear();
    }



    /**
     * Ends the automatic recording: the connection and drawing stop, and no further frame is
     * recorded.
     */
    private void testOver() {
        stopDataSource();
        isFileSave = false;
        isDrawECGWave = true;

    }

    @Override
    public void getDeviceSerialNo(String str) {
    }

    private int timeHourCount, timeMinuteCount, timeSecondCount;

    /**
     * Per-frame entry from the device parser, which checks contact first. An off frame clears the
     * queues and recording and returns; the first all-good frame starts a two-second reattachment
     * phase and also returns. Other frames are filtered, passed to the baseline judge until it
     * decides and to the heart-rate detector, recorded when enabled, and finally queued for
     * drawing unless the display is paused.
     */
    @Override
    public void GetEcgData(int[] ecgData, int length, boolean[] states,
                           boolean isPace) {
        // any lead off resets the counter of consecutive good samples
        for (int i = 0; i < states.length; i++) {
            // Example with nine flags: an off flag at any position sets lead-off and resets the
            // count to 0, even if earlier flags were good. The next frame with all nine flags good
            // adds 9, which triggers reattachment, and later good frames take the count to 18, 27
            // and on.
            if (states[i]) {
                bodyLeadState = true;
                isRestartDraw = true;
                bodyLeadState_GREEN_First = 0;
                break;
            } else {
                bodyLeadState = false;
                bodyLeadState_GREEN_First++;
            }
        }
        if (bodyLeadState) {
            if (!bodyLeadStateOff) {
                messageHandler.sendEmptyMessage(BODY_LEAD_STATE_OFF);
                messageHandler.removeMessages(DRAW_BODY_LEAD_STATE);
                bodyLeadStateOff = true;
            }
            bodyLeaData = Arrays.copyOf(states, states.length);
            clearCache();
            clearSaveCache();
            return;
        } else if (bodyLeadState_GREEN_First == 9) {
            bodyLeadStateOff = false;
            bodyLeadStateStart = System.currentTimeMillis();
            isDrawECGWave = true;
            bodyLeadState_GREEN = true;
            messageHandler.sendEmptyMessage(DRAW_BODY_LEAD_START);
            bodyLeaData = Arrays.copyOf(states, states.length);
            messageHandler.sendEmptyMessageDelayed(DRAW_BODY_LEAD_STATE, 2000);
            return;
        } else if (bodyLeadState_GREEN_First > 50000) {
            bodyLeadState_GREEN_First = 27;
        }
        // The same array then goes to the baseline judge, the heart-rate detector, the recording
        // buffer and the drawing queue.
        ecgFilter.filter(ecgData, 1, 12);
        if (baseLineState == -1) {
            baseLineState = ecgFilter.isBaseLineStable(ecgData, 1, 12);
        }

        // A positive result is a detected beat: the beep plays and the rate is posted to the
        // label.
        int hr = hrDetect.hrDetect(ecgData, 1, 12);
        if (hr > 0) {
            try {
                if (soundOpen) {
                    sndPool.play(soundPoolId[0], 1, 1, 1, 0, 1);
                }
            } catch (Exception e) {
            }
            Message msg = messageHandler.obtainMessage(HEART_NUM);
            msg.obj = hr;
            messageHandler.sendMessage(msg);
        }

        // Recording waits for a stable baseline or for the start button. saveCount reaches 5000
        // right after pace index 4999 is written, and testOver then clears isFileSave, so index
        // 5000 is never written.
        if (isFileSave && (baseLineState == 0)) {
            if (ECGTEST_STYLE == 0) {
                bufferAuto.add(ecgData);
            }
            if (ECGTEST_STYLE == 0) {
                if (isPace) {
                    paceRecBuffer[saveCount] = 1;
                } else {
                    paceRecBuffer[saveCount] = 0;
                }
            }
            saveCount++;
            // 500 samples per second
            if (saveCount % 500 == 0) {
                // Whole seconds recorded, e.g. frame 2500 gives 5.
                timeSecondCount = saveCount / 500;
                messageHandler.sendEmptyMessage(SAVE_PDFXML_TIMECOUNT);
            }
            // The map carries the on-screen labels, display settings, the recorded frames by
            // reference, the pace flags and the filter offset. Each filter label comes from the
            // view that shows it, e.g. FilterAC from filter1TV. The task reports back through
            // messageHandler, which ExecutorThreadUtils was given.
            if ((saveCount == saveFileTotalCount) && (ECGTEST_STYLE == 0)) {
                testOver();
                List<int[]> autoDatas = bufferAuto;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("Gain", gainTV.getText().toString());
                map.put("Speed", speedTV.getText().toString());
                map.put("FilterBase", filter2TV.getText().toString());
                map.put("FilterMC", filter3TV.getText().toString());
                map.put("FilterAC", filter1TV.getText().toString());
                map.put("FilterLP", filter4TV.getText().toString());
                map.put("waveGain", waveGain);
                map.put("waveSpeed", waveSpeed);
                map.put("waveSingleDisplay_Switch", waveSingleDisplay_Switch);
                map.put("ecgDataBuffer", autoDatas);
                map.put("paceBuffer", paceRecBuffer);
                map.put("filterOffset", ecgFilter.GetFilterOffset());
                eThreadUtils.startAutoTask(map);
            }
        }
        // While the display is paused, frames are neither drawn nor kept for later.
        if (isDrawECGWave) {
            return;
        }
        bufferList.add(ecgData);
        callData_count++;
        // The 16th frame since the last hand-off moves the batch under the lock, so the draw task,
        // which waits for more than ten queued frames, gets a full batch at once.
        if (callData_count > 15) {
            synchronized (ecgDataBuffer) {
                ecgDataBuffer.addAll(bufferList);
                bufferList.clear();
            }
            callData_count = 0;
        }
    }


    /**
     * Maps the stored filter codes to labels: filter1TV shows AC, filter2TV base, filter3TV MC and
     * filter4TV LP. An unknown code leaves its label unchanged.
     */
    private void initFilterTV() {
        if (FilterBase == 2) {
            filter2TV.setText("0.05Hz");
        } else if (FilterBase == 3) {
            filter2TV.setText("0.25Hz");
        } else if (FilterBase == 4) {
            filter2TV.setText("0.50Hz");
        } else if (FilterBase == 1) {
            filter2TV.setText("OFF");
        }
        if (FilterMC == 12) {
            filter3TV.setText("25Hz");
        } else if (FilterMC == 13) {
            filter3TV.setText("35Hz");
        } else if (FilterMC == 14) {
            filter3TV.setText("45Hz");
        } else if (FilterMC == 11) {
            filter3TV.setText("OFF");
        }
        if (FilterAC == 22) {
            filter1TV.setText("50Hz");
        } else if (FilterAC == 23) {
            filter1TV.setText("60Hz");
        } else if (FilterAC == 21) {
            filter1TV.setText("OFF");
        }
        if (FilterLP == 32) {
            filter4TV.setText("75Hz");
        } else if (FilterLP == 33) {
            filter4TV.setText("100Hz");
        } else if (FilterLP == 34) {
            filter4TV.setText("150Hz");
        } else if (FilterLP == 31) {
            filter4TV.setText("OFF");
        } else if (FilterLP == 35) {
            filter4TV.setText("40hz");
        } else if (FilterLP == 36) {
            filter4TV.setText("25Hz");
        }

    }

    /**
     * Builds the filter dialog with each group preset, by child position, from the current code.
     * The dialog cannot be cancelled, so only the confirm button closes it and undoes the pause
     * started in onClick.
     */
    private void showFilterDialog() {
        LayoutInflater factory = this.getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.current_filter_setting,
                (LinearLayout) findViewById(R.id.current_filter_dialog));

        hp_group = (RadioGroup) textEntryView.findViewById(R.id.hp_group);
        mc_group = (RadioGroup) textEntryView.findViewById(R.id.mc_group);
        ac_group = (RadioGroup) textEntryView.findViewById(R.id.ac_group);
        lp_group = (RadioGroup) textEntryView.findViewById(R.id.lp_group);

        if (FilterBase == 2) {
            ((RadioButton) hp_group.getChildAt(0)).setChecked(true);
        } else if (FilterBase == 3) {
            ((RadioButton) hp_group.getChildAt(1)).setChecked(true);
        } else if (FilterBase == 4) {
            ((RadioButton) hp_group.getChildAt(2)).setChecked(true);
        } else if (FilterBase == 1) {
            ((RadioButton) hp_group.getChildAt(3)).setChecked(true);
        }

        if (FilterMC == 12) {
            ((RadioButton) mc_group.getChildAt(0)).setChecked(true);
        } else if (FilterMC == 13) {
            ((RadioButton) mc_group.getChildAt(1)).setChecked(true);
        } else if (FilterMC == 14) {
            ((RadioButton) mc_group.getChildAt(2)).setChecked(true);
        } else if (FilterMC == 11) {
            ((RadioButton) mc_group.getChildAt(3)).setChecked(true);
        }
        if (FilterAC == 22) {
            ((RadioButton) ac_group.getChildAt(0)).setChecked(true);
        } else if (FilterAC == 23) {
            ((RadioButton) ac_group.getChildAt(1)).setChecked(true);
        } else if (FilterAC == 21) {
            ((RadioButton) ac_group.getChildAt(2)).setChecked(true);
        }
        if (FilterLP == 36) {
            ((RadioButton) lp_group.getChildAt(0)).setChecked(true);
        } else if (FilterLP == 35) {
            ((RadioButton) lp_group.getChildAt(1)).setChecked(true);
        } else if (FilterLP == 32) {
            ((RadioButton) lp_group.getChildAt(2)).setChecked(true);
        } else if (FilterLP == 33) {
            ((RadioButton) lp_group.getChildAt(3)).setChecked(true);
        } else if (FilterLP == 34) {
            ((RadioButton) lp_group.getChildAt(4)).setChecked(true);
        } else if (FilterLP == 31) {
            ((RadioButton) lp_group.getChildAt(5)).setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("滤波设置").setIcon(android.R.drawable.btn_star)
                .setView(textEntryView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Each group's checked id sets its code and label, and the code is stored. An
                // unmatched id keeps the previous code, which is still written back.
                if (R.id.hp_005hz == hp_group.getCheckedRadioButtonId()) {
                    FilterBase = 2;
                    filter2TV.setText("0.05Hz");
                } else if (R.id.hp_025hz == hp_group.getCheckedRadioButtonId()) {
                    FilterBase = 3;
                    filter2TV.setText("0.25Hz");
                } else if (R.id.hp_050hz == hp_group.getCheckedRadioButtonId()) {
                    FilterBase = 4;
                    filter2TV.setText("0.50Hz");
                } else if (R.id.hp_off == hp_group.getCheckedRadioButtonId()) {
                    FilterBase = 1;
                    filter2TV.setText("OFF");
                }
                PreferUtils.getIntance().setFilterBase(FilterBase);

                if (R.id.mc_25hz == mc_group.getCheckedRadioButtonId()) {
                    FilterMC = 12;
                    filter3TV.setText("25Hz");
                } else if (R.id.mc_35hz == mc_group.getCheckedRadioButtonId()) {
                    FilterMC = 13;
                    filter3TV.setText("35Hz");
                } else if (R.id.mc_45hz == mc_group.getCheckedRadioButtonId()) {
                    FilterMC = 14;
                    filter3TV.setText("45Hz");
                } else if (R.id.mc_off == mc_group.getCheckedRadioButtonId()) {
                    FilterMC = 11;
                    filter3TV.setText("OFF");
                }
                PreferUtils.getIntance().setFilterMC(FilterMC);
                if (R.id.ac_50hz == ac_group.getCheckedRadioButtonId()) {
                    FilterAC = 22;
                    filter1TV.setText("50Hz");
                } else if (R.id.ac_60hz == ac_group.getCheckedRadioButtonId()) {
                    FilterAC = 23;
                    filter1TV.setText("60Hz");
                } else if (R.id.ac_off == ac_group.getCheckedRadioButtonId()) {
                    FilterAC = 21;
                    filter1TV.setText("OFF");
                }
                PreferUtils.getIntance().setFilterAC(FilterAC);

                if (R.id.lp_75hz == lp_group.getCheckedRadioButtonId()) {
                    FilterLP = 32;
                    filter4TV.setText("75Hz");
                } else if (R.id.lp_100hz == lp_group.getCheckedRadioButtonId()) {
                    FilterLP = 33;
                    filter4TV.setText("100Hz");
                } else if (R.id.lp_150hz == lp_group.getCheckedRadioButtonId()) {
                    FilterLP = 34;
                    filter4TV.setText("150Hz");
                } else if (R.id.lp_off == lp_group.getCheckedRadioButtonId()) {
                    FilterLP = 31;
                    filter4TV.setText("OFF");
                } else if (R.id.lp_40hz == lp_group.getCheckedRadioButtonId()) {
                    FilterLP = 35;
                    filter4TV.setText("40hz");
                } else if (R.id.lp_25hz == lp_group.getCheckedRadioButtonId()) {
                    FilterLP = 36;
                    filter4TV.setText("25Hz");
                }

                PreferUtils.getIntance().setFilterLP(FilterLP);
                // The filter and heart-rate detector restart with the new codes, the display
                // resumes and the ten-second recording starts over.
                ecgFilter.initFilter(FilterBase, FilterMC, FilterAC, FilterLP);
                hrDetect.initHr(10485.76f);
                isDrawECGWave = false;
                initSaveData();
                currentX = 30;
                dialog.dismiss();
            }

        });
        builder.create();
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Restarts the recording counters and timer text. Mode 0 records 5000 frames with a fresh pace
     * buffer; other modes use 30000, with a new pace buffer only in mode 1. Recording still begins
     * only once baseLineState is 0.
     */
    private void initSaveData() {
        timeHourCount = 0;
        timeMinuteCount = 0;
        timeSecondCount = 0;
        saveFileManualCount = 0;
        timeStarTV.setText("10秒");
        if (ECGTEST_STYLE == 0) {
            saveCount = 0;
            saveFileTotalCount = 5000;
            isFileSave = true;
            bufferAuto.clear();
            paceRecBuffer = new int[saveFileTotalCount];
        } else {
            if (ECGTEST_STYLE == 1) {
                paceRecBuffer = new int[30000];
            }
            clearManualBuffer();
            saveFileTotalCount = 30000;
            saveCount = 0;
            isFileSave = true;
        }
    }



}
