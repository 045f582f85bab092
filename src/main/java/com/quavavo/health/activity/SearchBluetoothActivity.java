/*
 * Scans for Bluetooth devices through the ECG SDK helper and lists matching ones in a bottom
 * dialog. A tapped device is recorded in shared preferences, then either returned to the caller or
 * passed to the collecting screen. onCreate reads the inspection extras, builds the list and
 * dialog, and registers this activity as the discovery callback; onResume clears the list and
 * starts a scan. foundNewDevice adds each device not yet listed, checked by address, on the UI
 * thread and shows the dialog. finished queues a handler message that restarts discovery a second
 * later while the list is still empty. A tap first requests storage permission, then startDetect
 * saves the device and routes on whether an inspection device code was passed.
 */
package com.quavavo.health.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.bean.MyDevice;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;
import com.quavavo.health.view.WaveView;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索蓝牙
 */
public class SearchBluetoothActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener, EcgOpenApiCallback.BluetoothCallback {
    public static final String TAG = SearchBluetoothActivity.class.getSimpleName();

    private BottomDialog mBottomDialog;
    private View mView;
    private RecyclerView mRecyclerView;

    private MyAdapter mAdapter;
    private EcgOpenApiHelper mOsdkHelper;
    private List<BluetoothDevice> mDeviceList;
    private Map<String, Integer> mDeviceRssiMap;
    /**
     * Set in onDestroy so that a finished callback arriving during teardown no longer queues
     * another scan.
     */
    private boolean mIsDestoryed;
    /**
     * Empty or absent means the user is only adding a device; otherwise a tap continues into a
     * measurement, see startDetect.
     */
    private String mInspectDeviceCode;
    private String mInspectItemCode;
    private int mPatientId;
    private int mCaseInspectHistoryId;
    public static final String BLUETOOTH_DEVICE = "bluetooth_device";
    /**
     * Request code for CollectingActivity; its RESULT_OK closes this screen with RESULT_OK as
     * well.
     */
    public static final int DETECTING = 10004;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bluetooth);
        mDeviceList = new ArrayList<>();
        mDeviceRssiMap = new HashMap<>();

        // Scanning animation only; these settings affect appearance and nothing else in this
        // class.
        WaveView waveView = findViewById(R.id.waveView);
        waveView.setDuration(4000);
        waveView.setInitialRadius(200);
        waveView.setSpeed(1000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(getResources().getColor(R.color.colorTitleBg));
        waveView.start();


        findViewById(R.id.back).setOnClickListener(view->finish());

        // Extras must be read and the adapter and dialog built before discovery starts, because
        // the discovery callbacks use mAdapter and mBottomDialog.
        getParams_2();
        initView();

        mOsdkHelper = EcgOpenApiHelper.getInstance();
        // Registers this activity as the BluetoothCallback, so start, foundNewDevice and finished
        // are called back for each scan.
        mOsdkHelper.createBluetoothDiscovery(this);

        // Without Bluetooth support the screen closes at once.
        if (!mOsdkHelper.isSupportBluetooth()) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground begins a fresh scan, so devices from an earlier scan are
        // dropped first.
        if (mDeviceList.size() > 0) {
            mDeviceList.clear();
            mAdapter.notifyDataSetChanged();
        }
        mOsdkHelper.enableBluetooth();
        mOsdkHelper.startDiscovery();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void getParams_2() {
        Intent intent = getIntent();
        mInspectDeviceCode = intent.getStringExtra("inspect_device_dode");
        mInspectItemCode = intent.getStringExtra("inspect_item_code");
        // Both ids default to -1 when absent and are forwarded unchanged to CollectingActivity.
        mPatientId = intent.getIntExtra("patient_info", -1);
        mCaseInspectHistoryId = intent.getIntExtra("patient_case_inspect_history_id", -1);
    }

    //显示扫描到的设备
    private void initView() {
        // The device list lives in an inflated layout that becomes the bottom dialog's custom
        // view, not in the activity's own layout.
        mView = LayoutInflater.from(this).inflate(R.layout.layout_bottom_dialog, null);
        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter wraps mDeviceList itself, so the list is changed in place and each change is
        // followed by notifyDataSetChanged.
        mAdapter = new MyAdapter(R.layout.item_device2, mDeviceList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        initDialog();


    }

    //初始化自定义的弹出框
    private void initDialog() {
        // Built once here but not shown; foundNewDevice shows it whenever a new matching device is
        // added.
        mBottomDialog = new BottomDialog.Builder(this)
                .setTitle(R.string.tips)
                .setContent(R.string.discoverDevice)
                .setCustomView(mView)
                .build();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful measurement propagates; on any other result the user stays here and
        // can pick another device.
        if (DETECTING == requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        requestPermission(position);

    }


    /**
     * Stored devices are one string of JSON MyDevice objects joined by "===", so "A===B" yields
     * two entries, each compared by address. Empty storage means no device is known.
     */
    private boolean isContainDevice(String address) {
        String devicesStr = SPUtil.getInstance(this).getDeviceAddress();
        if (TextUtils.isEmpty(devicesStr)) {
            return false;
        }
        String[] devices = devicesStr.split("===");
        Gson gson = new Gson();
        for (int i = 0; i < devices.length; i++) {
            MyDevice myBloodDevice = gson.fromJson(devices[i], MyDevice.class);
            if (myBloodDevice.getDeviceAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    //第一步存入本地，第二步检测
    private void startDetect(int position) {
        // The position indexes mDeviceList, the same list the adapter shows.
        BluetoothDevice device = mDeviceList.get(position);
        String devicesStr = SPUtil.getInstance(this).getDeviceAddress();
        // A device already stored under its address is not written again, but the flow still
        // continues below.
        if (!isContainDevice(device.getAddress())) {
            MyDevice myBloodDevice = new MyDevice();
            myBloodDevice.setType(device.getType());
            // The new entry carries a fixed device type; the else branch passes that same type to
            // deleteExitDevice before appending.
            myBloodDevice.setDeviceType("JL-S1");
            myBloodDevice.setDeviceAddress(device.getAddress());
            myBloodDevice.setDeviceTypeName(getString(R.string.singleDevice));
            Gson gson = new Gson();
            if (TextUtils.isEmpty(devicesStr)) {
                SPUtil.getInstance(this).setDeviceAddress(gson.toJson(myBloodDevice));
            } else {
                PublicUtil.deleteExitDevice("JL-S1");
                // Storage is re-read after deleteExitDevice so the append starts from what is
                // stored now: if nothing is left the entry is stored alone, otherwise it is
                // appended after a "===" separator.
                String devicesStr_2 = SPUtil.getInstance(this).getDeviceAddress();
                if (TextUtils.isEmpty(devicesStr_2)) {
                    SPUtil.getInstance(this).setDeviceAddress(gson.toJson(myBloodDevice));
                } else {
                    devicesStr = devicesStr_2 + "===" + gson.toJson(myBloodDevice);
                    SPUtil.getInstance(this).setDeviceAddress(devicesStr);
                }

            }
        }
        dismiss();
        // Routing: no inspection device code returns the device to the caller with RESULT_OK;
        // otherwise measurement starts.
        if (TextUtils.isEmpty(mInspectDeviceCode)) {//只是添加设备
            Intent intent = new Intent();
            intent.putExtra(BLUETOOTH_DEVICE, device);
            setResult(RESULT_OK, intent);
            finish();
        } else {//添加并进行检测
            // Forwards the inspection extras, further values taken straight from this screen's
            // intent, and the chosen device; the outcome returns in onActivityResult under
            // DETECTING.
            Intent intent = new Intent(this, CollectingActivity.class);
            intent.putExtra("inspect_device_dode", mInspectDeviceCode);
            intent.putExtra("inspect_item_code", mInspectItemCode);
            intent.putExtra("patient_info", mPatientId);
            intent.putExtra("patient_case_inspect_history_id", mCaseInspectHistoryId);
            intent.putExtra("medical_id", getIntent().getIntExtra("medical_id", -1));
            intent.putExtra("weight", getIntent().getStringExtra("weight"));
            intent.putExtra("height", getIntent().getStringExtra("height"));
            intent.putExtra("ready_detect_position", getIntent().getIntExtra("ready_detect_position", -1));
            intent.putExtra(BLUETOOTH_DEVICE, device);
            startActivityForResult(intent, DETECTING);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    private void requestPermission(int position) {
        // requestEach emits one result per requested permission; with a single permission the
        // subscriber runs once per tap.
        new RxPermissions(this)
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    if (permission.granted) {
                        dismiss();
                        startDetect(position);
                    } else { // 2.权限被拒绝的时候来请求权限
                        // Android reports a rationale after a plain denial and none once the user
                        // has chosen not to be asked again; both branches open the dialog that
                        // leads to the settings page.
                        if (permission.shouldShowRequestPermissionRationale) {
                            initToastDialog(getString(R.string.agreeStorageRequest), getString(R.string.agreeStorageRequest) + ",否则将无法使用该功能");
                        } else {
                            initToastDialog(getString(R.string.getUsePermission), getString(R.string.getCameroPermissionDescription));
                        }
                    }
                });
    }

    private void initToastDialog(String title, String content) {
        // Not cancelable, so the user must choose: confirm opens the app's settings page, cancel
        // shows a hint and closes this screen.
        new MaterialDialog.Builder(this)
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
                        Toast.makeText(SearchBluetoothActivity.this, getString(R.string.agreeStorageRequest) + ",再做当前检测项目", Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .show();
    }

    private void jumpToSettingPage() {
        Intent intent = new Intent();
        // Opens this app's details page in system settings, where the permission can be granted by
        // hand.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void dismiss() {
        if (mBottomDialog != null) {
            mBottomDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before stopping discovery, and any queued restart message is then
        // removed so no scan starts after destruction.
        mIsDestoryed = true;
        mOsdkHelper.stopDiscovery();
        discoveryHandler.removeMessages(1);
    }

    @Override
    public void start() {
        Log.e(TAG, "start");
    }

    @Override
    public void foundNewDevice(final BluetoothDevice bluetoothDevice, final int rssi) {
        // The device list and adapter are changed only on the UI thread, through runOnUiThread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "---" + bluetoothDevice.getName());
                // Only devices whose name is non-empty and contains the fixed marker string are
                // listed; all others are ignored.
                if (!TextUtils.isEmpty(bluetoothDevice.getName()) && bluetoothDevice.getName().contains("mHealth365")) {
                    boolean isExist = false;
                    for (BluetoothDevice b : mDeviceList) {
                        // A device already listed is matched by address; it only has its signal
                        // strength refreshed and is not added twice.
                        if (b.getAddress().equals(bluetoothDevice.getAddress())) {
                            isExist = true;
                            break;
                        }
                    }
                    mDeviceRssiMap.put(bluetoothDevice.getAddress(), rssi);
                    if (!isExist) {
                        // Shown on each newly added device; the first match is what brings the
                        // dialog up.
                        mBottomDialog.show();
                        mDeviceList.add(bluetoothDevice);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    return;
                }
            }
        });

    }

    @Override
    public void finished() {
        Log.d(TAG, "finished");
        // 搜索结束时，循环扫描
        if (!mIsDestoryed) {
            // Scanning repeats: after each pass a restart is queued 1000 ms later unless the
            // screen has been destroyed.
            discoveryHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Created as a field during construction, so it uses the main looper. Message 1 restarts
     * discovery only while no device has been found; once a device is listed, scanning stops after
     * the current pass until onResume clears the list.
     */
    Handler discoveryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (mDeviceList.size() == 0) {
                    mOsdkHelper.startDiscovery();
                }
            }
        }
    };

    /**
     * Each row shows only the device's address.
     */
    private class MyAdapter extends BaseQuickAdapter<BluetoothDevice, BaseViewHolder> {
        public MyAdapter(int layoutResId, @Nullable List<BluetoothDevice> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, BluetoothDevice item) {
            TextView tv = helper.getView(R.id.bluetoothAddress);
            tv.setText(item.getAddress());
        }
    }

}
