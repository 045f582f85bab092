/*
 * Shows a paged list of notices fetched by POSTing a JSON page request of 15 items per page.
 * Pull-to-refresh resets to page 1. Scrolling to the last item when the scroll settles loads the
 * next page, as long as fewer items are loaded than the total the server reported. mPageNum,
 * mTotalCount, isRefresh and isLoadingMore are shared between the listeners and the network
 * callback, and onFinish clears the two flags. Tapping a notice marks it read when needed. A
 * notice awaiting a check goes through two chained GETs, decideState then checkDeploymentInfo,
 * before a measurement screen opens. A diagnosed notice opens its report in PdfViewActivity.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.adapter.NotifyInfoAdapter;
import com.quavavo.health.bean.NotifyBean;
import com.quavavo.health.bean.NotifyBodyBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.twelve.ECGTestActivity;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the adapter's item click listener; see onItemClick.
 */
public class QueryNotifyActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    public static final String TAG = QueryNotifyActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private ViewStub mViewStub;
    private NotifyInfoAdapter mAdapter;
    /**
     * True while a pull-to-refresh request is running. It blocks load-more so the two requests
     * cannot both change the page number.
     */
    private boolean isRefresh = false;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Set just before a next-page request and cleared in onFinish, so one scroll cannot queue a
     * second request for the same page.
     */
    private boolean isLoadingMore;
    /**
     * Total item count read from the first page of a response; load-more stops once the adapter
     * holds this many items.
     */
    private int mTotalCount;
    /**
     * Empty-state view inflated from the ViewStub. It stays null until page 1 first comes back
     * empty.
     */
    private View mView;
    /**
     * Next page to request. It starts at 1, resets to 1 on refresh and goes up by one after each
     * non-empty page.
     */
    private int mPageNum = 1;
    /**
     * Updated on every scroll event and read when scrolling becomes idle.
     */
    private int lastVisibleItemPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_notify);
        mViewStub = findViewById(R.id.viewStub);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        initData();
    }

    private void initData() {
        // The adapter starts with an empty list. Later pages change that same list through getData
        // and then notify the adapter.
        mAdapter = new NotifyInfoAdapter(this, R.layout.item_notify, new ArrayList<>());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
        // First load, with mPageNum at 1 and isRefresh false, so the reply is handled as page 1.
        getNotifyInfo();

        mRefreshLayout.setColorSchemeResources(R.color.gray_dark);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting mPageNum to 1 makes onSuccess reread the total and clear the old items,
                // so the fresh page replaces the list instead of adding to it.
                isRefresh = true;
                mPageNum = 1;
                getNotifyInfo();
            }
        });
        initLoadMoreListener();
    }

    private void initLoadMoreListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int itemCount = mRecyclerView.getLayoutManager().getItemCount();
                    // Example: with 15 items loaded, itemCount is 15 and the last visible index
                    // must be 14. If mTotalCount is 40, then 15 < 40 and page 2 is requested.
                    if (!isRefresh && !isLoadingMore && lastVisibleItemPosition == (itemCount - 1)) {
                        if (mAdapter.getData().size() < mTotalCount) {
                            isLoadingMore = true;
                            getNotifyInfo();
                        }
                    }
                }

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast holds because initData installs a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void getNotifyInfo() {
        // The request body carries pageNum, a page size of 15 and an empty Data object, serialized
        // with Gson.
        NotifyBodyBean notifyBodyBean = new NotifyBodyBean();
        notifyBodyBean.setPageNum(mPageNum);
        // Stores the page number sent with this request, for comparison when the reply arrives.
        final int page = mPageNum;
        notifyBodyBean.setPageSize(15);
        NotifyBodyBean.Data data = new NotifyBodyBean.Data();
        notifyBodyBean.setData(data);
        Gson gson =new Gson();
        String json = gson.toJson(notifyBodyBean);
        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, json);
        OkGo.<String>post("https://api.vendor.example/health-push-notice/notice/page")
                .upRequestBody(requestBody)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        getNotifyInfo();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // a refresh came between: this reply is for a page no longer asked for
                        if (page != mPageNum) return;
                        String jsonData = response.body();
                        LogUtil.e(TAG,jsonData + response.code() + ":" + response.message());
                        if (response.code() == 200) {
                            NotifyBean notifyBean = JsonUtil.jsonToBean(jsonData, NotifyBean.class);
                            // A page counts only if it parses, has code 2000 and a non-null,
                            // non-empty list; anything else takes the empty branch.
                            if (notifyBean != null && notifyBean.getCode() == 2000 && notifyBean.getData().getList() != null && notifyBean.getData().getList().size() > 0) {
                                // On page 1 the list is cleared before adding, and the refresh
                                // spinner is stopped.
                                if (mPageNum == 1) {
                                    mTotalCount = notifyBean.getData().getTotal();
                                    mRefreshLayout.setRefreshing(false);
                                    mAdapter.getData().clear();
                                }
                                if (mView != null) {
                                    mView.setVisibility(View.GONE);
                                }
                                // Moves to the next page only after a successful page: after page
                                // 1, mPageNum is 2, so the next load-more asks for page 2.
                                mPageNum++;
                                mAdapter.getData().addAll(notifyBean.getData().getList());
                                mAdapter.notifyDataSetChanged();

                            } else {
                                // A ViewStub can be inflated only once; after that the view is shown
                                // again.
                                if (mPageNum == 1) {
                                    // Only an empty page 1 shows the empty view. An empty later
                                    // page leaves the list and mPageNum unchanged.
                                    if (mView == null) mView = mViewStub.inflate();
                                    else mView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        LogUtil.e(TAG, response.code() + ":" + response.body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Clearing both flags here, at the end of the request, lets the next
                        // scroll or pull start a new request.
                        isLoadingMore = false;
                        isRefresh = false;
                        mRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter position indexes directly into the adapter's data list.
        NotifyBean.DataBean.ListBean listBean = mAdapter.getData().get(position);
        NotifyBean.DataBean.ListBean.ExtrasBean extras = listBean.getExtras();
        // An isRead of 1 sends the read request. On success markRead sets it to 0, so tapping
        // again does not send it again.
        if (1 == listBean.getIsRead()) {
            markRead(listBean.getNoticeId(), position);
        }
        if ("WAIT_CHECK".equals(extras.getHistoryState())) {
            Intent intent = new Intent();
            // userId and historyId are parsed with Integer.parseInt, which throws
            // NumberFormatException if they are not numeric.
            intent.putExtra("patient_info", Integer.parseInt(listBean.getUserId()));
            intent.putExtra("inspect_device_dode", extras.getInspectDeviceCode());
            intent.putExtra("inspect_item_code", extras.getCureItemCode());
            intent.putExtra("medical_id", extras.getPatientCaseHistoryId());
            intent.putExtra("patient_case_inspect_history_id", Integer.parseInt(extras.getHistoryId()));
            // The device code picks the target screen. For "JL-S1",
            // PublicUtil.isNotExistSingleDevice chooses between the Bluetooth search and
            // collecting screens. "JL-M12" goes to ECGTestActivity.
            if (extras.getInspectDeviceCode().equals("JL-S1")) {
                if (PublicUtil.isNotExistSingleDevice()) {
                    intent.setClass(this, SearchBluetoothActivity.class);
                } else {
                    intent.setClass(this, CollectingActivity.class);
                }
            } else if (extras.getInspectDeviceCode().equals("JL-M12")) {
                intent.setClass(this, ECGTestActivity.class);
            }
            // No class is set for any other device code, so the component is null and nothing is
            // requested or started.
            if (intent.getComponent() != null) {
                // The cure item id travels through decideState as deployAllocationId and then
                // reaches checkDeploymentInfo.
                decideState(Integer.parseInt(extras.getHistoryId()), extras.getCureItemId(), intent);
            }
        }
        if ("ALREADY_DIAGNOSIS".equals(extras.getHistoryState())){
            // A diagnosed notice opens its report, passing the file path, the cure item name as
            // the title and the patient name.
            Intent intent = new Intent(this, PdfViewActivity.class);
            intent.putExtra(PdfViewActivity.PDF_PATH, extras.getFilePath());
            intent.putExtra(PdfViewActivity.PDF_TYPE, extras.getCureItemName());
            intent.putExtra(PdfViewActivity.PATIENT_NAME, extras.getPatientName());
            startActivity(intent);
        }
    }

    /**
     * First step of the check chain: GETs the state for inspectHistoryId. A data of 0 continues to
     * checkDeploymentInfo with the same intent; any other value shows the completeDetect toast.
     * Retry repeats the call with the same arguments.
     */
    private void decideState(int historyId, int deployAllocationId, Intent intent) {
        String url = "https://api.vendor.example/health-facade-app/app/inspect/decideState";

        OkGo.<String>get(url)
                .params("inspectHistoryId", historyId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        decideState(historyId, deployAllocationId, intent);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        LogUtil.e(TAG, body);
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // optInt returns 0 when a key is missing or not a number. So a
                                // missing code is never 2000, while a missing data counts as 0 and
                                // the chain continues.
                                int code = jsonObject.optInt("code");
                                if (code == 2000) {
                                    int data = jsonObject.optInt("data");
                                    if (data == 0) {
                                        checkDeploymentInfo(deployAllocationId, intent);
                                    } else {
                                        Toast.makeText(QueryNotifyActivity.this, R.string.completeDetect, Toast.LENGTH_SHORT).show();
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

    /**
     * Second step: GETs decideItem for the cure item id. Only code 2000 starts the prepared
     * intent; any other code or a parse failure shows nothing.
     */
    private void checkDeploymentInfo(int deployId, Intent intent) {
        String url = "https://api.vendor.example/health-facade-app/app/inspect/decideItem";

        OkGo.<String>get(url)
                .params("cureItemId", deployId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        checkDeploymentInfo(deployId, intent);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        LogUtil.e(TAG, body);
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                int code = jsonObject.optInt("code");
                                if (2000 == code) {
                                    startActivity(intent);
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

    /**
     * POSTs the notice id to change its read status. position is the index at tap time and is used
     * unchanged when the reply arrives.
     */
    private void markRead(long id, int position) {
        String url = "https://api.vendor.example/health-push-notice/notice/modifyReadStatus";
        OkGo.<String>post(url)
                .params("noticeId", id)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        markRead(id, position);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        LogUtil.e(TAG, "onSuccess=" + body + ":" + response.code());
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                int code = jsonObject.optInt("code");
                                if (code == 2000) {
                                    // Passes -1 to SPUtil.setMsgCount once the server accepts the
                                    // change.
                                    SPUtil.getInstance(QueryNotifyActivity.this).setMsgCount(-1);
                                    NotifyBean.DataBean.ListBean listBean = mAdapter.getData().get(position);
                                    // Updates the local item and redraws only that row, so the
                                    // list matches the server without a reload.
                                    listBean.setIsRead(0);
                                    mAdapter.notifyItemChanged(position);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }
}
