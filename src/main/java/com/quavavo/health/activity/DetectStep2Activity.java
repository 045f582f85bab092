/*
 * Collects the vital signs, past history and main complaint for one patient before a detection
 * run, then submits them and moves to the next screen. onCreate loads the quick-pick tab words
 * from the default.json asset, builds two groups of checkable tabs and prefills the form from the
 * server through getMedicalInfo. Checking a tab rewrites the matching text box, and a TextWatcher
 * keeps each "n/100" counter current. The next button runs createMedicalRecord, which checks the
 * fields and either creates a case and hands off through enterNext, or, for device type 4, posts
 * through addMedicalList. A RESULT_OK coming back from either next screen closes this screen with
 * RESULT_OK as well.
 */
package com.quavavo.health.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.bean.DetectListItem;
import com.quavavo.health.bean.DetectStep1Item;
import com.quavavo.health.bean.MedicalRecord;
import com.quavavo.health.bean.OutpatientDetailBean;
import com.quavavo.health.bean.RecordBean;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.twelve.ECGTestActivity;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PxUtils;
import com.quavavo.health.util.SPUtil;
import com.quavavo.health.view.FlowLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DetectStep2Activity extends BaseActivity {

    public static final String TAG = "DetectStep2Activity";
    private FlowLayout mAskFlowLayout;
    /**
     * Starts empty so that if the asset cannot be read, addMedicalTabs adds no tabs instead of
     * failing on a null array.
     */
    private String[] medicalTabs = new String[0];
    private EditText medicalHistory;
    private EditText mainAsk;
    private String[] askTabs = new String[0];
    private EditText mHeight;
    private EditText mWeight;
    private TextView mMedicalNum;
    private TextView mAskNum;
    private TextView mName;
    private TextView mAge;
    private TextView mGender;
    private FlowLayout mMedicalFlowLayout;
    /**
     * Read from the "cure_item_id" extra with -1 as the default, and sent unchanged in the created
     * record.
     */
    private int mCureItemId;
    /**
     * Read from the "medical_id" extra (default -1) and used as the id query parameter when
     * fetching the saved case for prefill.
     */
    private int mPatientCaseHistoryId;
    // 历史病例选中列表
    private List<Integer> mMedicalPos = new ArrayList<>();
    // 主诉选中列表
    private List<Integer> mAskPos = new ArrayList<>();
    /**
     * Stays 0 when neither patient bean arrives in the intent.
     */
    private int mPatientId;
    private LayoutInflater mInflater;
    private String mInspectDeviceCode;
    private String mInspectItemCode;

    /**
     * A single request code is used for every next screen, so onActivityResult handles them all
     * the same way.
     */
    public static final int REQUEST_CODE_NEXT = 10003;
    public static final String HEIGHT = "height";
    public static final String WEIGHT = "weight";
    public static final String INSPECT_HISTORY_ID = "inspect_history_id";
    public static final String PATIENT_CASE_INSPECT_HISTORY_ID = "patient_case_inspect_history_id";
    /**
     * Patient data passed from step one; when present it takes priority over the detect-device
     * list item.
     */
    private DetectStep1Item.DataBean.ListBean mBean;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_step2);
        //读取静态资源
        InputStream inputStream = null;
        BufferedReader br = null;
        try {
            // Only the first line of the asset is read, so the whole JSON object has to sit on one
            // line.
            inputStream = getAssets().open("default.json");
            br = new BufferedReader(new InputStreamReader(inputStream));
            String string = br.readLine();
            LogUtil.e(TAG, string);
            JSONObject jsonObject = new JSONObject(string);
            // optString returns an empty string for a missing key, and splitting that gives one
            // empty element, so one blank tab would be shown.
            medicalTabs = jsonObject.optString("medicalTabs").split(",");
            askTabs = jsonObject.optString("askTabs").split(",");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The input stream and the reader are closed separately, each guarded by its own try,
            // so a failure closing one does not skip the other.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        mAskFlowLayout = findViewById(R.id.mainAskTabs);
        mMedicalFlowLayout = findViewById(R.id.medicalHistoryTabs2);
        medicalHistory = findViewById(R.id.medicalHistory);
        mainAsk = findViewById(R.id.mainAsk);
        mHeight = findViewById(R.id.height);
        mWeight = findViewById(R.id.weight);

        mMedicalNum = findViewById(R.id.medicalNum);
        mAskNum = findViewById(R.id.askNum);
        mName = findViewById(R.id.name);
        mAge = findViewById(R.id.age);
        mGender = findViewById(R.id.gender);

        mInflater = LayoutInflater.from(this);
        Intent intent = getIntent();
        mCureItemId = intent.getIntExtra("cure_item_id", -1);
        mPatientCaseHistoryId = intent.getIntExtra("medical_id", -1);
        // The key strings must match exactly what the screen that starts this one puts into the
        // intent.
        mInspectDeviceCode = intent.getStringExtra("inspect_device_dode");
        mInspectItemCode = intent.getStringExtra("inspect_item_code");
        mBean = (DetectStep1Item.DataBean.ListBean) intent.getSerializableExtra("patient_info2");
        DetectListItem.DataBean.ListBean mListBean = (DetectListItem.DataBean.ListBean) intent.getSerializableExtra("detect_device_data");
        // Header values and mPatientId come from mBean if it is present; the list bean is used
        // only when mBean is null.
        if (mBean != null) {
            mName.setText(mBean.getPatientName());
            mAge.setText(String.valueOf(mBean.getAge()));
            mGender.setText(mBean.getSexName());
            mPatientId = mBean.getId();
        } else if (mListBean != null) {
            mName.setText(mListBean.getPatientName());
            mAge.setText(String.valueOf(mListBean.getAge()));
            mGender.setText(mListBean.getSexStr());
            mPatientId = mListBean.getPatientId();
        }
        findViewById(R.id.nextStep).setOnClickListener(v -> createMedicalRecord());
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // The tab groups are built before the fetch is started, so prefilled text can later
        // overwrite text built from checked tabs.
        addMedicalTabs();
        addAskTabs();

        getMedicalInfo();
        medicalHistory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts every character including spaces, while the tab listeners count trimmed
                // text, so the two counts can differ.
                mMedicalNum.setText(s.toString().length() + "/100");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mainAsk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mAskNum.setText(s.toString().length() + "/100");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 获取信息
     */
    private void getMedicalInfo() {
        // The lambda given to JsonCallback calls this method again; JsonCallback decides when to
        // use it.
        OkGo.<String>get("https://api.health-service.example/health-facade-app/app/inspect/case/getInspectInfo")
                .params("id", mPatientCaseHistoryId)
                .execute(new JsonCallback<String>(() -> getMedicalInfo()) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        LogUtil.e(TAG, body);
                        // The form is filled only when the HTTP status is 200, the body's own code
                        // is 2000 and data is not null; in every other case the fields stay as
                        // they are.
                        if (response.code() == 200) {
                            OutpatientDetailBean outpatientDetailBean = JsonUtil.jsonToBean(body, OutpatientDetailBean.class);
                            if (outpatientDetailBean.getCode() == 2000) {
                                OutpatientDetailBean.DataBean data = outpatientDetailBean.getData();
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

    /**
     * Putting text into the boxes also fires the TextWatchers, which refreshes both counters.
     */
    private void setMedicalListInfo(OutpatientDetailBean.DataBean dataBean) {
        int height = dataBean.getHeight();
        int weight = dataBean.getWeight();
        // A stored value of 0 is shown as an empty field, for example height 0 gives "" and height
        // 172 gives "172", so the required-field check makes the user enter a real value.
        mHeight.setText(height == 0 ? "" : String.valueOf(height));
        mWeight.setText(weight == 0 ? "" : String.valueOf(weight));
        medicalHistory.setText(dataBean.getPastHistory());
        mainAsk.setText(dataBean.getCaseTitle());
    }

    private void addMedicalTabs() {
        for (int i = 0; i < medicalTabs.length; i++) {
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(PxUtils.dpToPx(6, this), PxUtils.dpToPx(5, this), PxUtils.dpToPx(6, this), PxUtils
                    .dpToPx(5, this));
            CheckBox checkBox = (CheckBox) mInflater.inflate(R.layout.item_tab, null);
            checkBox.setText(medicalTabs[i]);
            mMedicalFlowLayout.addView(checkBox, params);
        }
        // mMedicalPos keeps tab indices in the order they were checked, so the text follows that
        // order and not the layout order.
        mMedicalFlowLayout.setListener((view, pos) -> {
            if (view.isChecked()) {
                mMedicalPos.add(pos);
            } else {
                // Casting to Integer makes Java pick List.remove(Object), which removes the value
                // pos; remove(int) would remove by list index instead.
                mMedicalPos.remove((Integer) pos);
            }
            // Example: checking tab 2 and then tab 0 builds "C,A," in the buffer, and the final
            // comma is cut off to give "C,A". Anything typed by hand in the box is replaced.
            if (mMedicalPos.size() > 0) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < mMedicalPos.size(); i++) {
                    stringBuffer.append(medicalTabs[mMedicalPos.get(i)]);
                    stringBuffer.append(",");
                }
                medicalHistory.setText(stringBuffer.substring(0, stringBuffer.length() - 1));
                // The buffer still holds the final comma, so its length minus one equals the
                // length of the text just set, which places the cursor at the end.
                medicalHistory.setSelection(stringBuffer.toString().length() - 1);
                mMedicalNum.setText(medicalHistory.getText().toString().trim().length() + "/100");
            } else {
                // Unchecking the last tab empties the box, so text typed by hand is cleared too.
                medicalHistory.setText("");
                mMedicalNum.setText("0/100");
            }
        });
    }

    private void addAskTabs() {
        // Same steps as addMedicalTabs, but for the main-complaint tabs with slightly narrower
        // side margins.
        for (int i = 0; i < askTabs.length; i++) {
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(PxUtils.dpToPx(5, this), PxUtils.dpToPx(5, this), PxUtils.dpToPx(5, this), PxUtils
                    .dpToPx(5, this));
            CheckBox checkBox = (CheckBox) mInflater.inflate(R.layout.item_tab, null);
            checkBox.setText(askTabs[i]);
            mAskFlowLayout.addView(checkBox, params);
        }
        mAskFlowLayout.setListener((view, pos) -> {
            if (view.isChecked()) {
                mAskPos.add(pos);
            } else {
                // Casting to Integer makes Java remove the value pos, not the element at index
                // pos.
                mAskPos.remove((Integer) pos);
            }
            if (mAskPos.size() > 0) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < mAskPos.size(); i++) {
                    stringBuffer.append(askTabs[mAskPos.get(i)]);
                    stringBuffer.append(",");
                }
                mainAsk.setText(stringBuffer.substring(0, stringBuffer.length() - 1));
                mainAsk.setSelection(stringBuffer.toString().length() - 1);
                mAskNum.setText(mainAsk.getText().toString().trim().length() + "/100");
            } else {
                mainAsk.setText("");
                mAskNum.setText("0/100");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handing RESULT_OK back up lets the whole detection flow close once the following step is
        // done; any other result leaves this screen open.
        if (requestCode == REQUEST_CODE_NEXT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * 进入下一步
     *
     * @param bean
     */
    private void enterNext(RecordBean bean) {
        // Height and weight are passed as the trimmed strings from the fields, and the case
        // history id comes from the createCase response.
        Intent intent = new Intent();
        intent.putExtra("inspect_device_dode", mInspectDeviceCode);
        intent.putExtra("inspect_item_code", mInspectItemCode);
        intent.putExtra("patient_info", mPatientId);
        intent.putExtra(HEIGHT, mHeight.getText().toString().trim());
        intent.putExtra(WEIGHT, mWeight.getText().toString().trim());
        intent.putExtra(PATIENT_CASE_INSPECT_HISTORY_ID, bean.getData().getCaseInspectHistoryId());
        // Type 1 opens the Bluetooth search screen and type 2 the ECG test screen; for any other
        // type the case has been created but no screen is started.
        int type = getIntent().getIntExtra("detect_device_type", 0);
        if (type == 1) {
            intent.setClass(DetectStep2Activity.this, SearchBluetoothActivity.class);
            startActivityForResult(intent, REQUEST_CODE_NEXT);
        } else if (type == 2) {
            intent.setClass(DetectStep2Activity.this, ECGTestActivity.class);
            startActivityForResult(intent, REQUEST_CODE_NEXT);
        }
    }

    /**
     * 提交病例
     */
    private void createMedicalRecord() {
        // The checks run in a fixed order: height, weight, main complaint, past history. The first
        // empty field shows its toast and stops the submit.
        String height = mHeight.getText().toString().trim();
        String weight = mWeight.getText().toString().trim();
        if (TextUtils.isEmpty(height)) {
            Toast.makeText(DetectStep2Activity.this, R.string.heightNotNull, Toast
                    .LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(weight)) {
            Toast.makeText(DetectStep2Activity.this, R.string.weightNotNull, Toast
                    .LENGTH_SHORT).show();
            return;
        }
        String mainAs = mainAsk.getText().toString().trim();
        String historyId = medicalHistory.getText().toString().trim();
        if (TextUtils.isEmpty(mainAs)) {
            Toast.makeText(DetectStep2Activity.this, R.string.mainAskNotNull, Toast
                    .LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(historyId)) {
            Toast.makeText(DetectStep2Activity.this, R.string.historyNotNull, Toast
                    .LENGTH_SHORT).show();
            return;
        }
        LogUtil.e(TAG, mCureItemId + "");
        MedicalRecord medicalRecord = new MedicalRecord();
        medicalRecord.setCaseTitle(mainAs);
        medicalRecord.setCureItemId(mCureItemId);
        // Integer.parseInt throws NumberFormatException unless the trimmed text is a whole number
        // within the int range.
        medicalRecord.setHeight(Integer.parseInt(height));
        medicalRecord.setPastHistory(historyId);
        medicalRecord.setPatientId(mPatientId);
        medicalRecord.setWeight(Integer.parseInt(weight));
        int detect_device_type = getIntent().getIntExtra("detect_device_type", 0);
        // Type 4 does not create a new case; it adds the inspection data to the existing case
        // through addMedicalList.
        if (detect_device_type == 4) {
            addMedicalList(height, weight, medicalRecord);
            return;
        }
        Gson gson = new Gson();
        LogUtil.e(TAG, gson.toJson(medicalRecord));
        // The record goes to the server as a Gson JSON body, so the JSON keys come from the
        // MedicalRecord field names.
        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson
                .toJson(medicalRecord));
        OkGo.<String>post("https://api.health-service.example/health-facade-app/app/inspect/createCase")
                .upRequestBody(requestBody)
                .execute(new DialogCallback<String>(
                        DetectStep2Activity.this,
                        getString(R.string.committing),
                        () -> createMedicalRecord()) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        LogUtil.e(TAG, body + response.code() + ":" + response.message());
                        // A non-200 status gives no toast here; only a 200 with a body code other
                        // than 2000 shows the server's msg.
                        if (response.code() == 200) {
                            RecordBean recordBean = JsonUtil.jsonToBean(body, RecordBean.class);
                            if (recordBean.getCode() == 2000) {
                                enterNext(recordBean);
                            } else {
                                Toast.makeText(DetectStep2Activity.this, recordBean.getMsg(), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                });
    }

    /**
     * medicalRecord is not part of the request; it is only forwarded to DetectInfoActivity when
     * the call succeeds.
     */
    private void addMedicalList(String height, String weight, MedicalRecord medicalRecord) {
        TempList list = new TempList();
        list.setCaseTitle(mainAsk.getText().toString().trim());
        list.setHeight(Integer.parseInt(height));
        list.setPastHistory(medicalHistory.getText().toString().trim());
        list.setWeight(Integer.parseInt(weight));
        // The case id is read from the intent again instead of from mPatientCaseHistoryId, but
        // both come from the same extra with the same -1 default.
        list.setPatientCaseHistoryId(getIntent().getIntExtra("medical_id", -1));
        Gson gson = new Gson();
        LogUtil.e(TAG, gson.toJson(list));
        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson
                .toJson(list));
        OkGo.<String>post("https://api.health-service.example/health-facade-app/app/inspect/case/addInspectCase")
                .upRequestBody(requestBody)
                .headers("Authorization", SPUtil.getInstance(this).getAccessToken())
                .execute(new DialogCallback<String>(DetectStep2Activity.this, getString(R.string.committing), () ->
                        addMedicalList(height, weight, medicalRecord)) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        LogUtil.e(TAG, body + response.code() + ":" + response.message());
                        if (response.code() == 200) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(body);
                                // A missing "code" field makes optInt return 0, which counts as a
                                // failure and shows the msg field.
                                if (jsonObject.optInt("code") == 2000) {
                                    Intent intent = new Intent(DetectStep2Activity.this, DetectInfoActivity.class);
                                    // Passing the record as an extra needs MedicalRecord to be
                                    // Serializable or Parcelable.
                                    intent.putExtra("medical_record", medicalRecord);
                                    intent.putExtra("medical_id", getIntent().getIntExtra("medical_id", -1));
                                    startActivityForResult(intent, REQUEST_CODE_NEXT);
                                } else {
                                    Toast.makeText(DetectStep2Activity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // If the body is not valid JSON, the toast shows the HTTP message
                                // and status code instead of a server message.
                                Toast.makeText(DetectStep2Activity.this, response.message() + ":" + response.code(), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                });
    }

    /**
     * Request body for addInspectCase. Gson turns the field names into the JSON keys, so renaming
     * a field changes the request.
     */
    class TempList {
        private String caseTitle;
        private int height;
        private String pastHistory;
        private int patientCaseHistoryId;
        private int weight;

        public String getCaseTitle() {
            return caseTitle;
        }

        public void setCaseTitle(String caseTitle) {
            this.caseTitle = caseTitle;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public String getPastHistory() {
            return pastHistory;
        }

        public void setPastHistory(String pastHistory) {
            this.pastHistory = pastHistory;
        }

        public int getPatientCaseHistoryId() {
            return patientCaseHistoryId;
        }

        public void setPatientCaseHistoryId(int patientCaseHistoryId) {
            this.patientCaseHistoryId = patientCaseHistoryId;
        }
    }
}
