/*
 * Shows one inspection record. The photo path, detection time, weight, height and remark arrive as
 * intent extras. getMedicalInfo then fetches the case by "medical_id" to fill in name, sex and
 * age, and it also replaces height and weight. showImg loads the photo either from the remote
 * store or from a local file, and tapping the photo opens it in a zoomable PhotoView dialog. Both
 * the on-screen back button and the hardware back key go through sendMsg, which posts a
 * MessageEvent and sets RESULT_OK before finishing.
 */
package com.quavavo.health.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.quavavo.health.R;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.OutpatientDetailBean;
import com.quavavo.health.bean.PatientDetailBean;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleDetailActivity extends BaseActivity {
    public static final String TAG = "SingleDetailActivity";

    private TextView mAge;
    private TextView mSex;
    private TextView mName;
    private TextView mTitle;
    private TextView mWeight;
    private TextView mHeight;
    private TextView mDetectTime;
    private ImageView mPhoto;
    private TextView mTips;
    private String imgPath;
    public static final String WEIGHT = "weight";
    public static final String HEIGHT = "height";
    public static final String REMARK = "remark";
    /**
     * Case id from "medical_id". It is -1 when the extra is absent and is sent unchanged as the
     * "id" query parameter.
     */
    private int mPatientCaseHistoryId;
    public static final String IMG_PATH = "img_path";
    public static final String IS_INVALID_DATA = "is_invalid_data";
    /**
     * When true, the event posted on leaving carries isUpdate false.
     */
    private boolean mIsInvalidData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_detail);
        Intent intent = getIntent();
        intent.getIntExtra("patient_info", -1);
        mPatientCaseHistoryId = intent.getIntExtra("medical_id", -1);
        String detectTime = intent.getStringExtra("detect_time");
        imgPath = intent.getStringExtra(IMG_PATH);
        String weight = intent.getStringExtra(WEIGHT);
        String height = intent.getStringExtra(HEIGHT);
        mIsInvalidData = intent.getBooleanExtra(IS_INVALID_DATA, false);
        String remark = intent.getStringExtra(REMARK);
        mPhoto = (ImageView) findViewById(R.id.img);
        mName = (TextView) findViewById(R.id.name);
        mDetectTime = (TextView) findViewById(R.id.detectTime);
        mAge = (TextView) findViewById(R.id.age);
        mSex = (TextView) findViewById(R.id.sex);
        mWeight = (TextView) findViewById(R.id.weight);
        mHeight = (TextView) findViewById(R.id.height);
        mTips = (TextView) findViewById(R.id.tips);
        mTitle = (TextView) findViewById(R.id.title);
        // The remark is shown after the localized remark label; an empty or missing remark leaves
        // the tips view as the layout set it.
        if (!TextUtils.isEmpty(remark)) {
            mTips.setText(getString(R.string.remark) + remark);
        }
        mDetectTime.setText(detectTime);
        if (!TextUtils.isEmpty(weight)) {
            // Intent values get unit suffixes, e.g. "65" shows as "65kg". setMedicalListInfo later
            // overwrites these with bare numbers from the server.
            mWeight.setText(weight + "kg");
        }

        if (!TextUtils.isEmpty(height)) {
            mHeight.setText(height + "cm");
        }

        showImg(mPhoto);
        // The on-screen back button follows the same path as the hardware back key.
        findViewById(R.id.back).setOnClickListener(v -> sendMsg());
        getMedicalInfo();
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(SingleDetailActivity.this);

                View view1 = LayoutInflater.from(SingleDetailActivity.this).inflate(R.layout.dialog_img, null);
                // The image wraps its width while its height fills the dialog.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view1.setLayoutParams(lp);
                PhotoView photoView = (PhotoView) view1.findViewById(R.id.photoView);
                // Loads the same imgPath, so a missing path also leaves the zoom view empty.
                showImg(photoView);
                dialog.setContentView(view1);
                dialog.show();
            }
        });
    }

    /**
     * Paths starting with "oss" are treated as keys on the remote object store and prefixed with
     * its base URL; any other path is loaded as a local file. An empty or null path loads nothing,
     * and the view keeps its current content.
     */
    private void showImg(ImageView imageView) {
        if (!TextUtils.isEmpty(imgPath)) {
            if (imgPath.startsWith("oss")) {
                Glide.with(this).load(Uri.parse("https://oss.app.example/" + imgPath)).into(imageView);
            } else {
                Glide.with(this).load(new File(imgPath)).into(imageView);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }

    private void sendMsg() {
        MessageEvent event = new MessageEvent();
        // isUpdate is the inverse of the invalid-data flag. position echoes
        // "ready_detect_position", or -1 when that extra is absent.
        event.isUpdate = !mIsInvalidData;
        event.position = getIntent().getIntExtra("ready_detect_position", -1);
        EventBus.getDefault().post(event);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key-down, so the default handling cannot finish the activity without
        // the event being posted.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            sendMsg();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取就诊信息
     */
    private void getMedicalInfo() {
        LogUtil.e(TAG, mPatientCaseHistoryId + "--------------");
        GetRequest<String> request = OkGo.<String>get("https://api.app.example/health-facade-app/app/inspect/case/getInspectInfo").params("id", mPatientCaseHistoryId);

        request.execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                // The retry hook issues the same request again.
                getMedicalInfo();
            }
        }) {
            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
                String result = response.body();
                LogUtil.e(TAG, result);
                if (response.code() == 200) {
                    // HTTP 200 alone is not enough: the body's own code must be 2000 and data must
                    // be non-null before any view changes.
                    OutpatientDetailBean bean = JsonUtil.jsonToBean(result, OutpatientDetailBean.class);
                    if (bean.getCode() == 2000) {
                        OutpatientDetailBean.DataBean data = bean.getData();
                        if (data != null) {
                            setMedicalListInfo(data);
                        }
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtil.e(TAG, response.message() + ":" + response.code());
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    private void setMedicalListInfo(OutpatientDetailBean.DataBean data) {
        int height = data.getHeight();
        String height_ = String.valueOf(height);
        int weight = data.getWeight();
        String weight_ = String.valueOf(weight);
        // A zero from the server clears the field rather than showing "0". It also removes any kg
        // or cm text set from the intent.
        mHeight.setText(height == 0 ? "" : height_);
        mWeight.setText(weight == 0 ? "" : weight_);
        mSex.setText(data.getSexStr());
        // Age is shown as the plain number from the server, e.g. "42".
        mAge.setText(String.valueOf(data.getAge()));
        mName.setText(data.getPatientName());
    }

    /**
     * Year-month-day pattern used by getUserInfo to parse the birthday field.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Loads the patient profile by user id with the stored access token, then fills in sex, name,
     * and an age computed from the birthday. As in getMedicalInfo, it needs HTTP 200 and a JSON
     * code of 2000, and it reads the profile from the "data" string of that object.
     */
    private void getUserInfo(int userId) {
        GetRequest<String> request = OkGo.<String>get("https://api.app.example/health-facade-app/app/patientInfo/get").params("userId", String.valueOf(userId))
                .headers("Authorization", SPUtil.getInstance(this).getAccessToken());
        request.execute(new DialogCallback<String>(this,getString(R.string.getData)) {
            @Override
            public void onSuccess( final Response<String> response) {
                super.onSuccess(response);
                String result = response.body();
                LogUtil.e(TAG, result);


                if (200 == response.code()) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.optInt("code") == 2000) {
                            PatientDetailBean.DataBean data = JsonUtil.jsonToBean(object.optString("data"), PatientDetailBean.DataBean.class);
                            mSex.setText(data.getSexStr());
                            try {
                                // If the birthday is not in sdf's format, ParseException is
                                // printed and age stays unchanged; the name below is still set.
                                mAge.setText(PublicUtil.getAgeByBirth(sdf.parse(data.getBirthday())) + "");
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            mName.setText(data.getPatientName());

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtil.e(TAG, response.message() + ":" + response.code());
            }

        });

    }
}
