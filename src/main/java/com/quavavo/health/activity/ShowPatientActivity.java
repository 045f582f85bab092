/*
 * Shows one patient's details. The list item passed in as the patient_info extra supplies the id;
 * a GET request fetches the full record, and the text views are filled from its data object. The
 * commit button opens AddPatientActivity in update mode with the same bean and position. A
 * RESULT_OK from that screen is passed straight back to this screen's caller, and this screen
 * closes.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.quavavo.health.R;
import com.quavavo.health.bean.DetectStep1Item;
import com.quavavo.health.bean.PatientDetailBean;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPatientActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = ShowPatientActivity.class.getSimpleName();
    public static final int MODIFY_PATIENT_INFO_REQUEST = 10009;
    /**
     * Must be present in the intent: its id is the userId for the request, and the bean is handed
     * on unchanged to the edit screen.
     */
    private DetectStep1Item.DataBean.ListBean mBean;
    private TextView mGender, mBirth, mPhoneNum, mZone, mAddress, mName, mIdCard, mCommit;

    /**
     * -1 when absent; used here only to forward to the edit screen.
     */
    private int mPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_patient);
        Intent intent = getIntent();
        mPosition = intent.getIntExtra("position", -1);
        mBean = (DetectStep1Item.DataBean.ListBean) intent.getSerializableExtra("patient_info");
        mGender = findViewById(R.id.gender);
        mBirth = findViewById(R.id.birth);
        mPhoneNum = findViewById(R.id.phoneNum);
        mIdCard = findViewById(R.id.idCard);
        mName = findViewById(R.id.name);
        mAddress = findViewById(R.id.address);
        mCommit = findViewById(R.id.commit);
        mZone = findViewById(R.id.zone);

        mCommit.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        initData();
    }

    private void initData() {
        // The commit button is relabelled because on this screen it opens editing.
        mCommit.setText(R.string.modify);
        getUserInfo();
    }

    /**
     * 获取患者信息
     */
    private void getUserInfo() {
        String url = "https://api.medapp.example/health-facade-app/app/patientInfo/get";
        GetRequest<String> getRequest = OkGo.get(url);
        getRequest.params("userId", String.valueOf(mBean.getId()));

        // The stored access token is sent as the Authorization header as-is.
        getRequest.headers("Authorization", SPUtil.getInstance(this).getAccessToken());

        getRequest.execute(new DialogCallback<String>(this, getString(R.string.getData)) {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String json = response.body();
                LogUtil.e(TAG, json);
                // Two checks are needed: HTTP status 200, then the body's own code field must
                // equal 2000; anything else leaves the views empty.
                if (200 == response.code()) {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (object.optInt("code") == 2000) {
                            // The data field is extracted as a string and parsed again into the
                            // detail bean.
                            json = object.optString("data");
                            PatientDetailBean.DataBean bean = JsonUtil.jsonToBean(json, PatientDetailBean.DataBean.class);

                            mGender.setText(bean.getSexStr());
                            mBirth.setText(bean.getBirthday());
                            mPhoneNum.setText(bean.getMobile());
                            mIdCard.setText(bean.getCardNum());
                            mName.setText(bean.getPatientName());
                            // The region is province, city and area names concatenated with no
                            // separator.
                            mZone.setText(bean.getProvinceName() + bean.getCityName() + bean.getAreaName());
                            mAddress.setText(bean.getDetailInfo());
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only printed, and the fields stay blank.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Failures are only logged, with message and status code.
                LogUtil.e(TAG, response.message() + ":" + response.code());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == MODIFY_PATIENT_INFO_REQUEST) {
            LogUtil.e(TAG, "================");
            // The editor's result data is passed through unchanged to this screen's caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.commit:

                // The result arrives in onActivityResult under MODIFY_PATIENT_INFO_REQUEST.
                Intent intent = new Intent(this, AddPatientActivity.class);
                intent.putExtra("update_patient_info", true);
                intent.putExtra("patient_info", mBean);
                intent.putExtra("position", mPosition);
                startActivityForResult(intent, MODIFY_PATIENT_INFO_REQUEST);
                break;

        }
    }
}
