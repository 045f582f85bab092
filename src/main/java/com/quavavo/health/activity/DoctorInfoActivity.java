/*
 * Shows the doctor's profile from a DoctorBean.DataBean passed in the intent and lets the user
 * change the avatar or name, open password change, or log out. An avatar change first asks for
 * camera and storage permission, then opens SelectPicActivity for a picture path. It uploads that
 * file with OkUpload and passes the first returned file URL to updateInfo, which posts the profile
 * as JSON. A name change comes back from ModifyActivity and goes straight to updateInfo with an
 * empty file bean. One non-cancelable progress dialog is shown before each request and closed by
 * whichever callback ends it. Leaving through back() posts a MessageEvent before finishing.
 */
package com.quavavo.health.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.addressselector.bean.DoctorInfo;
import com.quavavo.health.bean.DoctorBean;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.UploadFileBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okserver.OkUpload;
import com.lzy.okserver.upload.UploadListener;
import com.lzy.okserver.upload.UploadTask;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInfoActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "DoctorInfoActivity";

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on SELECT_LOCAL_PIC and
     * REQUEST_SET_NAME.
     */
    public static final int SELECT_LOCAL_PIC = 10006;
    public static final int REQUEST_SET_NAME = 10007;
    public static final int REQUEST_SET_HOSPITAL = 10008;

    /**
     * Local path of the last picked picture; while it stays empty the modify button does nothing.
     */
    private String mImgPath = "";
    private TextView mName, mHospital;
    private ImageView mAvatar;
    private ProgressDialog mUploadingDialog;
    /**
     * Counts permissions granted in the current selectPic request; it is reset in selectPic, after
     * the picker starts, and in onActivityResult.
     */
    private int grantedCount;
    /**
     * May be null when the intent has no "doctor_info" extra; then the views keep their layout
     * text and a successful update sets no result.
     */
    private DoctorBean.DataBean mBean;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_info);
        mBean = (DoctorBean.DataBean) getIntent().getSerializableExtra("doctor_info");
        mName = findViewById(R.id.name);
        mHospital = findViewById(R.id.hospital);
        mAvatar = findViewById(R.id.avatar);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.modifyPassword).setOnClickListener(this);
        findViewById(R.id.more1).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        findViewById(R.id.avatar).setOnClickListener(this);
        findViewById(R.id.modify).setOnClickListener(this);
        findViewById(R.id.quick).setOnClickListener(this);
        mName.setOnClickListener(this);
        mHospital.setOnClickListener(this);
        // Not cancelable, so the user cannot close it while a request runs; only dismissDialog
        // closes it.
        mUploadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        mUploadingDialog.setMessage(getString(R.string.committing));
        mUploadingDialog.setIndeterminate(true);
        mUploadingDialog.setCancelable(false);
        if (mBean != null) {
            mName.setText(mBean.getUserName());
            mHospital.setText(mBean.getCompanyName());
            // The stored head path is appended to a fixed host, and the placeholder shows until
            // the image loads or if it fails.
            Glide.with(this).load("https://oss.clinic.example/" + mBean.getHeadPath()).placeholder(R.mipmap.patient_avatar)
                    .into(mAvatar);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears any count left from an unfinished permission request.
        grantedCount = 0;
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_LOCAL_PIC) {
                mImgPath = data.getStringExtra("img_path");
                // The dialog is shown and the local file previewed before the upload starts; the
                // dialog stays up until the upload fails, returns no URL, or updateInfo finishes.
                mUploadingDialog.show();
                Glide.with(this).load(new File(mImgPath)).placeholder(R.mipmap.patient_avatar)
                        .into(mAvatar);
                upOriginFile(new File(mImgPath));
            } else if (requestCode == REQUEST_SET_NAME) {
                // The new name is sent at once, with no file, so the avatar stays as it is.
                mName.setText(data.getStringExtra("content"));
                mUploadingDialog.show();
                updateInfo(new UploadFileBean.DataBean.FileUrlsBean());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.avatar:
            case R.id.more:
                selectPic();
                break;
            case R.id.modify:
                // Re-uploads the last picked picture, for example after a failed upload; without a
                // picked picture nothing is sent.
                LogUtil.e(TAG, mImgPath);
                if (!TextUtils.isEmpty(mImgPath)) {
                    mUploadingDialog.show();
                    upOriginFile(new File(mImgPath));
                }
                break;
            case R.id.modifyPassword:
            case R.id.more1:
                Intent intent = new Intent(this, ModifyPasswordActivity.class);
                // Opens password change as optional, not forced.
                intent.putExtra("is_force_modify_password", false);
                startActivity(intent);
                break;
            case R.id.name: {
                Intent intent1 = new Intent(this, ModifyActivity.class);
                intent1.putExtra("content", mName.getText().toString());
                // The current name is passed as "content" so the editor starts with it, and the
                // edited text returns under the same key.
                startActivityForResult(intent1, REQUEST_SET_NAME);
            }
            break;
            case R.id.quick:
                quick();
                break;
        }
    }

    private void selectPic() {
        final DoctorInfoActivity activity = this;
        grantedCount = 0;
        // requestEach emits one result per permission, camera first. If both are granted, camera
        // makes the count 1 and storage makes it 2, which opens the picker. If camera is refused,
        // storage alone only reaches 1 and nothing opens.
        new RxPermissions(this).requestEach(Manifest.permission.CAMERA, Manifest.permission
                .WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
            if (permission.granted) {
                if (permission.name.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    LogUtil.e(TAG, "1111");
                    grantedCount++;
                    // 用户已经同意该权限
                } else if (permission.name.equalsIgnoreCase(Manifest.permission
                        .WRITE_EXTERNAL_STORAGE)) {
                    LogUtil.e(TAG, "2222");
                    grantedCount++;
                    // The picker opens only on the storage result, and only when camera was
                    // already counted.
                    if (grantedCount == 2) {
                        //相机权限和存储权限都获取到
                        startActivityForResult(new Intent(activity, SelectPicActivity.class),
                                SELECT_LOCAL_PIC);
                        grantedCount = 0;
                    }
                }
            } else if (!permission.shouldShowRequestPermissionRationale) {
                // 用户拒绝了该权限，并且选中『不再询问』
                initToastDialog(activity.getString(R.string.getUsePermission), activity.getString(R
                        .string.getCameroPermissionDescription));
            }
        });
    }

    /**
     * Shows a dialog that can't be dismissed by tapping outside; confirm opens this app's system
     * settings and cancel shows a toast asking for camera access.
     */
    private void initToastDialog(String title, String content) {
        new MaterialDialog.Builder(this).title(title).content(content)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction
                            which) {
                        dialog.dismiss();
                        jumpToSettingPage();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction
                            which) {
                        dialog.dismiss();
                        Toast.makeText(DoctorInfoActivity.this, R.string.agreeCameroRequest,
                                Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    private void jumpToSettingPage() {
        Intent intent = new Intent();
        // NEW_TASK starts the settings screen in its own task, and the package URI opens this
        // app's details page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Logs out with a GET. On success it clears the stored session, opens LoginActivity, sets
     * RESULT_OK and finishes. On error the failure is only logged and the user stays on this
     * screen.
     */
    private void quick() {
        String url = "https://api.clinic.example/health-facade-psm/token/logout";
        OkGo.<String>get(url).execute(new JsonCallback<String>() {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String json = response.body();
                clearSession();
                LogUtil.e(TAG, json);
                startActivity(new Intent(DoctorInfoActivity.this, LoginActivity.class));
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtil.e(TAG, response.message() + ":" + response.code());
            }
        });
    }

    private void clearSession() {
        PublicUtil.clearSession();
    }

    /**
     * The guard lets more than one callback call this safely; in updateInfo both onSuccess and
     * onFinish call it.
     */
    private void dismissDialog() {
        if (mUploadingDialog.isShowing()) {
            mUploadingDialog.dismiss();
        }
    }

    /**
     * 上传原图
     */
    private void upOriginFile(File file) {
        // Sends the single file in a one-element list under "files", with the stored access token
        // as the Authorization header.
        List<File> files = new ArrayList<>();
        files.add(file);
        PostRequest<String> request = OkGo.<String>post("https://api.clinic.example/health-facade-file/file/company/uploadFiles")
                .headers("Authorization", SPUtil.getInstance(this).getAccessToken())
                .addFileParams("files", files)
                .converter(new StringConvert());
        // The task and its listener are both keyed by the file's absolute path.
        UploadTask<String> task = OkUpload.request(file.getAbsolutePath(), request)
                .save();
        task.register(new UploadListener<String>(file.getAbsolutePath()) {
            @Override
            public void onProgress(Progress progress) {
                LogUtil.e(TAG, progress.currentSize + ":" + progress.totalSize);
            }

            @Override
            public void onError(Progress progress) {
                LogUtil.e(TAG, "onError");
                // Unregistering on error and on finish stops the task from calling this listener
                // again.
                task.unRegister(this);
                dismissDialog();
            }

            @Override
            public void onFinish(String s, Progress progress) {
                LogUtil.e(TAG, "onFinish=" + s);
                task.unRegister(this);
                // Only the first returned URL is used; a null or empty list closes the dialog and
                // leaves the profile unchanged on the server.
                List<UploadFileBean.DataBean.FileUrlsBean> urls = UploadFileBean.fileUrls(s);
                if (urls != null && urls.size() > 0) {
                    updateInfo(urls.get(0));
                } else {
                    dismissDialog();
                }
            }

            @Override
            public void onRemove(Progress progress) {
            }

            @Override
            public void onStart(Progress progress) {
            }
        });
        // Starts only after the listener is registered, so no progress or finish callback is lost.
        task.start();
    }

    /**
     * Subscribed for EventBus MessageEvents, but the body does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is sent through back(), and returning true skips the default handling, so
        // the update event is always posted before finishing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets isUpdateDoctorInfo so subscribers can reload the doctor info, then closes the screen.
     */
    private void back() {
        MessageEvent event = new MessageEvent();
        event.isUpdateDoctorInfo = true;
        EventBus.getDefault().post(event);
        finish();
    }

    /**
     * Builds a DoctorInfo from the file bean and the name field, sends it as a JSON body, and on
     * success copies the edited fields into mBean as the activity result.
     */
    private void updateInfo(UploadFileBean.DataBean.FileUrlsBean bean) {
        Gson gson = new Gson();
        DoctorInfo doctorInfo = new DoctorInfo();
        doctorInfo.setFileName(bean.getName());
        doctorInfo.setFilePath(bean.getUrl());
        // Sends the uploaded file's name and URL, if any, together with the trimmed name field.
        doctorInfo.setUserName(mName.getText().toString().trim());
        RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(doctorInfo));
        OkGo.<String>post("https://api.clinic.example/health-facade-app/app/my/updateUser")
                .upRequestBody(rb)
                .execute(new JsonCallback<String>(new RetryCallback() {
                    @Override
                    public void retry() {
                        // A retry repeats the call with the same bean, so the same file name and
                        // URL are sent again.
                        updateInfo(bean);
                    }
                }) {

                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String jsonResult = response.body();
                        dismissDialog();
                        LogUtil.e(TAG, jsonResult + response.code() + ":" + response.message());
                        // Both the HTTP status and the body code must match. For example, status
                        // 200 with {"code":2000} sets the result, while status 200 with any other
                        // code only closes the dialog.
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonResult);
                                if (jsonObject.optInt("code") == 2000) {
                                    Intent intent = new Intent();
                                    if (mBean != null) {
                                    mBean.setUserName(mName.getText().toString().trim());
                                    mBean.setCompanyName(mHospital.getText().toString().trim());
                                    // The head path is set to mImgPath, the local picture path,
                                    // which stays empty if no picture was picked.
                                    mBean.setHeadPath(mImgPath);
                                    intent.putExtra("doctor_info", mBean);
                                    setResult(RESULT_OK, intent);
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
                        LogUtil.e(TAG, response.message() + ":" + response.code() + ":" + response
                                .body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissDialog();
                    }
                });
    }
}
