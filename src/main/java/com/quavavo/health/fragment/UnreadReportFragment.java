/*
 * Shows one paged list of reports for a single report state, taken from the fragment's arguments.
 * The first page loads when the view is created. Later pages load when scrolling stops on the last
 * row, and only while fewer rows are shown than the reply's total. EventBus events from the parent
 * can trigger a quiet refresh, a refresh after a tab switch, or a new patient-name search; each
 * resets to page 1, cancels requests in flight and clears the rows. A tapped row opens
 * SingleDetailActivity with that row's values.
 */
package com.quavavo.health.fragment;

import android.content.Intent;
import android.os.Bundle;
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
import com.quavavo.health.activity.SingleDetailActivity;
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

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 未诊断 (state 1) 和无效数据 (state 3) 报告: the same paged list as ReadReportFragment for one
 * report state. A row opens the test's detail screen.
 */
public class UnreadReportFragment extends Fragment implements BaseQuickAdapter.OnItemClickListener {

    public static final String TAG = UnreadReportFragment.class.getSimpleName();
    /**
     * Argument key under which getInstance stores the report state.
     */
    public static final String STATE = "state";

    private RecyclerView mRecyclerView;
    /**
     * Next page to request. It starts at 1, grows only after a page with rows, and goes back to 1
     * on every refresh.
     */
    private int mPageNum = 1;
    /**
     * Set from total only when page 1 arrives; the scroll listener compares the row count against
     * it.
     */
    private int mTotalCount;
    private ReportAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Passed to DialogCallback to decide whether a loading dialog shows. Swipe refresh and quiet
     * refresh set it false; search, tab switch and load-more set it true.
     */
    private boolean mIsShowDialog = true;
    /**
     * Empty view, inflated from mViewStub the first time a first page comes back empty. A ViewStub
     * inflates only once, so later calls just toggle this view's visibility.
     */
    private View mView;
    private ViewStub mViewStub;
    /**
     * Name filter sent with every request. It starts empty and is replaced by search events for
     * this tab.
     */
    private String mName = "";
    private int mState;
    /**
     * This tab's index in ReportFragment's pager: state 1 is tab 1, state 3 tab 2.
     */
    private int mPage;
    /**
     * Updated in onScrolled and read when scrolling stops.
     */
    private int lastVisibleItemPosition;
    /**
     * Set when a load-more request starts and cleared in onFinish, so a second idle scroll cannot
     * request the same page again.
     */
    private boolean isLoadingMore;

    /**
     * Passes the state through the fragment's arguments, so the framework gives it back when it
     * recreates the fragment.
     */
    public static Fragment getInstance(int state) {
        UnreadReportFragment fragment = new UnreadReportFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(STATE, state);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public UnreadReportFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to come from getInstance; the arguments bundle carries the state.
        mState = getArguments().getInt(STATE);
        // Example: state 3 gives page 2; state 1, or any other state, gives page 1.
        mPage = mState == 3 ? 2 : 1;
        // Registered here and unregistered in onDestroy, so events keep arriving for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // Cancels requests tagged with this fragment before its views go, so a late reply does not
        // reach views that no longer exist.
        OkGo.getInstance().cancelTag(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // A quiet refresh for this tab, with no loading dialog.
        if (event.updateReportFramentItem && event.page == mPage) {
            myOnRefresh(false);
        }
        // Switching to this tab puts its own name filter back into the shared search field.
        if (event.onChangePageRefresh && event.position == mPage) {
            MessageEvent msg = new MessageEvent();
            msg.isUpdatePatientName = true;
            msg.name = mName;
            EventBus.getDefault().post(msg);
            myOnRefresh(true);
        }
        // Stores the new name before refreshing, so page 1 of the new search uses it.
        if (event.isUpdateBySearchContent && event.page == mPage) {
            mName = event.name;
            myOnRefresh(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the same layout as the read-report list: a recycler view, a stub for the empty view
        // and a swipe-refresh layout.
        View view = inflater.inflate(R.layout.fragment_read_report, container, false);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mViewStub = view.findViewById(R.id.viewStub);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new ReportAdapter(R.layout.item_report, new ArrayList<>());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.custom_divider));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        initLoadMoreListener();
        mAdapter.setOnItemClickListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.gray_dark);
        // No dialog here, since the swipe spinner already shows progress; onFinish stops the
        // spinner.
        mRefreshLayout.setOnRefreshListener(() -> myOnRefresh(false));
        // Loads page 1 with the dialog, because mIsShowDialog starts true.
        getReport();
    }

    private void myOnRefresh(boolean isShowDialog) {
        mIsShowDialog = isShowDialog;
        mPageNum = 1;
        // Cancels any page still loading, so a reply meant for the old list or the old filter
        // cannot be appended after the reset.
        OkGo.getInstance().cancelTag(this);
        // Clears the rows at once, so the list shows empty while page 1 loads.
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        getReport();
    }

    private void initLoadMoreListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Checks only when scrolling stops, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int total = mRecyclerView.getLayoutManager().getItemCount();
                    // Example: 15 rows shown, a total of 40, and the last visible position is 14
                    // (15 − 1), so page 2 is requested. With 40 of 40 rows shown, nothing is
                    // requested.
                    if (!isLoadingMore && lastVisibleItemPosition == total - 1
                            && mAdapter.getData().size() < mTotalCount) {
                        isLoadingMore = true;
                        mIsShowDialog = true;
                        getReport();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                // Records the last row at least partly visible, which the idle check above
                // compares with the final position.
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * 获取报告列表: page mPageNum of this tab's state, filtered by mName.
     */
    private void getReport() {
        ReportBean bean = new ReportBean();
        bean.setPageNum(mPageNum);
        // Fixed page size of 15; together with mTotalCount it decides how many pages are fetched.
        bean.setPageSize(15);
        ReportBean.Data data = new ReportBean.Data();
        data.setState(mState);
        data.setPatientName(mName);
        bean.setData(data);
        // Sent as a JSON body, with keys taken from ReportBean's field names.
        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, new Gson().toJson(bean));
        OkGo.<String>post("https://api.health-app.example/health-facade-app/app/report/diagnosisPage")
                .upRequestBody(requestBody)
                .tag(this)
                .execute(new DialogCallback<String>(getActivity(), getString(R.string.getData), mIsShowDialog) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String resData = response.body();
                        LogUtil.e(TAG, resData);
                        // Rows are read only when the HTTP status is 200 and the reply's own code
                        // is 2000; anything else leaves the list as it is.
                        if (response.code() == 200) {
                            ReportItem reportItem = JsonUtil.jsonToBean(resData, ReportItem.class);
                            List<ReportItem.DataBean.ListBean> list = null;
                            if (reportItem != null && reportItem.getCode() == 2000) {
                                list = reportItem.getData().getList();
                            }
                            if (list != null && list.size() > 0) {
                                if (mView != null) {
                                    mView.setVisibility(View.GONE);
                                }
                                // Page 1 replaces whatever is shown, and it is the only page whose
                                // total is kept.
                                if (mPageNum == 1) {
                                    mAdapter.getData().clear();
                                    mTotalCount = reportItem.getData().getTotal();
                                }
                                // Advances only after a page with rows, so a page that fails or
                                // comes back empty is asked for again with the same number.
                                mPageNum++;
                                mAdapter.getData().addAll(list);
                                mAdapter.notifyDataSetChanged();
                            } else if (mPageNum == 1) {
                                // Nothing for this state: the empty view.
                                mAdapter.notifyDataSetChanged();
                                // Inflates the stub the first time the list is empty, and after
                                // that only shows the view again.
                                if (mView == null) {
                                    mView = mViewStub.inflate();
                                } else {
                                    mView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs when the request ends whether it succeeded or failed, so the
                        // load-more guard and the swipe spinner are always reset.
                        isLoadingMore = false;
                        if (mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * 查看检测详情, as the case detail screen does for the same states.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // position indexes the adapter's rows, the same list the replies are appended to.
        ReportItem.DataBean.ListBean bean = mAdapter.getData().get(position);
        Intent intent = new Intent(getContext(), SingleDetailActivity.class);
        intent.putExtra("detect_time", bean.getTestTime());
        intent.putExtra("img_path", bean.getFilePath());
        intent.putExtra("remark", bean.getRemark());
        // The case id goes under "medical_id" for the detail screen.
        intent.putExtra("medical_id", bean.getPatientCaseHistoryId());
        // Every row opened from this fragment is flagged this way, whatever its state.
        intent.putExtra("is_invalid_data", true);
        startActivity(intent);
    }
}
