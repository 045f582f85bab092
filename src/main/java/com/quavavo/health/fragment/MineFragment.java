/*
 * Shows the signed-in doctor's profile page: name, hospital, avatar, patient and report counts,
 * and a menu that opens other screens. When the view is created, two GET requests fill the header.
 * The profile is fetched again when an event bus message asks for it, and it is replaced when the
 * edit screen returns a record; mBean keeps the latest record so it can be handed back to that
 * screen. The update entry asks the server for the current version. If the version text differs,
 * the package is downloaded, written under the app root, checked for this app's package name and
 * signatures, and passed to the installer.
 */
package com.quavavo.health.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.activity.DetectProjectActivity;
import com.quavavo.health.activity.DetectReportActivity;
import com.quavavo.health.activity.DoctorInfoActivity;
import com.quavavo.health.activity.MyDeviceActivity;
import com.quavavo.health.activity.ShowSignatureActivity;
import com.quavavo.health.activity.UserBackActivity;
import com.quavavo.health.activity.WebActivity;
import com.quavavo.health.bean.DoctorBean;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.VersionBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.ApkInstallUtils;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "MineFragment";

    /**
     * Shows the text from getVersionName, set once when the view is created.
     */
    private TextView mVersionName;
    private TextView mName;
    private TextView mHospital;
    private ImageView mAvatar;

    private TextView mCurrentPatientNum;
    private TextView mCurrentDetectNum;

    /**
     * Latest doctor record, shared by the network reply, the edit-screen result and the click that
     * opens the edit screen. It stays null until one of the first two has supplied a record.
     */
    private DoctorBean.DataBean mBean;
    /**
     * Request code that ties the edit screen's result back to onActivityResult. The same screen
     * receives and returns the record under DOCTOR_INFO.
     */
    public static final int MODIFY_DOCTOR_INFO = 10005;
    public static final String DOCTOR_INFO = "doctor_info";

    /**
     * Built in onViewCreated before any click can reach downloadApk, so it exists whenever the
     * download shows or dismisses it.
     */
    ProgressDialog mWaitDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistering in onDestroy, so events reach the
        // fragment for its whole lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery lets getDoctorInfo's reply and the view updates run on the UI thread whatever
     * thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events with the update flag set trigger a refetch; all other events are ignored.
        if (event.isUpdateDoctorInfo) {
            getDoctorInfo();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog is not cancelable and has no progress value, so it stays up until the
        // download callbacks dismiss it.
        mWaitDialog = new ProgressDialog(getActivity(), R.style.MyAlertDialogStyle);
        mWaitDialog.setMessage(getString(R.string.getApk));
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);
        view.findViewById(R.id.enterPersonalInfoDetail).setOnClickListener(this);
        view.findViewById(R.id.detectProject).setOnClickListener(this);
        view.findViewById(R.id.detectReport).setOnClickListener(this);
        view.findViewById(R.id.userBack).setOnClickListener(this);
        view.findViewById(R.id.aboutUs).setOnClickListener(this);
        view.findViewById(R.id.signature).setOnClickListener(this);
        view.findViewById(R.id.updateVersion).setOnClickListener(this);
        view.findViewById(R.id.myDevice).setOnClickListener(this);
        mName = view.findViewById(R.id.name);
        mHospital = view.findViewById(R.id.hospital);
        mAvatar = view.findViewById(R.id.avatar);
        mVersionName = view.findViewById(R.id.version);
        // getVersionName needs getActivity(), which is attached at this point.
        mVersionName.setText(getVersionName());

        mCurrentPatientNum = view.findViewById(R.id.currentPatientNum);
        mCurrentDetectNum = view.findViewById(R.id.currentDetectNum);

        // Both requests start again every time the view is recreated, so the header always
        // reflects the server at that moment.
        getInfo();
        getDoctorInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit screen's request code with RESULT_OK is handled; canceled results keep the
        // current header and mBean.
        if (requestCode == MODIFY_DOCTOR_INFO && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                DoctorBean.DataBean dataBean = (DoctorBean.DataBean) data.getSerializableExtra(DOCTOR_INFO);
                mName.setText(dataBean.getUserName());
                mHospital.setText(dataBean.getCompanyName());
                mBean = dataBean;

                // Here the avatar is a local file path, unlike getDoctorInfo, which joins the
                // stored path onto the remote storage base. With an empty path the previous image
                // stays.
                if (!TextUtils.isEmpty(dataBean.getHeadPath())) {
                    Glide.with(getActivity())
                            .load(new File(dataBean.getHeadPath()))
                            .into(mAvatar);
                }
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Fetches the current user's profile. The RetryCallback given to JsonCallback calls this
     * method again, so a retry repeats the same request with a fresh callback.
     */
    private void getDoctorInfo() {
        OkGo.<String>get("https://api.medcare.example/health-facade-app/app/my/currentUser")
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        getDoctorInfo();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // the screen was left before the reply: there is nothing to show it in
                        if (getActivity() == null) return;
                        String data = response.body();
                        LogUtil.e(TAG, data);
                        // Two checks must pass: HTTP status 200 and a body code of 2000. Anything
                        // else leaves the header and mBean unchanged.
                        if (response.code() == 200) {
                            DoctorBean bean = JsonUtil.jsonToBean(data, DoctorBean.class);
                            if (2000 == bean.getCode()) {
                                mBean = bean.getData();
                                mName.setText(mBean.getUserName());
                                mHospital.setText(mBean.getCompanyName());

                                // If the image fails to load, the bundled patient avatar is shown
                                // instead, so a missing or bad head path still shows an image.
                                Glide.with(getActivity())
                                        .load("https://oss.medcare.example/" + mBean.getHeadPath())
                                        .error(R.mipmap.patient_avatar)
                                        .into(mAvatar);
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        LogUtil.e(TAG, response.message() + ":" + response.code());
                    }
                });
    }

    /**
     * Fetches the counts shown under the header. The body is read field by field with org.json
     * rather than mapped to a bean.
     */
    private void getInfo() {
        OkGo.<String>get("https://api.medcare.example/health-facade-app/app/my/currentCount")
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        getInfo();
                    }
                }) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String data = response.body();
                        LogUtil.e(TAG, data);
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(data);
                                if (2000 == object.optInt("code")) {
                                    JSONObject dataObj = object.optJSONObject("data");
                                    // optString returns an empty string for a missing key, so an
                                    // absent count clears its TextView instead of failing.
                                    String cases = dataObj.optString("cases");
                                    String reports = dataObj.optString("reports");
                                    mCurrentPatientNum.setText(cases);
                                    mCurrentDetectNum.setText(reports);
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
                });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each menu row registered in onViewCreated has a case here. The update row starts a
        // network check instead of opening a screen.
        switch (v.getId()) {
            case R.id.detectProject:
                startActivity(new Intent(getContext(), DetectProjectActivity.class));
                break;
            case R.id.detectReport:
                startActivity(new Intent(getContext(), DetectReportActivity.class));
                break;
            case R.id.enterPersonalInfoDetail:
                intent = new Intent(getContext(), DoctorInfoActivity.class);
                // mBean may still be null if the profile request has not succeeded yet. In that
                // case the edit screen gets no record.
                intent.putExtra(DOCTOR_INFO, mBean);
                startActivityForResult(intent, MODIFY_DOCTOR_INFO);
                break;
            case R.id.userBack:
                intent = new Intent(getContext(), UserBackActivity.class);
                startActivity(intent);
                break;
            case R.id.aboutUs:
                intent = new Intent(getContext(), WebActivity.class);
                // WebActivity is given the id "2" as a string extra; that value selects what the
                // page shows.
                intent.putExtra("id", "2");
                startActivity(intent);
                break;
            case R.id.signature:
                startActivity(new Intent(getContext(), ShowSignatureActivity.class));
                break;

            case R.id.updateVersion:
                checkVersion();
                break;
            case R.id.myDevice:
                startActivity(new Intent(getContext(), MyDeviceActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the target path <root>/apk/<name built from version>.apk and creates the folder if it
     * is missing. The result of mkdirs is not checked.
     */
    public File getApkFile(String version) {
        File home = new File(MyApplication.getRootDir());
        File publicFile = new File(home, "apk");
        if (!publicFile.exists()) {
            publicFile.mkdirs();
        }
        // getName keeps only the last path segment. A version such as "x/2.0" yields a file named
        // from "2.0" inside the apk folder, not a subfolder.
        return new File(publicFile, new File("medcare-" + version + ".apk").getName());
    }

    /**
     * Downloads the whole package into memory, because convertResponse reads the full body as
     * bytes, and then passes those bytes to writeToFile. The dialog is shown through runOnUiThread
     * so the call works from any thread.
     */
    private void downloadApk(String url, final String version) {
        getActivity().runOnUiThread(() -> mWaitDialog.show());
        OkGo.<byte[]>get(url)
                .execute(new Callback<byte[]>() {

                    @Override
                    public byte[] convertResponse(okhttp3.Response response) throws Throwable {
                        return response.body().bytes();
                    }

                    @Override
                    public void onStart(Request<byte[], ? extends Request> request) {

                    }

                    @Override
                    public void onSuccess(Response<byte[]> response) {
                        byte[] data = response.body();
                        LogUtil.e(TAG, "" + response.code());
                        // Only a 200 reply is written. With any other status nothing is saved or
                        // installed, and onFinish dismisses the dialog.
                        if (response.code() == 200) {
                            writeToFile(data, version);
                        }
                    }

                    @Override
                    public void onCacheSuccess(Response<byte[]> response) {

                    }

                    @Override
                    public void onError(Response<byte[]> response) {
                        // Both onError and onFinish dismiss the dialog. The isShowing guard keeps
                        // the second call from acting on a dialog that is already closed.
                        if (mWaitDialog.isShowing()) {
                            getActivity().runOnUiThread(() -> mWaitDialog.dismiss());
                        }
                        LogUtil.e(TAG, "onError");
                    }

                    @Override
                    public void onFinish() {
                        if (mWaitDialog.isShowing()) {
                            getActivity().runOnUiThread(() -> mWaitDialog.dismiss());
                        }
                    }

                    @Override
                    public void uploadProgress(Progress progress) {
                        LogUtil.e(TAG, "uploadProgress=" + progress.totalSize + ":" + progress.currentSize);
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                    }
                });

    }


    /**
     * Writes the bytes, then runs the signature check in the finally block, after the stream is
     * closed, so the package parser sees the complete file. A file the package manager cannot
     * parse, for example one a failed write left empty, fails the check and is deleted instead of
     * installed.
     */
    final void writeToFile(byte[] data, String version) {
        FileOutputStream fos = null;
        File file = getApkFile(version);
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isSignedLikeThisApp(file)) {
                installApk(file);
            } else {
                LogUtil.e(TAG, "apk signature mismatch");
                file.delete();
            }
        }
    }

    /**
     * Returns true only when the downloaded archive declares this app's package name and its
     * signature array equals the installed one element by element. Count and order both matter. An
     * unparsable archive, an archive without signatures, or a lookup failure for this package all
     * return false.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageName.equals(archive.packageName)
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends appType "1" and compares the server's version with the installed one. The client does
     * not store any version state between calls.
     */
    private void checkVersion() {
        OkGo.<String>get("https://api.medcare.example/health-facade-app/app/version/get")
                .params("appType", "1")
                .execute(new JsonCallback<String>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // the screen was left before the reply: there is nothing to show it in
                        if (getActivity() == null) return;
                        String result = response.body();
                        LogUtil.e(TAG, result);
                        if (response.code() == 200) {
                            VersionBean bean = JsonUtil.jsonToBean(result, VersionBean.class);
                            if (bean.getCode() == 2000) {
                                String newVersion = bean.getData().getAppVersion();
                                // This is exact string equality against the "V"-prefixed local
                                // name, with no ordering. For example, server "V1.3" against local
                                // "V1.2" downloads, identical text shows the toast, and any other
                                // difference, including a lower version, also downloads.
                                if (!newVersion.equals(getVersionName())) {
                                    // The server's version string names the saved file through
                                    // getApkFile.
                                    downloadApk(bean.getData().getDownUrl(), newVersion);
                                } else {
                                    Toast.makeText(getActivity(), R.string.latestVersion, Toast.LENGTH_SHORT).show();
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
                        LogUtil.e(TAG, "onFinish");
                    }
                });
    }

    /**
     * 适配 8.0
     */
    private static final int UNKNOWN_CODE = 0;

    /**
     * Posts the install step to the UI thread, because writeToFile can reach this method from the
     * download callback.
     */
    private void installApk(File file) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkIsAndroidO(file);
            }
        });

    }

    /**
     * 8.0 适配
     */
    private void checkIsAndroidO(File file) {
        // From API 26 on, installing needs the per-app permission for unknown sources. Older
        // versions go straight to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0适配 跳转到设置页面获取安装权限
            boolean b = getActivity().getPackageManager().canRequestPackageInstalls();
            if (b) {
                try {
                    // The host activity is finished only when the install helper reports success.
                    b = ApkInstallUtils.install(getActivity(), file);
                    LogUtil.e(TAG, "install=" + b);
                    if (b) {
                        getActivity().finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Without the permission, the user is sent to the system settings screen for this
                // app. Nothing is installed on this pass.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), UNKNOWN_CODE);
                getActivity().finish();
            }
        } else {
            try {
                ApkInstallUtils.install(getActivity(), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefixes the installed versionName with "V". For example, "1.2.0" gives "V1.2.0", and a
     * failed lookup gives just "V". checkVersion compares against this prefixed text.
     */
    public String getVersionName() {
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packInfo = null;
        String version = "";
        try {
            packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "V" + version;
    }
}
