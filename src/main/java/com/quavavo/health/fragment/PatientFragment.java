/*
 * Shows a paged list of patients fetched from the server by POST, filtered by the name typed in
 * the edit box, with pull-to-refresh, scroll-to-end paging and a refresh on a matching EventBus
 * event. The fragment's arguments pick the mode: in the tab mode a tap opens the patient's details
 * for a result; in the detect mode a tap forwards the patient with the device and item codes to
 * the next step activity, first linking the patient to a medical case when the device type is 4.
 * mPageNum, mTotalCount, isLoadingMore and the adapter's data list are shared by every loading
 * path. onCreate must read the arguments before onViewCreated builds the adapter and listeners
 * that the list methods rely on.
 */
package com.quavavo.health.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.activity.AddPatientActivity;
import com.quavavo.health.activity.DetectStep2Activity;
import com.quavavo.health.activity.ShowPatientActivity;
import com.quavavo.health.adapter.DetectSetp1Adapter;
import com.quavavo.health.bean.DetectStep1Item;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.PatientBean;
import com.quavavo.health.bean.PatientDetailBean;
import com.quavavo.health.bean.PatientMedicalBean;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患者
 *
 * 1、跳转进来的方式:
 * 第一种方式：就诊时传过来的参数：1、就诊中：疾病属性、总病例id。2、不就诊的检测：检测设备类型 ，设备编码，设备名称
 * 第二种方式：跳去详情的参数：总病例id
 */

public class PatientFragment extends Fragment implements TextWatcher, View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    public static final String TAG = "PatientFragment";
    /**
     * Next page to request, starting at 1; it is raised only after a reply with a non-empty list,
     * so a failed or empty page is asked for again next time.
     */
    private int mPageNum = 1;
    /**
     * Request code for the details screen started in onItemClick; checked again in
     * onActivityResult.
     */
    public static final int REQUEST_UPDATE_PATIENT_INFO_CODE = 10003;
    public static final int REQUEST_ADD_PATIENT_INFO_CODE = 10004;
    private EditText mInputName;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private DetectSetp1Adapter mAdapter;
    /**
     * Placeholder for the empty-list view; it is inflated once, on the first empty first page, and
     * after that only shown or hidden through mView.
     */
    private ViewStub mViewStub;
    private View mView;
    /**
     * Either DETECT_TYPE or MAIN_TYPE; with any other value, onItemClick does nothing.
     */
    private int mFromType; // 跳转进来的方式
    /**
     * Guards the scroll listener against a second load-more while one is in flight; set before the
     * request and cleared in onFinish.
     */
    private boolean isLoadingMore;
    /**
     * Updated on every scroll and read when scrolling stops, to tell whether the last row is on
     * screen.
     */
    private int lastVisibleItemPosition;
    /**
     * Server total taken from the first page's reply; load-more stops once the adapter holds this
     * many rows. While it is still 0, load-more never fires.
     */
    private int mTotalCount;
    /**
     * Patient from the last tap. relatePatient's reply reads this field instead of a parameter, so
     * a later tap before that reply changes which patient goes on to step 2.
     */
    private DetectStep1Item.DataBean.ListBean mBean;

    /**
     * A value of 4 sends taps through getUserInfo and relatePatient, and sets the quick flag
     * passed by onClick.
     */
    private int mDetectDeviceType; // 从设备进入时的属性，可区分是否就诊过来；跳转详情进来时不区分
    public static final String PATIENT_INFO = "patient_info";
    public static final String PATIENT_INFO2 = "patient_info2";
    /**
     * These keys are shared with the next step activity through the extras set in enterStep2, so
     * the string values must match what that activity reads.
     */
    public static final String INSPECT_DEVICE_CODE = "inspect_device_dode";
    public static final String INSPECT_ITEM_CODE = "inspect_item_code";
    public static final String CURE_ITEM_ID = "cure_item_id";
    public static final String FROM_TYPE = "from_type";
    public static final int DETECT_TYPE = 10001; // 从设备进来的
    public static final int MAIN_TYPE = 10002; // 从底部tab切换进来的
    /**
     * Picks the callback used by getPatientList: false in detect mode, which gives JsonCallback
     * with no dialog; true otherwise, which gives DialogCallback.
     */
    private boolean mIsShowDialog = true;
    /**
     * Show flag passed to DialogCallback: set false by myOnRefresh and true by load-more. It
     * starts true, so a search made before any refresh shows the dialog.
     */
    private boolean mIsShowDialog2 = true;
    /**
     * -1 when the fragment was built without a cure item id.
     */
    private int mCureItemId;
    private String mInspectDeviceCode;
    private String mInspectItemCode;
    private ImageView mBack;
    /**
     * Non-cancelable dialog that covers the getUserInfo and relatePatient chain.
     */
    private ProgressDialog mWaitDialog;
    private String mName;
    /**
     * 0 when the fragment was built without a medical case id.
     */
    private int mMedicalId;

    /**
     * Builds a fragment with no medical case, patient name or codes, so onCreate reads them as 0,
     * null and -1 for the cure item id.
     */
    public static PatientFragment getInstance(int fromType,int detectDeviceType) {
        Bundle bundle = new Bundle();
        bundle.putInt(FROM_TYPE, fromType);
        bundle.putInt("detect_device_type", detectDeviceType);
        PatientFragment fragment = new PatientFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Adds a medical case id and a name; a non-empty name fills the search box and loads the
     * filtered list as soon as the view is created.
     */
    public static PatientFragment getInstance(int fromType,int detectDeviceType,int mMedicalId,String name) {
        Bundle bundle = new Bundle();
        bundle.putInt(FROM_TYPE, fromType);
        bundle.putInt("detect_device_type", detectDeviceType);
        bundle.putInt("medical_id", mMedicalId);
        bundle.putString("patient_name", name);
        PatientFragment fragment = new PatientFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Detect-mode factory carrying the cure item id and the device and item codes; no medical case
     * id is set, so it reads as 0.
     */
    public static PatientFragment getInstance(int fromType,int type, int cureItemId, String deviceNums, String methodCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(FROM_TYPE, fromType);
        bundle.putInt("detect_device_type", type);
        bundle.putString(INSPECT_DEVICE_CODE, deviceNums);
        bundle.putString(INSPECT_ITEM_CODE, methodCode);
        bundle.putInt(CURE_ITEM_ID, cureItemId);
        PatientFragment fragment = new PatientFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Delivered on the main thread. Only refresh events whose position is 3 reload the list; every
     * other event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.isRefresh) {
            if (event.position == 3) {
                myOnRefresh();
            }
        }
    }

    /**
     * Sends the trimmed box text, unlike the search key and load-more, which send it untrimmed:
     * for " ab " this sends "ab".
     */
    private void myOnRefresh() {
        // Resets to page 1 and turns the dialog off, since the swipe spinner already shows
        // progress. The cleared list is redrawn at once.
        mPageNum = 1;
        mIsShowDialog2 = false;
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        getPatientList(mInputName.getText().toString().trim());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the bus holds no reference after the fragment
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        Bundle arguments = getArguments();
        // Requires arguments set by one of the getInstance factories.
        mFromType = arguments.getInt(FROM_TYPE);
        // Detect mode drops the DialogCallback path, so its list requests show no loading dialog.
        if (mFromType == DETECT_TYPE) {
            mIsShowDialog = false;
        }
        mDetectDeviceType = arguments.getInt("detect_device_type");
        mCureItemId = arguments.getInt(CURE_ITEM_ID,-1);
        mInspectDeviceCode = arguments.getString(INSPECT_DEVICE_CODE);
        mInspectItemCode = arguments.getString(INSPECT_ITEM_CODE);
        mName = arguments.getString("patient_name");
        mMedicalId = arguments.getInt("medical_id");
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

        // The add button is the only view that routes to onClick.
        view.findViewById(R.id.addPatient).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with an empty list. The loaders below clear and append to getData()
        // directly, then call notifyDataSetChanged themselves.
        mAdapter = new DetectSetp1Adapter(R.layout.item_patient, new ArrayList<DetectStep1Item.DataBean.ListBean>());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        // Only detect mode shows the back button, and it finishes the whole host activity.
        if (mFromType == DETECT_TYPE) {
            mBack.setVisibility(View.VISIBLE);
            mBack.setOnClickListener((view1)->{
                getActivity().finish();
            });
        }
        mAdapter.setOnItemClickListener(this);
        mInputName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                // IME_ACTION_UNSPECIFIED requires a key event, which it carries for the Enter key.
                // Returning false lets the editor's default handling continue.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null) {
                    mPageNum = 1;
                    mAdapter.getData().clear();
                    mAdapter.notifyDataSetChanged();
                    // Sends the untrimmed text, unlike myOnRefresh.
                    getPatientList(mInputName.getText().toString());
                }
            }
            return false;
        });
        // The watcher is added before setText, so an empty or null name fires onTextChanged, which
        // loads the unfiltered first page. A non-empty name does nothing there and is loaded by
        // the check below instead, so view creation makes exactly one load.
        mInputName.addTextChangedListener(this);
        initLoadMoreListener();
        mInputName.setText(mName);
        if (!TextUtils.isEmpty(mInputName.getText().toString().trim())){
            myOnRefresh();
        }

        // Refresh swipes go to myOnRefresh, the same reset used by the event bus and by adding a
        // patient.
        mRefreshLayout.setColorSchemeResources(R.color.gray_dark);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myOnRefresh();
            }
        });
        // Built last; it is only shown from a tap, which can come only after this point.
        initDialog();
    }

    private void initDialog() {
        mWaitDialog = new ProgressDialog(getActivity(), R.style.MyAlertDialogStyle);
        mWaitDialog.setMessage(getActivity().getString(R.string.relatePatientToMedicalList));
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);
    }

    /**
     * 加载更多的监听
     */
    private void initLoadMoreListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Paging is decided only when scrolling stops, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 获取列表条目总数
                    int itemCount = mRecyclerView.getLayoutManager().getItemCount();
                    LogUtil.e(TAG, mTotalCount + "------------" + mAdapter.getData().size());
                    // Example: 15 rows loaded, total 40, last visible row 14 of 15, so page 2 is
                    // requested. Once 40 rows are loaded, 40 < 40 fails and paging stops.
                    if (!isLoadingMore && lastVisibleItemPosition == itemCount - 1 && mAdapter.getData().size() < mTotalCount) {
                        isLoadingMore = true;
                        mIsShowDialog2 = true;
                        // mPageNum is not reset here; after the last successful reply it already
                        // points at the next page.
                        getPatientList(mInputName.getText().toString());
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast holds because onViewCreated installs a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    //获取患者列表
    private void getPatientList(String name) {
        PatientBean bean = new PatientBean();
        bean.setPageNum(mPageNum);
        // The page asked for is captured now and compared with mPageNum when the reply arrives.
        final int page = mPageNum;
        bean.setPageSize(15);
        PatientBean.Data data = new PatientBean.Data();
        data.setPatientName(name);
        bean.setData(data);
        Gson gson = new Gson();
        RequestBody body = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(bean));
        String url = "https://api.clinic-server.example/health-facade-app/app/patientInfo/page";
        // Detect mode (mIsShowDialog false) takes this branch, with no dialog.
        if (!mIsShowDialog) {
            PostRequest<String> request = OkGo.<String>post(url).upRequestBody(body);
            // A retry repeats the call with the same name but reads mPageNum at retry time.
            request.execute(new JsonCallback<String>(new RetryCallback() {
                @Override
                public void retry() {
                    getPatientList(name);
                }
            }) {
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    // a refresh came between: this reply is for a page no longer asked for
                    if (page != mPageNum) return;
                    String jsonBody = response.body();
                    LogUtil.e(TAG, jsonBody + response.code() + ":" + response.message());
                    if (response.code() == 200) {
                        DetectStep1Item item = JsonUtil.jsonToBean(jsonBody, DetectStep1Item.class);
                        // Called on every 200 reply in this branch, whether or not the list is
                        // empty; the dialog branch does not call it.
                        mAdapter.loadMoreEnd(true);
                        // Needs code 2000 and a non-empty list. An empty later page changes
                        // nothing and leaves mPageNum as it was.
                        if (item != null && item.getCode() == 2000 && item.getData().getList() != null && item.getData().getList().size() > 0) {
                            if (mPageNum == 1) {
                                mTotalCount = item.getData().getTotal();
                                mRefreshLayout.setRefreshing(false);
                                // The list is cleared again on a first-page reply, so rows
                                // appended since the reset are not kept twice.
                                mAdapter.getData().clear();
                            }
                            if (mView != null) {
                                mView.setVisibility(View.GONE);
                            }
                            mPageNum++;
                            mAdapter.getData().addAll(item.getData().getList());
                            mAdapter.notifyDataSetChanged();
                        } else if (mPageNum == 1) {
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
                    // onFinish follows both success and error, so a failed load-more can be tried
                    // again on the next scroll to the end.
                    isLoadingMore = false;
                    if (mRefreshLayout.isRefreshing()) {
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            });
        } else {
            PostRequest<String> request = OkGo.<String>post(url).upRequestBody(body);
            // Tab mode passes mIsShowDialog2 to decide whether the loading dialog appears for this
            // request.
            request.execute(new DialogCallback<String>(getActivity(),getString(R.string.getData), mIsShowDialog2,new RetryCallback() {
                @Override
                public void retry() {
                    getPatientList(name);
                }
            }) {
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    // a refresh came between: this reply is for a page no longer asked for
                    if (page != mPageNum) return;
                    String jsonBody = response.body();
                    LogUtil.e(TAG, jsonBody + response.code() + ":" + response.message());
                    if (response.code() == 200) {
                        DetectStep1Item item = JsonUtil.jsonToBean(jsonBody, DetectStep1Item.class);
                        if (item != null && item.getCode() == 2000 && item.getData().getList() != null && item.getData().getList().size() > 0) {
                            if (mView != null) {
                                mView.setVisibility(View.GONE);
                            }
                            if (mPageNum == 1) {
                                mTotalCount = item.getData().getTotal();
                                mRefreshLayout.setRefreshing(false);
                                mAdapter.getData().clear();
                            }
                            mPageNum++;
                            mAdapter.getData().addAll(item.getData().getList());
                            mAdapter.notifyDataSetChanged();
                        } else if (mPageNum == 1) {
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
                    isLoadingMore = false;
                    if (mRefreshLayout.isRefreshing()) {
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes the adapter's own data list.
        DetectStep1Item.DataBean.ListBean listBean = (DetectStep1Item.DataBean.ListBean) mAdapter.getData().get(position);
        mBean = listBean;
        if (mFromType == MAIN_TYPE) {
            Intent intent = new Intent(getContext(), ShowPatientActivity.class);
            // 进入就诊人详情,启动标示，
            intent.putExtra("update_patient_info", true);
            // 就诊人信息
            intent.putExtra("patient_info", listBean);
            // The row position travels with the patient so that the result can point back to the
            // same row.
            intent.putExtra("position", position);
            startActivityForResult(intent, REQUEST_UPDATE_PATIENT_INFO_CODE);
        } else if (mFromType == DETECT_TYPE) {
            // Device type 4 fetches the patient's details and links them to the medical case
            // before step 2; any other type goes straight on.
            if (mDetectDeviceType == 4) {
                getUserInfo(listBean.getId());
            } else{
                enterStep2(listBean);
            }
        }
    }

    /**
     * Forwards the detect-mode arguments and the chosen patient. It is started through the host
     * activity with DETECT_TYPE as the request code.
     */
    private void enterStep2(DetectStep1Item.DataBean.ListBean listBean) {
        Intent intent = new Intent(getContext(), DetectStep2Activity.class);

        intent.putExtra("detect_device_type", mDetectDeviceType);
        intent.putExtra(CURE_ITEM_ID, mCureItemId);
        intent.putExtra(INSPECT_DEVICE_CODE, mInspectDeviceCode);
        intent.putExtra(INSPECT_ITEM_CODE, mInspectItemCode);

        intent.putExtra(PATIENT_INFO2, listBean);
        intent.putExtra("medical_id", mMedicalId);
        intent.putExtra("medical_id", mMedicalId);
        getActivity().startActivityForResult(intent, DETECT_TYPE);
    }

    /**
     * GETs the patient by id while mWaitDialog is shown. On code 2000 it passes the parsed "data"
     * object to relatePatient, which owns dismissing the dialog from then on; onError dismisses it
     * here.
     */
    private void getUserInfo(int id) {
        mWaitDialog.show();
        String url = "https://api.clinic-server.example/health-facade-app/app/patientInfo/get";
        GetRequest<String> request = OkGo.<String>get(url).params("userId", String.valueOf(id));

        request.execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                getUserInfo(id);
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String jsonBody = response.body();
                LogUtil.e(TAG, jsonBody);
                if (200 == response.code()) {
                    try {
                        JSONObject object = new JSONObject(jsonBody);
                        int resultCode = object.optInt("code");
                        if (resultCode == 2000) {
                            // The "data" field is taken out as a string and parsed a second time
                            // into the detail bean.
                            PatientDetailBean.DataBean bean = JsonUtil.jsonToBean(object.optString("data"), PatientDetailBean.DataBean.class);
                            relatePatient(bean, id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                mWaitDialog.dismiss();
                LogUtil.e(TAG, response.message() + ":" + response.code());
            }
        });
    }

    /**
     * Copies the fetched details into a link request that uses the list row's id and the medical
     * case id mMedicalId, then POSTs it. A 2000 reply moves mBean on to step 2.
     */
    private void relatePatient(PatientDetailBean.DataBean objBean, int id) {
        PatientMedicalBean bean = new PatientMedicalBean();
        bean.setAreaId(objBean.getAreaId());
        bean.setAreaName(objBean.getAreaName());
        bean.setBirthday(objBean.getBirthday());
        bean.setId(id);
        bean.setCardNum(objBean.getCardNum());
        bean.setCityId(objBean.getCityId());
        bean.setCityName(objBean.getCityName());
        bean.setDetailInfo(objBean.getDetailInfo());
        bean.setMobile(objBean.getMobile());
        bean.setPatientCaseHistoryId(mMedicalId);
        bean.setPatientName(objBean.getPatientName());
        bean.setProvinceId(objBean.getProvinceId());
        bean.setProvinceName(objBean.getProvinceName());
        // Sex is 1 when the detail text equals the localized male string and 2 for any other text.
        bean.setSex(objBean.getSexStr().equals(getActivity().getResources().getString(R.string.male)) ? 1 : 2);
        bean.setSignImagePath("");
        bean.setSignImageName("");
        Gson gson = new Gson();
        RequestBody body = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(bean));
        String url = "https://api.clinic-server.example/health-facade-app/app/inspect/case/addPatientInfo";
        PostRequest<String> request = OkGo.<String>post(url).upRequestBody(body);
        request.execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                relatePatient(objBean, id);
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String infoStr = response.body();
                // Dismissed before parsing, and onFinish dismisses again, so error replies also
                // close the dialog.
                mWaitDialog.dismiss();
                LogUtil.e(TAG, infoStr + response.code() + ":" + response.message());
                try {
                    JSONObject jsonObject = new JSONObject(infoStr);
                    int resultCode = jsonObject.optInt("code");
                    if (2000 == resultCode) {
                        enterStep2(mBean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mWaitDialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; other result codes are ignored.
        if (resultCode == -1) {
            // The update branch reads the returned position and patient but only logs the
            // position.
            if (requestCode == REQUEST_UPDATE_PATIENT_INFO_CODE) {
                int position = data.getIntExtra("position", -1);
                DetectStep1Item.DataBean.ListBean listBean = (DetectStep1Item.DataBean.ListBean) data.getSerializableExtra("patient_info");
                LogUtil.e(TAG, "position=" + position);
            } else if (requestCode == REQUEST_ADD_PATIENT_INFO_CODE) {
                // A newly added patient is picked up by reloading from page 1.
                myOnRefresh();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.addPatient) {
            Intent intent = new Intent(getContext(), AddPatientActivity.class);
            intent.putExtra("medical_id",mMedicalId);
            // True only for device type 4, the same type that links a tapped patient to the case.
            intent.putExtra("quick_jie_zhen", 4 == mDetectDeviceType);
            getActivity().startActivityForResult(intent, REQUEST_ADD_PATIENT_INFO_CODE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Only clearing the box reloads, with an empty filter that lists all patients; typing
        // non-empty text does not search, since that waits for the search key.
        if (TextUtils.isEmpty(charSequence.toString())) {
            mPageNum = 1;
            mAdapter.getData().clear();
            mAdapter.notifyDataSetChanged();
            getPatientList("");
            LogUtil.e(TAG, "222222222");
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
