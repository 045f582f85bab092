/*
 * Shows the list of cases waiting for a check and starts a check from it. When the view is
 * created, it asks one endpoint which device types are offered and shows the single-lead button
 * for JL-S1 and the twelve-lead button for JL-M12. It also loads the first page of waiting cases,
 * filtered by the patient-name box. The search action, the empty-box watcher, pull-to-refresh,
 * EventBus refresh events and the scroll listener share the paging state (mPageNum, mTotalCount,
 * isLoadingMore, isRefresh), and all of them feed getPreparingDetectList. Tapping a case asks
 * decideState first, which either shows a step prompt or goes on to checkDeploymentInfo, and only
 * a body code of 2000 there launches the prepared Intent.
 */
package com.quavavo.health.fragment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.adorkable.iosdialog.AlertDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.activity.CollectingActivity;
import com.quavavo.health.activity.DetectStep1Activity;
import com.quavavo.health.activity.QueryNotifyActivity;
import com.quavavo.health.activity.SearchBluetoothActivity;
import com.quavavo.health.adapter.PreparingDetectListAdapter;
import com.quavavo.health.bean.DetectListItem;
import com.quavavo.health.bean.DetectTypes;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.PatientBean;
import com.quavavo.health.bean.PushMsgBean;
import com.quavavo.health.callback.DialogCallback;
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
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own text watcher, as the click listener for both type buttons and as the adapter's
 * item click listener, so those callbacks are the methods of this class.
 */
public class DetectFragment extends Fragment implements TextWatcher, View.OnClickListener, BaseQuickAdapter.OnItemClickListener{
    private RecyclerView mRecyclerView;
    // ViewStub。当搜索为空时，显示的布局。调用 inflate 或 setVisibility 的api时才会去解析布局文件。

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The adapter's data list is the page store: replies clear it or append to it directly,
     * followed by notifyDataSetChanged.
     */
    private PreparingDetectListAdapter mAdapter;
    /**
     * Inflated at most once into mView, because a ViewStub can only be inflated once; later empty
     * results only toggle mView's visibility.
     */
    private ViewStub mViewStub;
    private TextView mSingleType,mTwelveType;
    /**
     * Values put under the DETECT_DEVICE_TYPE extra: 1 by the single-detect button and 2 by the
     * twelve-detect button.
     */
    public static final int DETECT_DEVICE_TYPE_SINGLE = 1;
    public static final int DETECT_DEVICE_TYPE_TWELVE = 2;
    public static final int NONE = 3;
    public static final int DETECT_QUICK_JIE_ZHEN = 4;//急诊
    public static final String DETECT_DEVICE_TYPE = "detect_device_type";
    /**
     * Under this key a type-button press sends a DetectTypes.DataBean, but a tapped case sends a
     * DetectListItem list row, so the receiver gets one of two types here.
     */
    public static final String DETECT_DEVICE_DATA = "detect_device_data";

    /**
     * Set only when a getDetectType reply arrives with HTTP 200; requestPermission reads its data
     * when a type button is pressed.
     */
    private DetectTypes mDetectTypes;
    private TextView mMsgCount;
    private EditText mInputName;
    /**
     * True from a pull-to-refresh gesture until that request's onFinish; while it is set, the
     * scroll listener starts no load-more.
     */
    private boolean isRefresh = false;
    private View mView;
    /**
     * Stops repeated idle-scroll events from starting a second next-page request; onFinish clears
     * it whether the request succeeded or failed.
     */
    private boolean isLoadingMore;
    /**
     * Written on every scroll by onScrolled and read when scrolling stops.
     */
    private int lastVisibleItemPosition;
    /**
     * Total of matching cases, taken only from a page-1 reply; load-more stops once the adapter
     * holds this many rows.
     */
    private int mTotalCount;
    /**
     * Next page to request; it advances only when a full page of 15 rows comes back.
     */
    private int mPageNum = 1;

    public static final String TAG = "DetectFragment";
    public static final String READY_DETECT_POSITION = "ready_detect_position";
    /**
     * Passed as the flag argument of DialogCallback together with the getData text. A refresh sets
     * it false, a load-more sets it true, and the first load uses the initial true.
     */
    private boolean mIsShowDialog = true;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the subscription spans the fragment's whole
        // life rather than just its view.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only finds views here; listeners and the first request are set up in onViewCreated,
        // after these fields are assigned.
        View view = inflater.inflate(R.layout.fragment_detect,container,false);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mViewStub = view.findViewById(R.id.viewStub);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mMsgCount = view.findViewById(R.id.msgCount);
        mInputName = view.findViewById(R.id.inputPatientName);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with an empty list, which getPreparingDetectList then changes in
        // place.
        mAdapter = new PreparingDetectListAdapter(getContext(), R.layout.item_preparing_detect_list, new ArrayList());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        mPageNum = 1;
        // First load of page 1, using whatever the search box holds, trimmed.
        getPreparingDetectList(mInputName.getText().toString().trim());
        //检测类型
        mSingleType = view.findViewById(R.id.singleDetect);
        mTwelveType = view.findViewById(R.id.twelveDetect);
        mSingleType.setOnClickListener(this);
        mTwelveType.setOnClickListener(this);
        // Fetched once per view; its reply decides which of the two type buttons becomes visible.
        getDetectType();
        // 监听弹出框“搜索”按钮
        mInputName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH){
                // The search runs whether or not a KeyEvent comes with the action. Returning false
                // leaves the default editor handling in place.
                // Resetting to page 1 makes the response replace the current rows at 336
                // instead of appending to them.
                mPageNum = 1;
                // Unlike the other list requests, this one sends the text untrimmed.
                getPreparingDetectList(mInputName.getText().toString());
            }
            return false;
        });
        //获取输入框内容，当为空时，重新加载列表
        mInputName.addTextChangedListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.gray_dark);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the request, so the scroll listener stays idle until this refresh's
                // onFinish clears the flag.
                isRefresh = true;

                myOnRefresh();
            }
        });
        view.findViewById(R.id.msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), QueryNotifyActivity.class));
            }
        });
        // 当还有更多数据时，根据页数，继续请求
        initLoadMoreListener();
    }

    //刷新数据
    private void myOnRefresh() {
        // Refresh asks for no loading dialog, and clears the rows at once so stale rows are not
        // shown while page 1 loads.
        mIsShowDialog = false;
        mPageNum = 1;
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        getPreparingDetectList(mInputName.getText().toString().trim());
    }

    /**
     *  用于刷新UI
     *  tab切换
     *  推送刷新 position = 1
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent moonEvent) {

        // Only position 1 triggers a reload; an event with another position, or with isRefresh
        // false, passes this check.
        if (moonEvent.isRefresh){
            int position = moonEvent.position;
            if (1 == position) {
                myOnRefresh();
            }
        }

        // Independent of the first check: an event with isRefresh true, position 1 and
        // isCompletePending true reloads twice.
        if (moonEvent.isCompletePending) {
            myOnRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessagePush(PushMsgBean pushMsgBean) {
    }

    //获得准备检测的类型
    private void getDetectType() {
        // No Authorization header is sent with this request, unlike the list request.
        String url = "https://api.backend.example/health-facade-app/app/inspect/checkItems";
        OkGo.<String>get(url)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        getDetectType();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String data = response.body();
                        LogUtil.e(TAG,data);
                        if (response.code() == 200) {
                            mDetectTypes = JsonUtil.jsonToBean(data, DetectTypes.class);
                            // The HTTP status and the body code are checked separately. 2000 is
                            // the body's success code for every request in this class. The error
                            // body JsonCallback puts in place (data {}, not a list) reads as null.
                            if (mDetectTypes != null && mDetectTypes.getCode()==2000) {
                                List<DetectTypes.DataBean> dataBeans = mDetectTypes.getData();
                                if (dataBeans != null && dataBeans.size() > 0) {
                                    // Each entry can reveal at most one button, and entries with
                                    // other device codes are ignored. This class only ever sets
                                    // these buttons visible, never hides them.
                                    for (int i = 0; i < dataBeans.size(); i++) {
                                        if (dataBeans.get(i).getInspectDeviceCode().equals("JL-S1")) {
                                            mSingleType.setVisibility(View.VISIBLE);
                                        } else if (dataBeans.get(i).getInspectDeviceCode().equals("JL-M12")) {
                                            mTwelveType.setVisibility(View.VISIBLE);
                                        }
                                    }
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
     * 加载更多
     */
    private void initLoadMoreListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The decision is made only when scrolling stops, using the last position
                // onScrolled recorded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mRecyclerView.getLayoutManager().getChildCount();
                    int itemCount = mRecyclerView.getLayoutManager().getItemCount();//item总数
                    //滑动到最后一项且还有未加载的数据时，加载下一页
                    if (!isRefresh && !isLoadingMore && (lastVisibleItemPosition == itemCount - 1) && (mAdapter.getData().size() < mTotalCount)) {
                        isLoadingMore = true;
                        mIsShowDialog = true;
                        getPreparingDetectList(mInputName.getText().toString().trim());
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast holds because onViewCreated installs a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                LogUtil.e(TAG, dx + ":" + dy);
            }
        });
    }

    /**
     * Plain holder with a numeric data field and paging fields; getPreparingDetectList builds a
     * PatientBean for its request instead.
     */
    class PreparingDetectBean {

        private int data;
        private int pageNum;
        private int pageSize;

        public int getData() {
            return data;
        }

        public void setData(int data) {
            this.data = data;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    /**
     * Posts one page request as JSON and merges the reply into the adapter. Page 1 replaces the
     * rows and records the total, later pages append, and a reply whose page no longer equals
     * mPageNum is dropped.
     */
    private void getPreparingDetectList(String patientName) {
        //封装请求对象
        PatientBean patientBean = new PatientBean();
        patientBean.setPageNum(mPageNum);
        // Captured so the reply can tell whether mPageNum changed while it was in flight, for
        // example when a refresh reset it to 1 during a page-3 load.
        final int page = mPageNum;
        // This size must match the full-page test in onSuccess, which advances mPageNum only when
        // exactly 15 rows come back.
        patientBean.setPageSize(15);
        PatientBean.Data data = new PatientBean.Data();
        data.setPatientName(patientName);
        patientBean.setData(data);

        // Gson serializes the bean, so the JSON field names follow PatientBean's fields.
        String content = new Gson().toJson(patientBean);
        //封装请求体
        RequestBody body = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, content);
        //开始发送请求
        String url = "https://api.backend.example/health-facade-app/app/inspect/case/pageWaitCheck";

        // The access token from SPUtil goes in the Authorization header. The retry hook repeats
        // the call with the same name but with whatever mPageNum holds at that moment.
        OkGo.<String>post(url)
                .upRequestBody(body)
                .headers("Authorization", SPUtil.getInstance(getContext()).getAccessToken())
                .execute(new DialogCallback<String>(getActivity(), getString(R.string.getData), mIsShowDialog, new RetryCallback() {
                    @Override
                    public void retry() {
                        getPreparingDetectList(patientName);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // a refresh came between: this reply is for a page no longer asked for
                        if (page != mPageNum) return;
                        String data = response.body();
                        LogUtil.e(TAG, data + response.code() + ":" + response.message());
                        if (response.code() == 200) {
                            DetectListItem detectListItem = JsonUtil.jsonToBean(data, DetectListItem.class);
                            if (detectListItem.getCode()==2000) {
                                List<DetectListItem.DataBean.ListBean> list = detectListItem.getData().getList();
                                if (list != null && list.size() > 0) {
                                    // A non-empty result hides the empty-state view if it was ever
                                    // inflated.
                                    if (mView != null) {
                                        mView.setVisibility(View.GONE);
                                    }
                                    // Example: a search returns 15 rows with a total of 23 for
                                    // page 1, so the rows are cleared, 15 are added and mPageNum
                                    // becomes 2. Page 2 then returns 8 rows, which are appended,
                                    // and mPageNum stays at 2.
                                    if (mPageNum == 1) {
                                        mTotalCount = detectListItem.getData().getTotal();
                                        // The spinner stops here already; onFinish stops it again
                                        // for replies that end along other paths.
                                        mRefreshLayout.setRefreshing(false);
                                        mAdapter.getData().clear();
                                    }
                                    if (list.size() == 15) {
                                        mPageNum++;
                                    }
                                    mAdapter.getData().addAll(list);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty later page changes nothing; only an empty first
                                    // page clears the rows and shows the empty-state view.
                                    if (mPageNum == 1) {
                                        mAdapter.getData().clear();
                                        mAdapter.notifyDataSetChanged();
                                        if (mView == null) {
                                            mView = mViewStub.inflate();
                                        } else {
                                            mView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        } else {
                            // A non-200 status on page 1 shows the empty-state view without
                            // touching the rows; a refresh will already have cleared them.
                            if (mPageNum == 1) {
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
                        // Runs after success or failure, so the load-more and refresh guards
                        // cannot stay set.
                        isLoadingMore = false;
                        isRefresh = false;
                        if (mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    }
                });

    }
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes the adapter's own list, the same list getPreparingDetectList fills.
        DetectListItem.DataBean.ListBean listBean = (DetectListItem.DataBean.ListBean) mAdapter.getData().get(position);
        Intent intent = new Intent();
        // The whole row goes along under DETECT_DEVICE_DATA, and its ids go under separate keys
        // spelled exactly as written here, including inspect_device_dode.
        intent.putExtra(DetectFragment.DETECT_DEVICE_DATA, listBean);
        intent.putExtra("cure_item_id",listBean.getCureItemId());
        intent.putExtra("patient_info",listBean.getPatientId());

        intent.putExtra("inspect_device_dode",listBean.getInspectDeviceCode());
        intent.putExtra("inspect_item_code",listBean.getCureItemCode());
        // patient_case_inspect_history_id carries getCureId, and medical_id carries
        // getPatientCaseHistoryId.
        intent.putExtra("patient_case_inspect_history_id",listBean.getCureId());
        intent.putExtra("medical_id",listBean.getPatientCaseHistoryId());
        intent.putExtra(READY_DETECT_POSITION,position);

        // JL-S1 goes to the device search screen when PublicUtil reports no single-lead device,
        // and to the collecting screen otherwise. JL-M12 goes to the twelve-lead test screen.
        if (listBean.getInspectDeviceCode().equals("JL-S1")){
            if (PublicUtil.isNotExistSingleDevice()) {
                intent.setClass(getContext(), SearchBluetoothActivity.class);
            } else {
                intent.setClass(getContext(), CollectingActivity.class);
            }
        } else if (listBean.getInspectDeviceCode().equals("JL-M12")){
            intent.setClass(getContext(), ECGTestActivity.class);
        }

        // Nothing starts yet: decideState must report state 0, and checkDeploymentInfo must then
        // get code 2000, before this Intent is launched.
        decideState(listBean.getCureId(),listBean.getCureItemId(),intent);

    }

    //开始巡检--检测前配置信息
    private void checkDeploymentInfo(int cureItemId, Intent intent) {
        String url = "https://api.backend.example/health-facade-app/app/inspect/decideItem";
        OkGo.<String>get(url)
                .params("cureItemId",cureItemId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        checkDeploymentInfo(cureItemId, intent);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // the screen was left before the reply: there is nothing to show it in
                        if (getActivity() == null) return;
                        String data = response.body();
                        LogUtil.e(TAG,data);
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // optInt gives 0 when code is missing; 0 is not 2000, so the
                                // launch is blocked.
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
     * Tab index carried by the jump event. showDialog sets it before showing the dialog, and the
     * click reads it later, so the click uses the value from the most recent showDialog.
     */
    private int page;
    private void showDialog(int data) {
        String msg = "";
        // Maps the server state to a prompt and a tab: 1 gives stepOne and tab 1, 2 gives stepTwo
        // and tab 0, and 3 gives stepThree and tab 2. Any other value leaves msg empty and page
        // unchanged.
        switch (data) {
            case 1:
                msg = getString(R.string.stepOne);
                page = 1;
                break;
            case 2:
                msg = getString(R.string.stepTwo);
                page = 0;
                break;
            case 3:
                msg = getString(R.string.stepThree);
                page = 2;
                break;
            default:
                break;
        }

        AlertDialog dialog = new AlertDialog(getContext()).init();
        // Not cancelable, so the dialog can only be left through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.tips)).setMsg(msg)
                .setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发送eventbus跳转到对应页面
                MessageEvent event = new MessageEvent();
                event.isJUmp = true;
                event.page = page;
                EventBus.getDefault().post(event);
            }
        }).setNegativeButton(getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
    }

    //检测状态
    private void decideState(int inspectHistoryId,int cureItemId,Intent intent) {
        String url = "https://api.backend.example/health-facade-app/app/inspect/decideState";
        OkGo.<String>get(url)
                .params("inspectHistoryId",inspectHistoryId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        decideState(inspectHistoryId, cureItemId, intent);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // the screen was left before the reply: there is nothing to show it in
                        if (getActivity() == null) return;
                        String data = response.body();
                        LogUtil.e(TAG,data);
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("code");
                                if (2000 == code) {
                                    // optInt gives 0 when data is absent, so a 2000 reply without
                                    // data also proceeds to the deployment check.
                                    int detectType = jsonObject.optInt("data");
                                    if (detectType==0) {
                                        checkDeploymentInfo(cureItemId, intent);
                                    } else {
                                        showDialog(detectType); //弹出提醒界面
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
    public void onClick(View v) {
        requestPermission(v);
    }

    /**
     * 动态申请SD卡权限
     */
    private void requestPermission(View v) {
        // One Intent is built per press and filled in only after the permission result arrives.
        final Intent intent = new Intent(getContext(), DetectStep1Activity.class);
        // Read at the moment of the press, so the types from the latest getDetectType reply are
        // used.
        List<DetectTypes.DataBean> detectTypes11 = mDetectTypes.getData();
        // requestEach emits one result for the single permission. A denial that can still be asked
        // about asks again by calling this method, and a permanent denial offers the settings
        // page.
        new RxPermissions(this).requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
            if (permission.granted) {
                switch (v.getId()) {
                    case R.id.singleDetect:
                        String singleDetect = "JL-S1";
                        DetectTypes.DataBean bean = getCureItemId(detectTypes11,singleDetect);
                        intent.putExtra(DETECT_DEVICE_TYPE, DETECT_DEVICE_TYPE_SINGLE);
                        intent.putExtra(DETECT_DEVICE_DATA, bean);
                        //检查部署信息
                        checkDeploymentInfo(bean.getCureItemId(), intent);
                        break;
                    case R.id.twelveDetect:
                        String twlveDetect = "JL-M12";
                        DetectTypes.DataBean bean1 = getCureItemId(detectTypes11,twlveDetect);
                        intent.putExtra(DETECT_DEVICE_TYPE, DETECT_DEVICE_TYPE_TWELVE);
                        intent.putExtra(DETECT_DEVICE_DATA, bean1);
                        //检查部署信息
                        checkDeploymentInfo(bean1.getCureItemId(), intent);
                        break;
                }
            } else {
                if (permission.shouldShowRequestPermissionRationale) {
                    requestPermission(v);
                } else {
                    // **Never ask again field checked, so permission will be never requested.**
                    // You need to open settings manually.
                    initToastDialog(getString(R.string.getUsePermission), getString(R.string.getWriteFilePermissionDescription));
                }
            }
        });
    }

    /**
     * 跳转至系统设置页
     */
    private void jumpToSettingPage() {
        Intent intent = new Intent();
        /**
         * 0x10000000： 该标志用于新建一个任务栈起Activity：当用该模式start一个activity的时候，
         * 系统会在任务列表单独为这个新开的activity建立一个实例进行归纳（如果已经存在属于这个activity的任务栈，
         * 就不用重新建立实例化了，直接用这个栈），与前面一个实例不同的是，不管原来的任务栈有没有这个activity的实例，
         * 该模式都会新建一个实例。
         */
        intent.addFlags(0x10000000);
        // Opens this app's details page in system settings, where the user can grant storage
        // access by hand.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI names this app, using the hosting activity's package name.
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(intent);
    }
    /**
     * Not cancelable, so the user must choose: confirm dismisses the dialog and opens settings,
     * while cancel dismisses it and shows the agreeStorageRequest toast.
     */
    private void initToastDialog(String title, String content) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity()).title(title)
                .content(content).positiveText(R.string.confirm)
                .negativeText(R.string.cancel).cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        jumpToSettingPage();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Toast.makeText(getContext(), R.string.agreeStorageRequest, Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }
    //获取检测类型
    private DetectTypes.DataBean getCureItemId( List<DetectTypes.DataBean> bean,String code) {
        for (int i = 0; i < bean.size(); i++) {
            DetectTypes.DataBean dataBean = bean.get(i);
            if (dataBean.getInspectDeviceCode().equals(code)) {
                return dataBean;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every edit, but only an empty box resets to page 1, clears the rows and reloads
        // with an empty name, so deleting the last character reloads the list without pressing
        // search.
        if ((TextUtils.isEmpty(s.toString()))) {
            mPageNum =1;
            mAdapter.getData().clear();
            mAdapter.notifyDataSetChanged();
            getPreparingDetectList("");
            LogUtil.e(TAG,"222222222222");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
