/*
 * Shows one tab of reports as a list that is fetched from the server 15 at a time and filtered by
 * a patient-name string. It supports pull-to-refresh, loads more when scrolled to the end, and
 * inflates an empty view from a ViewStub when the first page has no rows. Setup, swipe refresh and
 * incoming EventBus messages all end in getReadReport. Refreshes go through myOnRefresh, which
 * resets the page to 1, cancels requests tagged with this fragment and clears the list first. The
 * request callback advances mPageNum, records mTotalCount from the first page and clears
 * isLoadingMore when it finishes.
 */
package com.quavavo.health.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.activity.PdfViewActivity;
import com.quavavo.health.adapter.ReportAdapter;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.ReportBean;
import com.quavavo.health.bean.ReportItem;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 已阅报告
 */

public class ReadReportFragment extends Fragment implements BaseQuickAdapter.OnItemClickListener {


    /**
     * Used as the log tag for response bodies in getReadReport.
     */
    public static final String TAG = ReadReportFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    /**
     * Next page to request, counting from 1; reset to 1 by every refresh and incremented only
     * after a non-empty page arrives, so after the first page loads it holds 2.
     */
    private int mPageNum = 1;
    /**
     * Total row count taken from the first page's response; load-more stops once the adapter holds
     * this many rows.
     */
    private int mTotalCount;
    private ReportAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Handed to DialogCallback on each request to choose whether a progress dialog is shown; every
     * caller sets it before calling getReadReport.
     */
    private boolean mIsShowDialog = true;
    /**
     * Empty-state view; stays null until a first page comes back empty, because a ViewStub can be
     * inflated only once, later empty results just make it visible again.
     */
    private View mView;
    private ViewStub mViewStub;
    /**
     * Patient-name filter sent with every request; starts empty and is replaced by search events.
     */
    private String mName = "";

    /**
     * Set once the fragment has been created
     */
    protected boolean isCreated = false;

    private Handler mHandler = new Handler();

    /**
     * Reloads the first page without showing the dialog
     */
    private Runnable LOAD_DATA = new Runnable() {
        @Override
        public void run() {
            // Unlike myOnRefresh this does not clear the adapter or cancel requests first; the
            // page-1 branch of the success callback clears the old rows when data arrives.
            mIsShowDialog = false;
            mPageNum = 1;
            getReadReport();
        }
    };


    /**
     * Position of the last visible item, used to detect scrolling to the end of the list
     */
    private int lastVisibleItemPosition;
    /**
     * Blocks a second load-more request while one is in flight; reset in onFinish.
     */
    private boolean isLoadingMore;

    public ReadReportFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        isCreated = true;
    }


    @Override
    public void onDestroyView() {
        // Drops pending requests tagged with this fragment so their callbacks do not run against
        // views that are being destroyed.
        OkGo.getInstance().cancelTag(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 更新列表
     * Update list by EventBus
     *
     * @param event Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // ReportFragment puts this fragment at pager index 0, so page 0 and position 0 mean the
        // event is for this tab.
        if (event.updateReportFramentItem && event.page == 0) {
            myOnRefresh(false);
        }
        // On switching to this tab, sends this tab's current filter back to the search box so it
        // shows the right name, then reloads with the dialog shown.
        if (event.onChangePageRefresh && event.position == 0) {
            MessageEvent msg = new MessageEvent();
            msg.isUpdatePatientName = true;
            msg.name = mName;
            EventBus.getDefault().post(msg);
            myOnRefresh(true);

        }

        // Search submitted in the header while this tab is current: store the new filter and
        // reload from page 1.
        if (event.isUpdateBySearchContent && event.page == 0) {
            mName = event.name;
            myOnRefresh(true);

        }


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_report, container, false);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mViewStub = view.findViewById(R.id.viewStub);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with an empty list; later code edits getData() in place and then calls
        // notifyDataSetChanged.
        mAdapter = new ReportAdapter(R.layout.item_report, new ArrayList<>());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.custom_divider));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        initLoadMoreListener();
        mAdapter.setOnItemClickListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.gray_dark);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myOnRefresh(false);
            }
        });
        // First load shows the dialog because mIsShowDialog starts as true.
        getReadReport();
    }

    /**
     * Cancels before clearing so that a late reply to an older request cannot append stale rows to
     * the emptied list.
     */
    private void myOnRefresh(boolean isShowDialog) {
        mIsShowDialog = isShowDialog;
        mPageNum = 1;
        OkGo.getInstance().cancelTag(this);
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        getReadReport();
    }

    /**
     * 初始化 recyclerView load more listener
     * <p>
     * Init the recyclerView load more listener
     */
    private void initLoadMoreListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The end-of-list check runs only when scrolling comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int total = mRecyclerView.getLayoutManager().getItemCount();

                    if (!isLoadingMore) {
                        // Example: mTotalCount 40 with 30 rows loaded and last visible position 29
                        // (30 minus 1) requests page 3; with 40 rows loaded nothing is requested.
                        if (lastVisibleItemPosition == total - 1
                                && mAdapter.getData().size() < mTotalCount) {
                            isLoadingMore = true;
                            mIsShowDialog = true;
                            getReadReport();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast relies on the LinearLayoutManager installed in onViewCreated.
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * 获取已阅报告列表
     * <p>
     * get data from server
     */
    private void getReadReport() {
        // JSON body: current page number, page size 15, state 2 and the patient-name filter.
        ReportBean bean = new ReportBean();
        bean.setPageNum(mPageNum);
        bean.setPageSize(15);
        ReportBean.Data data = new ReportBean.Data();
        data.setState(2);
        data.setPatientName(mName);
        bean.setData(data);
        Gson gson = new Gson();
        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(bean));
        // Tagging with this fragment lets cancelTag in myOnRefresh and onDestroyView drop the
        // request.
        OkGo.<String>post("https://api.health-app.example/health-facade-app/app/report/diagnosisPage")
                .upRequestBody(requestBody)
                .tag(this)
                .execute(new DialogCallback<String>(getActivity(), getString(R.string.getData), mIsShowDialog) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String resData = response.body();
                        LogUtil.e(TAG, resData);
                        // Only HTTP 200 together with app code 2000 is read as a list; any other
                        // reply shows the empty view only when it answers page 1.
                        if (response.code() == 200) {
                            ReportItem reportItem = JsonUtil.jsonToBean(resData, ReportItem.class);
                            if (reportItem.getCode() == 2000) {
                                List<ReportItem.DataBean.ListBean> data = reportItem.getData().getList();
                                if (data != null && data.size() > 0) {
                                    if (mView != null) {
                                        mView.setVisibility(View.GONE);
                                    }
                                    // For page 1, clear the rows here as well, because the
                                    // LOAD_DATA path reaches this point without clearing first;
                                    // the total is taken only from this page.
                                    if (mPageNum == 1) {
                                        mRefreshLayout.setRefreshing(false);
                                        mAdapter.getData().clear();
                                        mTotalCount = reportItem.getData().getTotal();
                                    }
                                    // Incremented only after rows arrive, so a failed or empty
                                    // request leaves the same page to be asked for again.
                                    mPageNum++;
                                    mAdapter.getData().addAll(data);
                                    mAdapter.notifyDataSetChanged();

                                } else if (mPageNum == 1) {
                                    // An empty later page leaves the list as it is; only an empty
                                    // first page brings up the empty view.
                                    if (mView == null) {
                                        mView = mViewStub.inflate();
                                    } else {
                                        mView.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                if (mPageNum == 1) {
                                    if (mView == null) {

                                        mView = mViewStub.inflate();
                                    } else {
                                        mView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Errors are left to DialogCallback; onFinish still resets the loading
                        // state.
                        super.onError(response);

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Reset whatever the outcome so that load-more can trigger again.
                        isLoadingMore = false;
                        if (mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * 跳转至pdf查看
     * <p>
     * Jump to PdfViewActivity
     *
     * @param adapter  适配器
     * @param view     点击的view
     * @param position 位置
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes the same list the adapter displays.
        ReportItem.DataBean.ListBean baseBean = (ReportItem.DataBean.ListBean) mAdapter.getData().get(position);
        Intent intent = new Intent(getContext(), PdfViewActivity.class);
        // File path, item name and patient name are passed as string extras for the PDF screen.
        intent.putExtra("pdf_path", baseBean.getFilePath());
        intent.putExtra("pdf_type", baseBean.getCureItemName());
        intent.putExtra("patient_name", baseBean.getPatientName());
        startActivity(intent);


    }
}
