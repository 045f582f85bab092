/*
 * Form screen that adds or edits a patient. onCreate reads the intent extras to pick the mode; in
 * edit mode getUserInfo fetches the stored details into the form and keeps them in mDetail. Clicks
 * open a date picker, the ID-card scanner (after a camera permission check) or the signature
 * screen, and onActivityResult copies their results into the form. commit validates the fields,
 * builds a PatientMedicalBean and picks a URL by mode. save then posts it as JSON and finishes
 * with RESULT_OK when the reply code is 2000.
 */
package com.quavavo.health.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.bean.DetectStep1Item;
import com.quavavo.health.bean.PatientDetailBean;
import com.quavavo.health.bean.PatientMedicalBean;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Calendar;
import java.util.Locale;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增/修改就诊人.
 * Add mode (PatientFragment): "medical_id" and "quick_jie_zhen"; with quick_jie_zhen the new
 * patient is entered into that case (inspect/case/addPatientInfo), otherwise only saved.
 * Edit mode (ShowPatientActivity): "update_patient_info" true, "patient_info" and "position",
 * which go back with RESULT_OK.
 */
public class AddPatientActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "AddPatientActivity";
    /**
     * Both request codes are told apart in onActivityResult.
     */
    public static final int REQUEST_SCAN_ID_CARD = 10010;
    public static final int REQUEST_SIGNATURE = 10011;
    /**
     * When the health.server property is set, MyApplication's interceptor sends these URLs to that
     * server, keeping their path and query.
     */
    public static final String URL_ADD = "https://api.medapp.example/health-facade-app/app/patientInfo/add";
    public static final String URL_UPDATE = "https://api.medapp.example/health-facade-app/app/patientInfo/update";
    public static final String URL_ADD_TO_CASE = "https://api.medapp.example/health-facade-app/app/inspect/case/addPatientInfo";

    private EditText mName, mPhoneNum, mIdCard, mAddress;
    private TextView mBirth, mSignature;
    private RadioButton mMale, mFemale;
    /**
     * Default false makes the screen an add form.
     */
    private boolean mIsUpdate;
    private boolean mIsQuick;
    /**
     * Defaults to 0 when absent and is only used for the quick-entry case request.
     */
    private int mMedicalId;
    /**
     * Defaults to -1 and is sent back only in edit mode.
     */
    private int mPosition;
    /**
     * Its id keys both the detail fetch and the update. In edit mode it must be present, because
     * getUserInfo and commit read its id without a null check.
     */
    private DetectStep1Item.DataBean.ListBean mBean;
    /**
     * The stored details of the patient being edited; its region is sent back unchanged.
     */
    private PatientDetailBean.DataBean mDetail;
    /**
     * Empty until SignatureActivity returns; afterwards they hold whatever extras it returned.
     */
    private String mSignImageName = "";
    private String mSignImagePath = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_patient);
        Intent intent = getIntent();
        mIsUpdate = intent.getBooleanExtra("update_patient_info", false);
        mIsQuick = intent.getBooleanExtra("quick_jie_zhen", false);
        mMedicalId = intent.getIntExtra("medical_id", 0);
        mPosition = intent.getIntExtra("position", -1);
        mBean = (DetectStep1Item.DataBean.ListBean) intent.getSerializableExtra("patient_info");

        mName = findViewById(R.id.name);
        mMale = findViewById(R.id.male);
        mFemale = findViewById(R.id.female);
        mBirth = findViewById(R.id.birth);
        mPhoneNum = findViewById(R.id.phoneNum);
        mIdCard = findViewById(R.id.idCard);
        mAddress = findViewById(R.id.address);
        mSignature = findViewById(R.id.signature);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.commit).setOnClickListener(this);
        findViewById(R.id.scanIdCard).setOnClickListener(this);
        mBirth.setOnClickListener(this);
        mSignature.setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(mIsUpdate ? R.string.modifyPatientTitle : R.string.addPatientTitle);
        // Only edit mode loads data; in add mode the form starts blank and mDetail stays null.
        if (mIsUpdate) {
            getUserInfo();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.birth:
                selectBirth();
                break;
            case R.id.scanIdCard:
                // Permission is requested on each tap; the scanner opens only when the camera is
                // granted.
                new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(granted -> {
                    if (granted) {
                        startActivityForResult(new Intent(this, ScanIdCardActivity.class), REQUEST_SCAN_ID_CARD);
                    } else {
                        Toast.makeText(this, R.string.agreeCameroRequest, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.signature:
                startActivityForResult(new Intent(this, SignatureActivity.class), REQUEST_SIGNATURE);
                break;
            case R.id.commit:
                commit();
                break;
            default:
                break;
        }
    }

    private void selectBirth() {
        Calendar calendar = Calendar.getInstance();
        // The picker's month is zero-based, hence month + 1; month 0 day 5 becomes "-01-05" after
        // the four-digit year.
        DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) ->
                mBirth.setText(String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at today, so a future birthday cannot be chosen.
        dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the form as it was.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SCAN_ID_CARD) {
            // ScanIdCardActivity returns "姓名：<name>\n身份证号:<number>\n".
            String[] lines = data.getStringExtra("OCRResult").split("\n");
            // With fewer than two lines nothing is filled in.
            if (lines.length >= 2) {
                mName.setText(afterColon(lines[0]));
                mIdCard.setText(afterColon(lines[1]));
            }
        } else if (requestCode == REQUEST_SIGNATURE) {
            mSignImageName = data.getStringExtra("sign_image_name");
            mSignImagePath = data.getStringExtra("sign_image_path");
            mSignature.setText(R.string.signed);
        }
    }

    private static String afterColon(String line) {
        // Takes the later of the full-width and ASCII colon positions; with neither present the
        // index is -1, so the whole trimmed line is returned. "ID:123" gives "123".
        int index = Math.max(line.indexOf('：'), line.indexOf(':'));
        return line.substring(index + 1).trim();
    }

    /**
     * 获取患者信息 (edit mode) and fill in the form.
     */
    private void getUserInfo() {
        // Sends the passed item's id as "userId".
        OkGo.<String>get("https://api.medapp.example/health-facade-app/app/patientInfo/get")
                .params("userId", String.valueOf(mBean.getId()))
                .execute(new DialogCallback<String>(this, getString(R.string.getData)) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        LogUtil.e(TAG, response.body());
                        // Non-200 replies, and replies whose code is not 2000, leave the form
                        // unfilled.
                        if (response.code() != 200) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response.body());
                            if (object.optInt("code") == 2000) {
                                // Kept so that commit can send the stored region fields back
                                // unchanged.
                                mDetail = JsonUtil.jsonToBean(object.optString("data"), PatientDetailBean.DataBean.class);
                                if (mDetail != null) {
                                    mName.setText(mDetail.getPatientName());
                                    // Male is checked only when the sex text equals the male
                                    // string resource; any other value checks female.
                                    mMale.setChecked(getString(R.string.male).equals(mDetail.getSexStr()));
                                    mFemale.setChecked(!mMale.isChecked());
                                    mBirth.setText(mDetail.getBirthday());
                                    mPhoneNum.setText(mDetail.getMobile());
                                    mIdCard.setText(mDetail.getCardNum());
                                    mAddress.setText(mDetail.getDetailInfo());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void commit() {
        // Values are trimmed, so input that is only spaces counts as empty.
        String name = mName.getText().toString().trim();
        String birth = mBirth.getText().toString().trim();
        String phone = mPhoneNum.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.patientNameNotNull, Toast.LENGTH_SHORT).show();
            return;
        }
        // One of the two radio buttons must be checked; no default is set.
        if (!mMale.isChecked() && !mFemale.isChecked()) {
            Toast.makeText(this, R.string.patientSexNotNull, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(birth)) {
            Toast.makeText(this, R.string.patientBirthNotNull, Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone number is optional but must pass isChinaPhoneLegal when entered.
        if (!TextUtils.isEmpty(phone) && !PublicUtil.isChinaPhoneLegal(phone)) {
            Toast.makeText(this, R.string.wrongPhoneFormat, Toast.LENGTH_SHORT).show();
            return;
        }
        PatientMedicalBean bean = new PatientMedicalBean();
        if (mIsUpdate) {
            // The id is set only for updates; without it the server request adds a new record.
            bean.setId(mBean.getId());
        }
        bean.setPatientName(name);
        // Sex is coded 1 for male and 2 for female.
        bean.setSex(mMale.isChecked() ? 1 : 2);
        bean.setBirthday(birth);
        bean.setMobile(phone);
        bean.setCardNum(mIdCard.getText().toString().trim());
        bean.setDetailInfo(mAddress.getText().toString().trim());
        // mDetail is null in add mode or when the fetch failed; the region fields are then not set
        // on the bean.
        if (mDetail != null) {
            bean.setProvinceId(mDetail.getProvinceId());
            bean.setProvinceName(mDetail.getProvinceName());
            bean.setCityId(mDetail.getCityId());
            bean.setCityName(mDetail.getCityName());
            bean.setAreaId(mDetail.getAreaId());
            bean.setAreaName(mDetail.getAreaName());
        }
        bean.setSignImageName(mSignImageName);
        bean.setSignImagePath(mSignImagePath);
        // Update takes precedence over quick entry. Only quick entry attaches the case id and uses
        // the case URL; otherwise the patient is simply added.
        String url = URL_ADD;
        if (mIsUpdate) {
            url = URL_UPDATE;
        } else if (mIsQuick) {
            bean.setPatientCaseHistoryId(mMedicalId);
            url = URL_ADD_TO_CASE;
        }
        save(url, bean);
    }

    private void save(String url, PatientMedicalBean bean) {
        // The whole bean is serialised with Gson and sent as a JSON body rather than as form
        // parameters.
        RequestBody body = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, new Gson().toJson(bean));
        OkGo.<String>post(url)
                .upRequestBody(body)
                .execute(new DialogCallback<String>(this, getString(R.string.committing)) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        LogUtil.e(TAG, response.body());
                        if (response.code() != 200) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // 2000 is the success code; any other code shows the server's "msg"
                            // and keeps the screen open.
                            if (jsonObject.optInt("code") == 2000) {
                                Intent intent = new Intent();
                                // Edit mode returns the list position with the same item object
                                // that was passed in. Add mode returns an empty intent.
                                if (mIsUpdate) {
                                    intent.putExtra("position", mPosition);
                                    intent.putExtra("patient_info", mBean);
                                }
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(AddPatientActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // An unparsable reply is only printed; the screen stays open with no
                            // message.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
