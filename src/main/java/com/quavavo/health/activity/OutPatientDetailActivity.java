/*
 * Shows one case history: a header with patient and case details, and a paged list of its
 * inspection items, where each item opens a follow-up screen chosen by its state. initView reads
 * the case id and time from the launching Intent, attaches the header, and starts both
 * getReportsByMedicalId and getMedicalInfo. Pages of 15 are fetched by POST and appended to the
 * adapter's list; pull-to-refresh goes back to page 1, and a scroll listener requests the next
 * page. The listeners and the request callbacks share the paging fields and flags. For a pending
 * item, decideState and then checkDeploymentInfo must both succeed before the prepared Intent is
 * started for a result, and a RESULT_OK from that screen closes this one.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.adapter.OutPatientDetailAdapter;
import com.quavavo.health.bean.MedicalBean;
import com.quavavo.health.bean.OutpatientDetailBean;
import com.quavavo.health.bean.OutpatientReportBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.twelve.ECGTestActivity;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门诊诊查
 */
public class OutPatientDetailActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    public static final String TAG = "OutPatientDetailActivity";
    /**
     * Intent extra keys the caller must set; a missing case id is read as -1 and is still sent in
     * both requests.
     */
    public static final String PATIENT_CASE_HISTORY_ID = "patient_case_history_id";
    public static final String PENDING_TIME = "pending_time";
    /**
     * Request code used by checkDeploymentInfo; onActivityResult finishes this screen only for
     * this code.
     */
    public static final int OUTPATIENT_REQUEST_CODE = 11;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private OutPatientDetailAdapter mAdapter;
    /**
     * 1-based page sent with each report request; it advances only after a page of exactly 15
     * items comes back.
     */
    private int mPageNum = 1;
    private View headerView;
    private int mPatientCaseHistoryId;//病历id
    private String mTime;
    /**
     * While either isRefresh or isLoadingMore is set, the scroll listener starts no request. The
     * current generation's onFinish clears both.
     */
    private boolean isRefresh = false;
    /**
     * Written on every scroll event and read when scrolling stops.
     */
    private int lastVisibleItemPosition;
    private boolean isLoadingMore;
    private boolean mIsShowDialog = true;
    /**
     * Total taken from the page-1 reply. With a total of 40, pages of 15, 15 and 10 arrive; after
     * the third page the list holds 40 and load-more stops.
     */
    private int mTotalCount;
    /**
     * This is advanced by pull-to-refresh. A report response from an earlier generation is ignored.
     */
    private int mRefreshGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outpatient_detail);
        initView();
    }

    private void initView() {
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRecyclerView = findViewById(R.id.recyclerView);
        //获取点击item条目时所传递过来的数据
        Intent intent = getIntent();
        // Falls back to -1 when the extra is absent.
        mPatientCaseHistoryId = intent.getIntExtra(PATIENT_CASE_HISTORY_ID, -1);
        mTime = intent.getStringExtra(PENDING_TIME);

        List<OutpatientReportBean.DataBean.ListBean> list = new ArrayList<>();
        mAdapter = new OutPatientDetailAdapter(R.layout.item_outpatient_report,list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        //创建头布局
        headerView = LayoutInflater.from(this).inflate(R.layout.outpatient_detail_header_view, null);
        mAdapter.addHeaderView(headerView);
        mAdapter.setOnItemClickListener(this);
        //下拉刷新监听
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefresh=true;
                mIsShowDialog=false;
                mRefreshGeneration++;
                mPageNum = 1;
                // The list is emptied right away rather than when page 1 arrives, so old rows are
                // not shown during the refresh.
                mAdapter.getData().clear();
                mAdapter.notifyDataSetChanged();
                getReportsByMedicalId();
            }
        });
        initLoadMoreListener();
        // The two requests run independently: the header fill and the list fill touch different
        // views, so their replies may arrive in either order.
        getReportsByMedicalId();
        getMedicalInfo();
        findViewById(R.id.back).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }
    /**
     * RecyclerView滑动监听
     */
    private void initLoadMoreListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //滚动停止时判断是否需要加载更多
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //获取adapter中的item总数
                    int totalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                    //没有刷新，没有加载更多，如果滑动到最后
                    if (!isRefresh && !isLoadingMore && (lastVisibleItemPosition == totalItemCount - 1) && (mAdapter.getData().size() < mTotalCount)) {
                        isLoadingMore = true;
                        mIsShowDialog=true;
                        getReportsByMedicalId();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                //获取最后一个屏幕可见条目的下标
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                LogUtil.e(TAG, dx + ":" + dy);
            }
        });
    }

    /**
     * 获取病历信息
     */
    private void getMedicalInfo() {
        OkGo.<String>get("https://api.clinic-service.example/health-facade-app/app/inspect/case/getInspectInfo")
                .params("id", mPatientCaseHistoryId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        getMedicalInfo();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String result = response.body();
                        LogUtil.e(TAG, result);
                        // The header is filled only for HTTP 200 with a body code of 2000 and
                        // non-null data; otherwise the header keeps its inflated contents.
                        if (response.code() == 200) {
                            OutpatientDetailBean detailBean = JsonUtil.jsonToBean(result, OutpatientDetailBean.class);
                            if (detailBean.getCode() == 2000) {
                                OutpatientDetailBean.DataBean dataBean = detailBean.getData();
                                if (dataBean != null)
                                    setMedicalListInfo(dataBean);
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
     * 填充病历信息
     */
    private void setMedicalListInfo(OutpatientDetailBean.DataBean detailBean) {

        TextView name = headerView.findViewById(R.id.name);
        TextView gender = headerView.findViewById(R.id.gender);
        TextView age = headerView.findViewById(R.id.age);
        TextView pendingTime = headerView.findViewById(R.id.pendingTime);
        TextView phoneNumber = headerView.findViewById(R.id.phoneNumber);
        TextView idCardNumber = headerView.findViewById(R.id.idCardNumber);
        TextView height = headerView.findViewById(R.id.height);
        TextView weight = headerView.findViewById(R.id.weight);
        TextView medicalHistory = headerView.findViewById(R.id.medicalHistory);
        TextView mainAsk = headerView.findViewById(R.id.mainAsk);
        name.setText(detailBean.getPatientName());
        gender.setText(detailBean.getSexStr());
        age.setText(String.valueOf(detailBean.getAge()));
        // The time comes from the launching Intent, not from the response.
        pendingTime.setText(mTime);
        phoneNumber.setText(detailBean.getMobile());
        idCardNumber.setText(detailBean.getCardNum());
        height.setText(String.valueOf(detailBean.getHeight()));
        weight.setText(String.valueOf(detailBean.getWeight()));
        medicalHistory.setText(detailBean.getPastHistory());
        mainAsk.setText(detailBean.getCaseTitle());
    }

    /**
     * 根据病历id获取报告
     */
    private void getReportsByMedicalId() {
        // Snapshot of the generation taken when the request is built; both callbacks compare
        // against it.
        final int generation = mRefreshGeneration;
        MedicalBean medicalBean = new MedicalBean();
        medicalBean.setPageNum(mPageNum);
        // This size must match the full-page check in onSuccess, which decides whether mPageNum
        // advances.
        medicalBean.setPageSize(15);
        MedicalBean.Data data = new MedicalBean.Data();
        data.setPatientCaseHistoryId(mPatientCaseHistoryId);
        medicalBean.setData(data);
        Gson gson = new Gson();
        //将一个对象转成json字符串
        String mMedicalBeanJson = gson.toJson(medicalBean);
        RequestBody patientRequestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, mMedicalBeanJson);
        OkGo.<String>post("https://api.clinic-service.example/health-facade-app/app/inspect/case/pageInspectCaseHistory")
                .upRequestBody(patientRequestBody)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        getReportsByMedicalId();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // A stale reply is dropped before its body is read, so it can neither
                        // clear nor extend the list.
                        if (generation != mRefreshGeneration) {
                            return;
                        }
                        String result = response.body();
                        LogUtil.e(TAG, result + response.code() + ":" + response.message());
                        if (response.code() == 200) {
                            OutpatientReportBean outpatientReportBean = JsonUtil.jsonToBean(result, OutpatientReportBean.class);
                            if (outpatientReportBean.getCode() == 2000) {
                                List<OutpatientReportBean.DataBean.ListBean> outpatientDetailList = outpatientReportBean.getData().getList();
                                // An empty page leaves the list, the page number and the total
                                // unchanged; the refresh spinner is still stopped in onFinish.
                                if (outpatientDetailList.size() > 0) {
                                    // Page 1 replaces the list and sets the total. After a refresh
                                    // the list was already cleared in onRefresh; clearing it again
                                    // here also covers the first load.
                                    if (mPageNum == 1) {//下拉刷新 或者第一次加载
                                        mTotalCount = outpatientReportBean.getData().getTotal();
                                        mRefreshLayout.setRefreshing(false);
                                        mAdapter.getData().clear();
                                    }
                                    // A short page leaves mPageNum as it is. For example, 10 items
                                    // on page 3 keep mPageNum at 3.
                                    if (outpatientDetailList.size() == 15) {
                                        mPageNum++;
                                    }
                                    mAdapter.getData().addAll(outpatientDetailList);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // A stale onFinish returns before clearing the flags, so the flags stay
                        // set until the newer request's own onFinish runs.
                        if (generation != mRefreshGeneration) {
                            return;
                        }
                        isLoadingMore = false;
                        isRefresh = false;
                        if (mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * 点击item跳转详情界面
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position is used directly as an index into the adapter's data list.
        OutpatientReportBean.DataBean.ListBean detail = mAdapter.getData().get(position);
        int state = detail.getState();
        switch (state) {
            case 0://待检测
                // For a pending item, the Intent is only prepared here; checkDeploymentInfo starts
                // it after both server checks pass.
                Intent intent = new Intent();
                intent.putExtra("cure_item_id", detail.getCureItemId());
                intent.putExtra("patient_info", detail.getPatientId());
                intent.putExtra("inspect_device_dode", detail.getInspectDeviceCode());
                intent.putExtra("inspect_item_code", detail.getCureItemCode());
                intent.putExtra("patient_case_inspect_history_id", detail.getId());
                intent.putExtra("medical_id", mPatientCaseHistoryId);
                intent.putExtra("ready_detect_position", position);
                // The target screen is chosen by the device code. For the first code,
                // PublicUtil.isNotExistSingleDevice() decides between SearchBluetoothActivity and
                // CollectingActivity.
                if (detail.getInspectDeviceCode().equals("JL-S1")) {
                    if (PublicUtil.isNotExistSingleDevice())
                        intent.setClass(this, SearchBluetoothActivity.class);
                    else
                        intent.setClass(this, CollectingActivity.class);
                } else if (detail.getInspectDeviceCode().equals("JL-M12"))
                    intent.setClass(this, ECGTestActivity.class);
                decideState(detail.getId(), detail.getCureItemId(), intent);
                break;
            case 1:
            case 3://查看检测详情
                Intent detailsIntent = new Intent(this, SingleDetailActivity.class);
                detailsIntent.putExtra("detect_time", detail.getTestTime());
                detailsIntent.putExtra("patient_info", detail.getPatientId());
                detailsIntent.putExtra("img_path", detail.getFilePath());
                detailsIntent.putExtra("remark", detail.getRemark());
                detailsIntent.putExtra("medical_id", mPatientCaseHistoryId);
                // Sent as true for both state 1 and state 3.
                detailsIntent.putExtra("is_invalid_data", true);//判断是不是无效数据的判断 true表示无效数据 false 表示有效数据
                startActivity(detailsIntent);
                break;
            case 2://查看报告
                Intent pdfIntent = new Intent(this, PdfViewActivity.class);
                pdfIntent.putExtra("pdf_type", detail.getCureItemName());
                pdfIntent.putExtra("patient_name", detail.getPatientName());
                pdfIntent.putExtra("pdf_path", detail.getFilePath());
                startActivity(pdfIntent);
                break;
            default:
                break;
        }

    }

    /**
     * 判断待检测的状态
     */
    private void decideState(int historyId, int cureItemId, Intent intent) {
        // Both checks must pass in order. A data value of 0 passes the same Intent on to
        // checkDeploymentInfo; any other value goes to showDialog and nothing is started. A body
        // that is not JSON is only printed. A retry repeats the check with the same arguments.
        OkGo.<String>get("https://api.clinic-service.example/health-facade-app/app/inspect/decideState")
                .params("inspectHistoryId", historyId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        decideState(historyId, cureItemId, intent);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String result = response.body();
                        LogUtil.e(TAG, result);
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("code");
                                if (code == 2000) {
                                    int data = jsonObject.optInt("data");
                                    if (data == 0) {
                                        checkDeploymentInfo(cureItemId, intent);
                                    } else {
                                        showDialog(data);
                                    }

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

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the screen started with OUTPATIENT_REQUEST_CODE closes this
        // screen; any other result leaves the list as it was.
        if (requestCode == OUTPATIENT_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * 判断设备是否配置信息
     */
    private void checkDeploymentInfo(int cureItemId, Intent intent) {
        // The prepared Intent is started for a result only when the reply is HTTP 200 with a body
        // code of 2000; any other reply starts nothing. A retry repeats the check with the same
        // Intent.
        OkGo.<String>get("https://api.clinic-service.example/health-facade-app/app/inspect/decideItem")
                .params("cureItemId", cureItemId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        checkDeploymentInfo(cureItemId, intent);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String result = response.body();
                        LogUtil.e(TAG, result);
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("code");
                                if (code == 2000) {
                                    startActivityForResult(intent, OUTPATIENT_REQUEST_CODE);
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

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

}
