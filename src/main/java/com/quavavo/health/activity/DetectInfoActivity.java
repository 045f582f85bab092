/*
 * Lets the user pick inspection items for a patient case and submit them. onCreate sets up a
 * RecyclerView over DetectInfoAdapter and fetches the available items. The items are appended to
 * the adapter's list, or a placeholder inflated from a ViewStub is shown if none come back. The
 * complete button collects the checked items' cureItemIds and posts them as JSON with the case
 * history id. A body code of 2000 opens a dialog whose choices both return RESULT_OK and close the
 * screen. Each request's RetryCallback reissues it by calling the same method again.
 */
package com.quavavo.health.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.adorkable.iosdialog.AlertDialog;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.adapter.DetectInfoAdapter;
import com.quavavo.health.bean.DetectTypes;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测项目选择的页面
 */
public class DetectInfoActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "DetectInfoActivity";
    //判断是否有数据带过来的一个标志
    public static final int INVALID_DATA = -111111;
    public static final String MEDICAL_RECORD = "medical_record";
    private RadioGroup mGroup;
    private RadioButton mSingle;
    private RadioButton mTwelve;
    private int mSingleCureItemId;
    private int mTwelveCureItemId;
    /**
     * Starts at INVALID_DATA and takes the single or twelve item id when a radio button is
     * checked.
     */
    private int mCureItemId = INVALID_DATA;
    private DetectInfoAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mView;
    private ViewStub mViewStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_info);
        mGroup = findViewById(R.id.group);
        mSingle = findViewById(R.id.single);
        mTwelve = findViewById(R.id.twelve);
        mViewStub = findViewById(R.id.viewStub);
        mRecyclerView = findViewById(R.id.recyclerView);
        // Starts with an empty mutable list; getDetectType appends fetched items to it in place.
        mAdapter = new DetectInfoAdapter(R.layout.item_detect_info, new ArrayList<>());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mGroup.setOnCheckedChangeListener(this);
        getDetectType();
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.completePending).setOnClickListener(this);
    }

    //获取可选的检测项目
    private void getDetectType() {
        // Sent without an Authorization header, unlike the submit request.
        OkGo.get("https://api.ecg-service.example/health-facade-app/app/inspect/checkItems")
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        // Reissues the same request; items from a later success are appended to
                        // those already listed.
                        getDetectType();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String json = response.body();
                        LogUtil.e(TAG, json);
                        // Both the HTTP status 200 and the body code 2000 are required. Any other
                        // result leaves the list unchanged. The error body JsonCallback puts in
                        // place (data {}, not a list) reads as null.
                        if (response.code() == 200) {
                            DetectTypes detectTypes = JsonUtil.jsonToBean(json, DetectTypes.class);
                            if (detectTypes != null && detectTypes.getCode() == 2000) {
                                List<DetectTypes.DataBean> data = detectTypes.getData();
                                if (data != null && data.size() > 0) {
                                    // Hides the empty placeholder if an earlier empty response
                                    // inflated it.
                                    if (mView != null) {
                                        mView.setVisibility(View.GONE);
                                    }
                                    // The adapter's own list is extended in place, so
                                    // notifyDataSetChanged is enough to show the new rows.
                                    List<DetectTypes.DataBean> localData = mAdapter.getData();
                                    localData.addAll(data);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    // A ViewStub can be inflated only once, so the inflated view
                                    // is kept in mView instead of inflating again.
                                    if (mView == null) {
                                        mView = mViewStub.inflate();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // Errors are only logged; the list stays as it was.
                        LogUtil.e(TAG, response.message() + ":" + response.code());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.completePending:
                // With nothing checked the handler stops here with a toast, so no request goes out
                // with an empty list.
                List<Integer> cureItemIds = getIds();
                if (cureItemIds.size() == 0) {
                    Toast.makeText(this, R.string.selectDetectProject, Toast.LENGTH_SHORT).show();
                    return;
                }
                //发送请求，完成检测项目选择
                completePending(cureItemIds);
                break;
            default:
        }
    }


    /**
     * Gathers the cureItemId of every checked item in display order. For example, items with ids
     * 3, 5 and 8 where 3 and 8 are checked give [3, 8].
     */
    private List<Integer> getIds() {
        List<DetectTypes.DataBean> data = mAdapter.getData();
        List<Integer> cureItemIds = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            DetectTypes.DataBean dataBean = data.get(i);
            boolean checked = dataBean.isChecked();
            if (checked) {
                cureItemIds.add(dataBean.getCureItemId());
            }
        }

        return cureItemIds;
    }

    //完成检测选择
    private void completePending(final List<Integer> cureItemIds) {
        // -1 is sent as the case history id when the intent has no medical_id.
        int medical_id = getIntent().getIntExtra("medical_id", -1);
        TempClass tempClass = new TempClass();
        tempClass.setCureItemIds(cureItemIds);
        LogUtil.e(TAG, cureItemIds.toString());
        tempClass.setPatientCaseHistoryId(medical_id);
        // Gson writes TempClass by its field names, e.g.
        // {"cureItemIds":[3,8],"patientCaseHistoryId":42}.
        Gson gson = new Gson();
        String json = gson.toJson(tempClass);

        RequestBody body = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, json);
        // The body is raw JSON, and the access token from SPUtil goes in the Authorization header.
        OkGo.<String>post("https://api.ecg-service.example/health-facade-app/app/inspect/case/finishInspect")
                .upRequestBody(body)
                .headers("Authorization", SPUtil.getInstance(this).getAccessToken())
                .execute(new DialogCallback<String>(this, getString(R.string.committing), new RetryCallback() {
                    @Override
                    public void retry() {
                        // Retries with the same id list captured by the first call.
                        completePending(cureItemIds);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String json = response.body();
                        LogUtil.e(TAG, json + response.code() + ":" + response.message());
                        // Only HTTP 200 is parsed. A body code of 2000 opens the completion
                        // dialog, and any other code, including a missing one that reads as 0,
                        // toasts the server's msg. Unparsable JSON is only printed.
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                int code = jsonObject.optInt("code");
                                if (code == 2000) {
                                    showDialog();
                                } else {
                                    String msg = jsonObject.optString("msg");
                                    showMsg(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }

    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Non-cancelable, so the user must choose. Yes posts a MessageEvent with isJumpDetectingList
     * before returning RESULT_OK, and no returns RESULT_OK without it; both close the screen.
     */
    private void showDialog() {
        String msg = getResources().getString(R.string.stepFour);
        new AlertDialog(this).init().setCancelable(false).setTitle(getString(R.string.tips)).setMsg(msg)
                .setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //发送EventBus,回来刷新检测列表
                        MessageEvent messageEvent = new MessageEvent();
                        messageEvent.isJumpDetectingList = true;
                        EventBus.getDefault().post(messageEvent);
                        setResult(RESULT_OK);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.no2), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        }).show();
    }

    //选择单导还是十二导
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Copies the id matching the checked radio button into mCureItemId; any other id leaves it
        // unchanged.
        switch (checkedId) {
            case R.id.single:
                mCureItemId = mSingleCureItemId;
                break;
            case R.id.twelve:
                mCureItemId = mTwelveCureItemId;
                break;
            default:
        }
    }

    /**
     * Serialised by Gson in completePending, so renaming a field changes the JSON key the server
     * receives.
     */
    class TempClass {
        private List<Integer> cureItemIds;
        private int patientCaseHistoryId;

        public List<Integer> getCureItemIds() {
            return cureItemIds;
        }

        public void setCureItemIds(List<Integer> cureItemIds) {
            this.cureItemIds = cureItemIds;
        }

        public int getPatientCaseHistoryId() {
            return patientCaseHistoryId;
        }

        public void setPatientCaseHistoryId(int patientCaseHistoryId) {
            this.patientCaseHistoryId = patientCaseHistoryId;
        }
    }
}
