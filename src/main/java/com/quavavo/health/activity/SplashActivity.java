/*
 * Runs the launch screen: it asks for storage, coarse location and camera permissions, and once
 * all three are granted it either goes straight on or, when a stored access token exists, asks the
 * server for the current app version. A forced update whose version string differs from the local
 * one is downloaded into memory and written to an "apk" folder under the app root. The file is
 * installed only if its package name and signatures match the running app; otherwise it is
 * deleted. Denials, errors and non-update outcomes all end in enterApplication, which opens
 * LoginActivity no sooner than two seconds after the permission request began.
 */
package com.quavavo.health.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.bean.VersionBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.util.ApkInstallUtils;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.functions.Consumer;

public class SplashActivity extends BaseActivity {
    public static final String TAG = "SplashActivity";
    private RxPermissions rxPermissions;
    /**
     * Must equal the number of permissions passed to requestEach in requestPermission; the launch
     * flow only advances when grantedCount reaches this value.
     */
    public static final int SHOULD_GRANTED_COUNT = 3; //需要授权的码数

    /**
     * Set when the permission request starts; enterApplication measures the minimum splash time
     * from here.
     */
    long startTime;
    public static final int DEFAULT_SPLASH_TIME = 2000;
    private String headUrl = "";
    /**
     * Incremented once per granted permission result; it is never reset, so it counts grants for
     * this activity instance only.
     */
    private int grantedCount = 0; //记录授权数值


    /**
     * Passed with the unknown-app-sources settings intent on Android 8.0 and later;
     * onActivityResult only logs it.
     */
    public static final int REQUST_CODE_INSTALL = 10021; //o版本请求代码
    /**
     * Set when storage or location is refused, so that a later camera refusal does not stack a
     * second explanation dialog on top.
     */
    private boolean isDenied; //标识是否已经拒绝一次权限
    /**
     * Guards enterApplication so that the several failure and success paths that call it navigate
     * only once.
     */
    private boolean isEntering;
    /**
     * Indeterminate, non-cancelable progress dialog shown while the update APK downloads and
     * dismissed in onError or onFinish.
     */
    ProgressDialog mWaitDialog;
    private String mAPkPath;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Built before requestPermission runs, because the permission callback can lead to
        // checkVersion and downloadApk, which show this dialog.
        mWaitDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        mWaitDialog.setMessage(getString(R.string.getApk));
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);

        rxPermissions = new RxPermissions(this);

        //申请权限
        requestPermission();
    }


    /**
     * 清除缓存目录
     */
    private void clearCache() {
        // Deletes only plain files directly inside the apk folder; subfolders are left alone, and
        // nothing happens if the folder does not exist.
        File rootDir = new File(MyApplication.getRootDir());
        File storageDir = new File(rootDir, "apk");
        if (!storageDir.exists()) {
            return;
        }
        File[] files = storageDir.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Returns the same path writeToFile writes to, creating the folder if needed; for version
     * "V1.3" the file is apk/app-V1.3.apk.
     */
    public File getApkFile(String localappVasion) {
        File rootDir = new File(MyApplication.getRootDir());
        File storageDir = new File(rootDir, "apk");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File newFile = new File(storageDir, "app-" + localappVasion + ".apk");
        return newFile;
    }

    /**
     * 检查写文件的权限
     */
    final void checkWritePermission(final byte[] body, final String localappVasion) {
        // Requests storage permission again before saving the download, since it may have been
        // revoked after launch. A grant leads to writeToFile; either kind of refusal sets isDenied
        // and shows the settings dialog, whose buttons decide whether the app is entered.
        new RxPermissions(this)
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE) //申请写入文件夹的权限
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) {
                        if (permission.granted) {
                            LogUtil.e(TAG, "granted");
                            if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                LogUtil.e(TAG, "write");
                                writeToFile(body, localappVasion);
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) { //点击了拒绝,再次申请
                            // Denied permission without ask never again
                            LogUtil.e(TAG, "without ask new again");
                            if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                isDenied = true;
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getWriteFilePermissionDescription));
                            }
                        } else {
                            // Denied permission with ask never again
                            // Need to go to the settings
                            LogUtil.e(TAG, "with ask never again");
                            if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                isDenied = true;
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getWriteFilePermissionDescription));
                            }
                        }
                    }
                });
    }

    /**
     * 写文件到系统指定目录
     */
    private void writeToFile(byte[] body, String localappVasion) {
        // Writes the whole downloaded body to apk/app-<server version>.apk, overwriting any file
        // with that name, and then decides between installing and entering the app.
        File rootDir = new File(MyApplication.getRootDir());
        File storageDir = new File(rootDir, "apk");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File newFile = new File(storageDir, "app-" + localappVasion + ".apk");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newFile);
            fos.write(body);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This runs in finally, so the check happens even if the write threw; a partial or
            // unreadable file fails the check and is deleted.
            if (matchesInstalledSignature(newFile)) {
                installApk(newFile);
            } else {
                LogUtil.e(TAG, "apk signature mismatch");
                // A mismatched package is removed and the user continues into the app instead of
                // installing it.
                newFile.delete();
                enterApplication();
            }
        }
    }

    /**
     * 校验apk包名及签名是否与当前应用一致
     */
    private boolean matchesInstalledSignature(File file) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo returns null when the file cannot be parsed as an APK, which
        // counts as a mismatch.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so both the
            // count and the order must match; an app with no signatures never matches.
            return ownInfo.signatures != null && ownInfo.signatures.length > 0
                    && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the result; the install flow does not resume from here.
        LogUtil.e(TAG, requestCode + ":" + resultCode);
    }

    /**
     * 检查是否是o版本
     *
     * @param localFile
     */
    private void checkIsAndroidO(File localFile) {
        // From Android 8.0 (API 26), installing needs the per-app unknown-sources permission. If
        // it is allowed, the install runs; a true result finishes the splash, while false or an
        // IOException enters the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // 如果是 8.0
            if (getPackageManager().canRequestPackageInstalls()) {  //已经允许
                try {
                    boolean installResut = ApkInstallUtils.install(this, localFile); //执行安装功能
                    LogUtil.e(TAG, "install=" + installResut);
                    if (installResut) {
                        finish();
                    } else {
                        enterApplication();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    enterApplication();
                }
            } else {  //未允许-> 跳转设置页面
                // Opens the unknown-sources settings screen and finishes the splash right away, so
                // the user has to relaunch after allowing installs.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), REQUST_CODE_INSTALL); //申请结果 在 onActivityResult 中回调
                finish();
            }
        } else {  //不是 8.0 ->直接执行安装功能
            try {
                // Below API 26 the install runs directly; only an IOException leads on to the app.
                ApkInstallUtils.install(this, localFile);
            } catch (IOException e) {
                e.printStackTrace();
                enterApplication();
            }
        }
    }

    /**
     * 下载apk
     */
    private void downloadApk(String url, final String localappVasion) {
        // The OkGo callbacks may call this off the main thread, so the dialog is shown through
        // runOnUiThread.
        runOnUiThread(() -> mWaitDialog.show());

        Callback<byte[]> fileCallback = new Callback<byte[]>() {
            @Override
            public void onStart(Request<byte[], ? extends Request> request) {
            }

            @Override
            public void onCacheSuccess(Response<byte[]> response) {

            }

            @Override
            public byte[] convertResponse(okhttp3.Response response) throws Throwable {
                // Reads the entire APK into a byte array; no streaming to disk happens until
                // writeToFile.
                return response.body().bytes();
            }

            @Override
            public void onSuccess(Response<byte[]> response) {
                byte[] body = response.body();
                LogUtil.e(TAG, response.code() + "");
                // Only an HTTP 200 body goes on to the write-permission check and the save; the
                // spinner is then closed by onFinish.
                if (response.code() == 200) {
                    checkWritePermission(body, localappVasion);
                }
            }

            @Override
            public void downloadProgress(Progress progress) {
            }

            @Override
            public void uploadProgress(Progress progress) {
                LogUtil.e(TAG, "uploadProgress=" + progress.totalSize + ":" + progress.currentSize);
            }

            @Override
            public void onError(Response<byte[]> response) {
                // Dismisses the spinner and falls back to entering the app when the download
                // fails.
                if (mWaitDialog.isShowing()) {
                    runOnUiThread(() -> mWaitDialog.dismiss());
                }
                enterApplication();
                LogUtil.e(TAG, "onError");
            }

            @Override
            public void onFinish() {
                if (mWaitDialog.isShowing()) {
                    runOnUiThread(() -> mWaitDialog.dismiss());
                }
            }
        };

        // Runs asynchronously; results arrive through fileCallback.
        OkGo.get(url).execute(fileCallback);
    }

    /**
     * 安装apk
     */
    private void installApk(final File file) {
        // checkIsAndroidO starts activities and may finish this one, so it is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkIsAndroidO(file);
            }
        });
    }

    /**
     * Returns "V" followed by the installed versionName, e.g. "V2.1.0"; if the package lookup
     * fails it returns just "V".
     */
    public String getVersionName() {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        String vasion = "";
        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            vasion = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "V" + vasion;
    }

    /**
     * 检查版本
     */
    private void checkVersion() {
        // Queries the version endpoint with appType 1 and routes the result: either an update
        // download or enterApplication. Each branch with an else-fallback ends in
        // enterApplication.
        OkGo.<String>get("https://api.appvendor.example/health-facade-app/app/version/get")
                .params("appType", "1")
                .execute(new JsonCallback<String>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        LogUtil.e(TAG, body);
                        if (response.code() == 200) {
                            final VersionBean versionBean = JsonUtil.jsonToBean(body, VersionBean.class);
                            // 2000 is the business success code; only then is the version data
                            // read.
                            if (versionBean.getCode() == 2000) {
                                // An update is considered only when the server marks it as forced
                                // (isForce == 1); any other value enters the app.
                                if (versionBean.getData().getIsForce() == 1) {
                                    String appVasion = versionBean.getData().getAppVersion();
                                    String localappVasion = getVersionName();
                                    // Exact string comparison against "V"+versionName, so any
                                    // difference, older or newer, triggers a download. The server
                                    // value must carry the same "V" prefix to count as equal.
                                    if (!appVasion.equals(localappVasion)) { //和当前app版本比较
                                        String downUrl = versionBean.getData().getDownUrl();
                                        // The server's version string is reused as part of the
                                        // saved file name.
                                        downloadApk(downUrl, appVasion);
                                    } else {
                                        LogUtil.e(TAG, "111111");
                                        enterApplication();
                                    }
                                } else {
                                    LogUtil.e(TAG, "222222");
                                    enterApplication();
                                }
                            } else if (versionBean.getCode() == 4001) {

                            } else {
                                LogUtil.e(TAG, "333333");
                                enterApplication();
                            }
                        } else if (response.code() == 401) {

                        } else {
                            LogUtil.e(TAG, "444444");
                            enterApplication();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        LogUtil.e(TAG, response.message() + ":" + response.code());
                        // A network failure while checking the version does not block the user;
                        // the app is entered.
                        enterApplication();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LogUtil.e(TAG, "onFinish");
                    }
                });
    }

    /**
     * 请求权限
     */
    private void requestPermission() {
        // Records the start of the splash before any dialogs appear.
        startTime = System.currentTimeMillis();

        // requestEach emits one Permission result per requested permission, and each result is
        // handled by this consumer.
        rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA)//申请所需权限
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) {
                        if (permission.granted) {
                            LogUtil.e(TAG, "granted");
                            if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                LogUtil.e(TAG, "write");
                                // Each grant raises the count; only the camera branch below
                                // compares it with SHOULD_GRANTED_COUNT.
                                grantedCount++;
                            } else if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                grantedCount++;
                                LogUtil.e(TAG, "LOCATION");
                            } else {
                                // The final else handles the camera result. The launch continues
                                // only if the count is 3 at that point; otherwise a refusal dialog
                                // from another branch decides what happens.
                                grantedCount++;
                                LogUtil.e(TAG, "location----" + grantedCount);
                                //当拍照权限授权成功之后才进入跳转页面
                                if (grantedCount == SHOULD_GRANTED_COUNT) {
                                    // Old downloaded APKs are removed before any new update is
                                    // fetched.
                                    clearCache();

                                    // Without a stored access token the version check is skipped
                                    // and the app opens directly.
                                    if (TextUtils.isEmpty(SPUtil.getInstance(SplashActivity.this).getAccessToken())) {
                                        enterApplication();
                                    } else {
                                        checkVersion();
                                    }
                                }
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) { //点击了拒绝,再次申请
                            // Denied permission without ask never again
                            LogUtil.e(TAG, "without ask new again");
                            // Storage and location refusals always show their own dialog and set
                            // isDenied. A camera refusal shows its dialog only if no earlier
                            // refusal did, so the user sees one dialog.
                            if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                isDenied = true;
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getWriteFilePermissionDescription));
                            } else if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                isDenied = true;
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getLocationPermissionDescription));
                            } else if (!isDenied) {
                                //直接跳过说明未点击过拒绝
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getCameroPermissionDescription));
                            }
                        } else {
                            // Denied permission with ask never again
                            LogUtil.e(TAG, "with ask never again");
                            if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                isDenied = true;
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getWriteFilePermissionDescription));
                            } else if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                isDenied = true;
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getLocationPermissionDescription));
                            } else if (!isDenied) {
                                //直接跳过说明未点击过拒绝
                                initToastDialog(getString(R.string.getUsePermission), getString(R.string.getCameroPermissionDescription));
                            }
                        }
                    }
                });
    }

    /**
     * 跳转到本应用的设置页面
     */
    private void jumpToSettingPage() {
        // Opens the system app-details page for this package, where the user can grant the refused
        // permissions.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * 弹出获取权限的提示对话框
     */
    private void initToastDialog(String title, String content) {
        // Non-cancelable, so the user must pick a button: confirm opens settings and closes the
        // splash, while cancel continues into the app without the permission.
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
                        // The splash is closed, so the permission flow restarts from
                        // requestPermission when the app is launched again.
                        finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Continuing without the permission still goes through enterApplication
                        // and its minimum-duration delay.
                        enterApplication();
                    }
                }).show();
    }

    /**
     * 进入首页
     */
    final void enterApplication() {
        // Later calls return at once, so a second dialog button or callback cannot start
        // LoginActivity twice.
        if (isEntering) {
            return;
        }
        isEntering = true;
        long currentTime = System.currentTimeMillis();
        // Remaining delay to reach two seconds: if 500 ms have passed, t = 2000 - 500 = 1500; if
        // 2600 ms have passed, t = -600, which is clamped to 0.
        long t = DEFAULT_SPLASH_TIME - (currentTime - startTime);
        if (t <= 0) {
            t = 0;
        }

        // The task runs on the Timer's own thread after t milliseconds, then opens LoginActivity
        // and finishes the splash.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                // Extras this activity was launched with are passed on to LoginActivity.
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
                finish();

            }
        }, t);
    }
}
