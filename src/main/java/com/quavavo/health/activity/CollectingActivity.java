/*
 * Hosts the data-collection screen. It copies patient and inspection extras from the launching
 * intent into a CollectFragment's arguments and adds that fragment on first creation. It then
 * reacts to MessageEvent posts on the main thread: an event either restarts a one-minute countdown
 * shown in mLeftTime or shows the heart rate with a matching percentage ring. Leaving through the
 * back view or the back key posts a MessageEvent with isPositiveQuit set. The screen is kept awake
 * while in front, and the countdown timer is cancelled on destroy.
 */
package com.quavavo.health.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavo.health.R;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.fragment.CollectFragment;
import com.quavavo.health.view.PercentLemon;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 数据采集的页面
 */
public class CollectingActivity extends BaseActivity {
    TextView mLeftTime;
    private TextView mHeartRate;
    private PercentLemon mCirclePercentView;
    private String mInspectDeviceCode;
    private String mInspectItemCode;
    private int mPatientId;
    private int mCaseInspectHistoryId;
    private Toast toast;
    public static final String TAG = "CollectingActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collecting);
        mLeftTime = (TextView) findViewById(R.id.leftTime);
        mHeartRate = (TextView) findViewById(R.id.heartRate);
        mCirclePercentView = (PercentLemon) findViewById(R.id.circlePercentView);

        //取出必要的参数
        getParams_2();
        //指定采集界面
        Intent intent = getIntent();
        // The device parcelable is forwarded unchanged to the fragment under the same key, and is
        // null if the caller sent none.
        BluetoothDevice intentDevice = intent.getParcelableExtra("bluetooth_device");
        CollectFragment collectFragment = new CollectFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("bluetooth_device",intentDevice);
        // mPatientId is boxed to an Integer to be stored as Serializable under patient_info, and
        // is -1 when the intent lacks it.
        bundle.putSerializable("patient_info", mPatientId);
        // Keys here must match the spelling used when reading the intent in getParams_2,
        // inspect_device_dode included.
        bundle.putString("inspect_device_dode", mInspectDeviceCode);
        bundle.putString("inspect_item_code", mInspectItemCode);
        bundle.putInt("patient_case_inspect_history_id", mCaseInspectHistoryId);
        // Extras that getParams_2 does not read are copied straight across, with -1 for a missing
        // int and null for a missing string.
        bundle.putInt("medical_id",getIntent().getIntExtra("medical_id",-1));
        bundle.putString("height",getIntent().getStringExtra("height"));
        bundle.putString("weight",getIntent().getStringExtra("weight"));
        bundle.putInt("ready_detect_position",getIntent().getIntExtra("ready_detect_position",-1));
        collectFragment.setArguments(bundle);
        // On recreation the fragment manager restores the fragment already added, so adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    collectFragment).commit();
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the back key: the quit event is posted, then the screen closes.
                sendMsg();
                finish();
            }
        });
    }

    /**
     * Missing int extras become -1 and missing strings null.
     */
    private void getParams_2() {
        Intent intent = getIntent();
        mInspectDeviceCode = intent.getStringExtra("inspect_device_dode");
        mInspectItemCode = intent.getStringExtra("inspect_item_code");
        mPatientId = intent.getIntExtra("patient_info", -1);
        mCaseInspectHistoryId = intent.getIntExtra("patient_case_inspect_history_id", -1);
    }

    /**
     * Current countdown timer; replaced on each count event and cancelled on destroy.
     */
    Timer mTimer;
    /**
     * Seconds left in the countdown, decremented on the timer thread and read on the main thread.
     */
    int mTotalSeconds = TIME;
    public static final int TIME = 60;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // A count event restarts the countdown at 60 seconds. A cancelled Timer cannot be
        // scheduled again, so a fresh one replaces it.
        if (event.isCount) {
            mTotalSeconds = 60;
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // First tick after one second, then every second: 60 becomes 59 and shows 00:59. From
            // 9 down a zero is padded in, so 9 shows 00:09. At 0 it shows 00:00 and the timer is
            // cancelled.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTotalSeconds--;
                    //因为TimerTask的run方法是在子线程执行的，所以需要在主线程执行UI
                    runOnUiThread(() -> {
                        if (mTotalSeconds < 10) {
                            mLeftTime.setText("00:0" + mTotalSeconds);
                            if (mTotalSeconds == 0) {
                                mTimer.cancel();
                            }
                        } else {
                            mLeftTime.setText("00:" + mTotalSeconds);
                        }
                    });
                }
            }, 1000, 1000);
        } else {
            int heartRate = event.heartRate;
            // Only rates from 1 to 355 are shown; anything else, 0 included, shows ---.
            if (heartRate >= 1 && heartRate <= 355) {
                // The ring gets the rate as a truncated whole percentage of 355: a rate of 71
                // gives 20, and 355 gives 100.
                mHeartRate.setText(heartRate + "");
                //百分比设定
                mCirclePercentView.setPercent((int) (heartRate * 1.0f / 355 * 100));
            } else {
                mHeartRate.setText("---");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 with RESULT_OK is acted on: this screen passes RESULT_OK on to its
        // own caller and closes.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * Announces a user-initiated exit by posting a MessageEvent with isPositiveQuit set.
     */
    private void sendMsg() {
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.isPositiveQuit = true;
        EventBus.getDefault().post(messageEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Posts the quit event on the key press and still returns the default handling, so back
        // closes the screen as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent
                .ACTION_DOWN) {
            sendMsg();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 保持屏幕常亮
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 清除屏幕常亮
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer thread so no tick updates views after the screen is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Shows a long toast from any thread. One Toast is reused, so a new message replaces the
     * current text rather than queueing another toast.
     */
    public void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call creates the toast; later calls only update its text.
                if (toast == null) {
                    toast = Toast.makeText(CollectingActivity.this, message, Toast.LENGTH_LONG);
                }
                toast.setText(message);
                toast.show();
            }
        });
    }
}
