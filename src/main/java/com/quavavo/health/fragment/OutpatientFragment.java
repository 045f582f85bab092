/*
 * Shows a paged list of outpatient case records fetched from the server, filtered by the patient
 * name typed in the search box, and routes each row to a detail or detection screen.
 * getOutpatientList is the single loader: myOnRefresh resets the page counter to 1 and clears rows
 * before calling it, while the scroll listener calls it with the advanced counter to append the
 * next page. Swipe-to-refresh, the search key, a cleared search box, EventBus messages and a
 * successful delete all lead into myOnRefresh. Swipe menus offer deletion only on rows whose state
 * text matches a resource string. The add button asks for storage permission before creating a
 * quick case on the server and opening the detection flow.
 */
package com.quavavo.health.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.activity.DetectStep1Activity;
import com.quavavo.health.activity.OutPatientDetailActivity;
import com.quavavo.health.adapter.OutPatientAdapter;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.OutpatientBean;
import com.quavavo.health.bean.PatientBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own text watcher, click listener and row click listener, so those callbacks are
 * methods of this class rather than separate objects.
 */
public class OutpatientFragment extends Fragment implements TextWatcher, View.OnClickListener, BaseQuickAdapter.OnItemClickListener{

    public static final String TAG = "OutpatientFragment";



    public static final String FROM_TYPE = "from_type";
    public static final int MAIN_TYPE = 10002;

    /**
     * Extra key under which a case history id is passed to DetectStep1Activity, both from list
     * rows and from a quick intake.
     */
    public static final String MEDICAL_ID = "medical_id";
    public static final String PATIENT_INFO = "patient_info";

    public static final String QUICK_JIE_ZHEN = "quick_jie_zhen";
    public static final int REQUEST_ADD_PATIENT_INFO_CODE = 10004;
    public static final int REQUEST_UPDATE_PATIENT_INFO_CODE = 10003;
    public static final String PATIENT_INFO2 = "patient_info2";
    public static final int DETECT_TYPE = 10001;
    public static final String CURE_ITEM_ID = "cure_item_id";
    public static final String INSPECT_ITEM_CODE = "inspect_item_code";
    public static final String INSPECT_DEVICE_CODE = "inspect_device_dode";
    /**
     * Empty-state view, null until the first empty page 1 reply; it is kept because a ViewStub can
     * be inflated only once, after which the view is just shown or hidden.
     */
    private View mView;
    private ViewStub mViewStub;
    private SwipeRecyclerView mRecyclerView;
    private OutPatientAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    private ImageView mBack;
    private EditText mInputName;


    /**
     * Delivered on the main thread, which the adapter and views it touches require; a refresh
     * event reloads only when it targets position 0, while a completed-pending event reloads
     * unconditionally. Events arrive between the register in onCreate and the unregister in
     * onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        if (event.isRefresh){
            if (event.position == 0){
                myOnRefresh();
            }
        }

        if (event.isCompletePending){
            myOnRefresh();
        }
    }



    /**
     * Restarts paging from page 1 with the current trimmed search text. The held rows are cleared
     * and the adapter is notified now.
     */
    private void myOnRefresh() {
        // Resetting to 1 makes any reply still in flight for a later page stale, so
        // getOutpatientList drops it, and lets the next successful reply replace mTotalCount.
        mPageNum = 1;
        mIsShowDialog = false;
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        getOutpatientList(mInputName.getText().toString().trim());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register in onCreate so the bus holds no reference to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient, container, false);

        mViewStub = view.findViewById(R.id.viewStub);

        mRecyclerView = view.findViewById(R.id.recyclerView);

        mBack = view.findViewById(R.id.back);
        mInputName = view.findViewById(R.id.inputPatientName);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);

        view.findViewById(R.id.addPatient).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.setItemViewSwipeEnabled(false);// 不允许侧滑
        // The creator builds the delete item for rows in general; which row index may actually
        // open it is decided later in setCanSwip.
        mRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        mRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);


        // The adapter starts empty; getOutpatientList fills its backing list in place with clear
        // and addAll and then calls notifyDataSetChanged.
        mAdapter = new OutPatientAdapter(R.layout.item_outpatient, new ArrayList());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(this);

        mInputName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH){
                // Acts on the search action, or on IME_NULL when a KeyEvent comes with it.
                // Returning false lets the editor's default handling run as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || keyEvent != null){
                    hideKeyboard(mInputName.getWindowToken());
                    myOnRefresh();
                }
            }
            return false;
        });
        // Watching the text lets clearing the box bring back the unfiltered list without pressing
        // search.
        mInputName.addTextChangedListener(this);

        initLoadMoreListener();

        // First load with no filter; mPageNum is still 1 here, so this reply sets the total and
        // fills the list.
        getOutpatientList("");


        mRefreshLayout.setColorSchemeResources(R.color.gray_dark);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myOnRefresh();
            }
        });
    }

    // 根据id 删除门诊检测信息
    private void deleteMedicalListById(final int patientCaseHistoryId, final int position) {

        OkGo.<String>get("https://api.clinic.example/health-facade-app/app/inspect/case/deleteInspect")
                .params("id",patientCaseHistoryId)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        deleteMedicalListById(patientCaseHistoryId, position);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);

                        String s = response.body();
                        LogUtil.e(TAG, s);

                        if (response.code() == 200){
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(s);
                                int code = jsonObject.optInt("code");

                                if (code == 2000){
                                    myOnRefresh();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);

                        LogUtil.e(TAG,response.message() + ":" + response.code());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Does nothing when the view is not attached to a window and the token is null. The flag 2
     * equals InputMethodManager.HIDE_NOT_ALWAYS.
     */
    private void hideKeyboard(IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(windowToken, 2);
        }
    }

    /**
     * Appends the next page when scrolling stops on the last row: onScrolled keeps
     * lastVisibleItemPosition current, and the idle check needs no load in flight, the last row
     * visible and fewer rows held than the server total. Example: 15 rows held of a total of 40,
     * scrolling stops with index 14 visible, itemCount is 15, so 14 == 15 - 1 and 15 < 40 hold,
     * and page 2 is requested.
     */
    private void initLoadMoreListener() {

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    int itemCount = mRecyclerView.getLayoutManager().getItemCount();

                    LogUtil.e(TAG,mTotalCount  + "------------" + mAdapter.getData().size());

                    if (!isLoadingMore
                            && (lastVisibleItemPosition == (itemCount - 1))
                            && (mAdapter.getData().size() < mTotalCount)){
                        // Set before the request so later idle events do nothing until that
                        // request's onFinish clears it.
                        isLoadingMore = true;
                        mIsShowDialog = true;
                        getOutpatientList(mInputName.getText().toString());
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }



    //表示是否正在请求数据
    private boolean isLoadingMore;
    //最后一个可见的 item 的位置
    private int lastVisibleItemPosition;



    /**
     * Total row count reported by the server; set only from a non-empty page 1 reply and used to
     * stop load-more once that many rows are held.
     */
    private int mTotalCount;
    /**
     * Next page to request; starts at 1, rises by one after each non-empty reply and is set back
     * to 1 by myOnRefresh.
     */
    private int mPageNum = 1;


    private boolean mIsShowDialog = true;

    /**
     * Requests one page of 15 records for the given name filter, serialising a PatientBean with
     * Gson into a JSON POST body. The page number is captured at send time so the reply can be
     * matched against mPageNum. A non-empty reply appends rows and advances the page; an empty or
     * failed reply on page 1 shows the empty view, and on later pages leaves the list as it is.
     */
    private void getOutpatientList(String patientName) {


        PatientBean patientBean = new PatientBean();
        patientBean.setPageNum(mPageNum);
        final int page = mPageNum;
        patientBean.setPageSize(15);
        PatientBean.Data data = new PatientBean.Data();
        data.setPatientName(patientName);
        patientBean.setData(data);

        Gson gson = new Gson();

        RequestBody requestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON,
                gson.toJson(patientBean));


        OkGo.<String>post("https://api.clinic.example/health-facade-app/app/inspect/case/pageDiagnosticRecords")
                .upRequestBody(requestBody)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        getOutpatientList(patientName);
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // a refresh came between: this reply is for a page no longer asked for
                        if (page != mPageNum) return;

                        String s = response.body();
                        LogUtil.e(TAG, s + response.code() + ":" + response.message());

                        // Rows are used only when the status is 200, the parsed body is non-null,
                        // its code is 2000 and its list has at least one entry; every other case
                        // is handled like an empty page.
                        if (response.code() == HttpURLConnection.HTTP_OK){
                            OutpatientBean possiblePatientListBeans =
                                    JsonUtil.jsonToBean(s, OutpatientBean.class);
                            if (possiblePatientListBeans != null
                                    && possiblePatientListBeans.getCode() == 2000
                                    && possiblePatientListBeans.getData().getList() != null
                                    && possiblePatientListBeans.getData().getList().size() > 0){

                                // Page 1 takes a fresh total and replaces the held rows; clearing
                                // here as well means a first load or a retried page 1 replaces
                                // whatever is held when the reply arrives.
                                if (mPageNum == 1){

                                    mTotalCount = possiblePatientListBeans.getData().getTotal();
                                    mRefreshLayout.setRefreshing(false);
                                    mAdapter.getData().clear();

                                }

                                if (mView != null){
                                    mView.setVisibility(View.GONE);
                                }

                                // Advanced only on a non-empty reply, so an empty later page
                                // leaves the counter unchanged and the next qualifying scroll asks
                                // for the same page again.
                                mPageNum ++;

                                mAdapter.getData().addAll(possiblePatientListBeans.getData().getList());


                                // 设置哪一项可以右侧滑动显示删除
                                setCanSwip(mAdapter.getData());

                                mAdapter.notifyDataSetChanged();



                            }else{

                                // Only page 1 shows the empty view; an empty later page keeps the
                                // rows already shown.
                                if (mPageNum == 1){
                                    if (mView == null){
                                        mView = mViewStub.inflate();
                                    }else{
                                        mView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // onFinish runs after success and failure alike, so load-more is unblocked
                        // and the refresh spinner stops whatever the outcome, including a reply
                        // dropped as stale.
                        isLoadingMore = false;

                        if (mRefreshLayout.isRefreshing()){
                            mRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Enables the swipe menu for row index i only when that row's caseStateStr equals the string
     * resource R.string.caogao and disables it otherwise, so the delete item is reachable just on
     * those rows. A null caseStateStr fails the equals test and disables the row; an empty list
     * changes nothing.
     */
    private void setCanSwip(List<OutpatientBean.DataBean.ListBean> possiblePatientListBeans) {
        for (int i = 0; i < possiblePatientListBeans.size(); i++) {
            OutpatientBean.DataBean.ListBean listBean = possiblePatientListBeans.get(i);

            String drafted = getResources().getString(R.string.caogao);
            String caseStateStr = listBean.getCaseStateStr();

            if (drafted.equals(caseStateStr)){
                mRecyclerView.setSwipeItemMenuEnabled(i, true);// i表示第i个item是否开启菜单。
            }else{
                mRecyclerView.setSwipeItemMenuEnabled(i, false);// i表示第i个item是否开启菜单。
            }
        }
    }



    /**
     * 监听拖拽和侧滑删除。
     */
    private OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
        @Override
        public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            return false;// 如果需要保持拖拽后的位置，根据你的需要改成return true。否则返回false会自己移回原位，处理好自己的逻辑。
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
        }
    };

    /**
     * 菜单点击监听。
     */
    private OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            menuBridge.closeMenu();

            int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。

            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) { // 右侧菜单。
                OutpatientBean.DataBean.ListBean listBean = mAdapter.getData().get(position);
                deleteMedicalListById(listBean.getPatientCaseHistoryId(),position);
            }
        }
    };

    /**
     * 作为Item上拉出的菜单。
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {

            // 高度必须是确定的值或者MATCH_PARENT，不能是WRAP_CONTENT。
            int width = getResources().getDimensionPixelSize(R.dimen.public_60_dp);

            swipeRightMenu.setOrientation(LinearLayout.HORIZONTAL);

            SwipeMenuItem closeItem2 = new SwipeMenuItem(getContext())
                    .setBackground(R.color.color_ecg_red)
                    .setText("删除")
                    .setTextColor(Color.WHITE)
                    .setTextSize(12)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWeight(1);// 各种文字和图标属性设置。
            swipeRightMenu.addMenuItem(closeItem2); // 添加菜单到右侧。

        }
    };


    // 门诊详情界面
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        OutpatientBean.DataBean.ListBean listBean = mAdapter.getData().get(position);
        String caseStateStr = listBean.getCaseStateStr();
        int caseState = listBean.getCaseState();
        if (2 == (caseState)){
            //已完成
            Intent intent = new Intent(getContext(),OutPatientDetailActivity.class);
            intent.putExtra("patient_case_history_id", listBean.getPatientCaseHistoryId());
            intent.putExtra("pending_time", listBean.getInspectTime());
            startActivity(intent);
        }else if (1 == (caseState)){
            // 待诊断
            enterStep1(listBean.getPatientCaseHistoryId(), listBean.getPatientName());

        }else if ((caseState) == 0){
            // 草稿
            // 继续检测
            enterStep1(listBean.getPatientCaseHistoryId(), "");
        }
    }

    /**
     * Used by list rows; quickJieZhen builds the same intent without a patient name, and both pass
     * 4 as detect_device_type.
     */
    private void enterStep1(int medicalId, String patientName) {
        Intent intent = new Intent(getContext(), DetectStep1Activity.class);
        intent.putExtra(MEDICAL_ID, medicalId);
        intent.putExtra("patient_name", patientName);
        intent.putExtra("detect_device_type", 4);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View view) {
        // The add button is the only view registered with this listener, in onCreateView.
        switch (view.getId()){

            case R.id.addPatient:// 快速接诊

                requestPermission();

                break;
        }
    }

    /**
     * Each emission from requestEach covers one permission: granted starts a quick intake, denied
     * with a rationale still allowed shows a short toast, and denied without one, when the system
     * will no longer ask, opens a dialog that leads to the app's settings page.
     */
    private void requestPermission() {

        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    if (permission.granted){
                        quickJieZhen();
                    }else if (permission.shouldShowRequestPermissionRationale){
                        Toast.makeText(getContext(), R.string.agreeStorageRequest, Toast.LENGTH_SHORT).show();
                    }else{
                        initToastDialog(getString(R.string.getUsePermission), getString(R.string.getCameroPermissionDescription));
                    }

                });
    }

    /**
     * Not cancelable by back or an outside touch, so one of the two buttons must be chosen;
     * confirm opens the settings page, cancel shows the same toast as a plain denial.
     */
    private void initToastDialog(String title, String content) {
        new MaterialDialog.Builder(getContext())
                .title(title)
                .content(content)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .cancelable(false)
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
                })
                .show();
    }

    /**
     * Opens the system details page for this app's own package, where permissions can be granted
     * by hand; FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
     */
    private void jumpToSettingPage() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        localIntent.setData(uri);
        startActivity(localIntent);
    }

    /**
     * Asks the server to create a new case with an empty POST, and on a body code of 2000 reads
     * the new case id from the data field and opens the first detection step for it. If data is
     * absent or not a number, optInt yields 0 and that id is passed on. Non-200 replies, other
     * codes and parse errors only log, and errors are logged with message and status.
     */
    private void quickJieZhen() {
        OkGo.<String>post("https://api.clinic.example/health-facade-app/app/inspect/case/quickInspect")
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        quickJieZhen();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // the screen was left before the reply: there is nothing to show it in
                        if (getActivity() == null) return;
                        String s = response.body();
                        LogUtil.e(TAG, s);

                        if (response.code() == 200){
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(s);
                                int code = jsonObject.optInt("code");

                                if (code == 2000){
                                    int medicalId = jsonObject.optInt("data");
                                    Intent intent = new Intent(getContext(), DetectStep1Activity.class);
                                    intent.putExtra(MEDICAL_ID, medicalId);
                                    intent.putExtra("detect_device_type", 4);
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
                        LogUtil.e(TAG,response.message() + ":" + response.code());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Reloads the full list as soon as the box becomes empty, whether by deleting the last
     * character or by setting empty text; non-empty edits wait for the search action.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (TextUtils.isEmpty(charSequence.toString())){
            myOnRefresh();
            LogUtil.e(TAG, "44444444444");
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
