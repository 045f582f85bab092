/*
 * Lets the user draw a signature and turns it into an uploaded image. A commit click writes the
 * drawing to a new PNG in the app root's signature folder, shows a blocking progress dialog, and
 * hands the file to an upload task. When IS_MY_SIGNATURE is not set, the task's finish callback
 * returns the server name and URL to the caller. When it is set, the callback starts a second
 * request that stores them on the account. mSignaturePath carries the local path from the click to
 * that last step. The upload's error, empty-result and result branches each dismiss the dialog,
 * and the account request dismisses it in onFinish.
 */
package com.quavavo.health.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.bean.UploadFileBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.ui.SignatureView;
import com.quavavo.health.util.LogUtil;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for drawing a signature. Commit saves the drawing as a PNG, uploads it, and returns the
 * server's file name and URL to the caller through setResult; the doctor's own signature is saved
 * to the account instead and its PNG path returned.
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "SignatureActivity";
    /**
     * Set by ShowSignatureActivity: the signature is the doctor's own (my/addSignature).
     */
    public static final String IS_MY_SIGNATURE = "is_my_signature";
    private SignatureView mSignatureView;
    private ImageView mSignatureImg;
    private ProgressDialog mUploadingDialog;
    /**
     * Absolute path of the PNG written by the latest commit. back() returns it after the account
     * update, so it is set before the upload starts.
     */
    private String mSignaturePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        mSignatureView = (SignatureView) findViewById(R.id.signature);
        mSignatureImg = (ImageView) findViewById(R.id.signatureImg);
        // Indeterminate and not cancelable, so the user cannot close it while the upload runs;
        // only dismissDialog closes it.
        mUploadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        mUploadingDialog.setMessage(getString(R.string.committing));
        mUploadingDialog.setIndeterminate(true);
        mUploadingDialog.setCancelable(false);
        findViewById(R.id.commit).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
    }

    /**
     * Uploads one file as the multipart field "files", with the stored access token as the
     * Authorization header, through an OkUpload task keyed by the file's absolute path. The task
     * is saved and started, then removed again on both error and finish.
     */
    private void upOriginFile(File file) {
        List<File> files = new ArrayList<>();
        files.add(file);
        PostRequest<String> request = OkGo.<String>post("https://api.app.example/health-facade-file/file/company/uploadFiles").headers("Authorization", SPUtil.getInstance(this).getAccessToken())
                .addFileParams("files", files).converter(new StringConvert());
        // Each commit uses a new timestamped path, so this tag differs from any earlier task's
        // tag.
        final UploadTask<String> task = OkUpload.request(file.getAbsolutePath(), request).save();
        task.register(new UploadListener<String>(file.getAbsolutePath()) {
            @Override
            public void onStart(Progress progress) {
            }

            @Override
            public void onProgress(Progress progress) {
                // Logs bytes sent against the total, e.g. "2048:8192".
                LogUtil.e(TAG, progress.currentSize + ":" + progress.totalSize);
            }

            @Override
            public void onError(Progress progress) {
                LogUtil.e(TAG, "onError");
                // The dialog is closed but the activity stays open, so the user can commit again.
                dismissDialog();
                task.remove();
            }

            @Override
            public void onFinish(String s, Progress progress) {
                LogUtil.e(TAG, "onFinish=" + s);
                task.remove();
                // Only the first entry of fileUrls is used. The doctor's own signature is saved to
                // the account, and back() returns the local PNG as "imgPath"; otherwise the caller
                // reads it from the "sign_image_name" and "sign_image_path" extras.
                List<UploadFileBean.DataBean.FileUrlsBean> fileUrls = UploadFileBean.fileUrls(s);
                if (fileUrls != null && fileUrls.size() > 0) {
                    UploadFileBean.DataBean.FileUrlsBean fileUrlsBean = fileUrls.get(0);
                    // The dialog stays up here; updateInfo's callbacks dismiss it once the account
                    // request ends.
                    if (getIntent().getBooleanExtra(IS_MY_SIGNATURE, false)) {
                        updateInfo(fileUrlsBean);
                        return;
                    }
                    dismissDialog();
                    Intent intent = new Intent();
                    intent.putExtra("sign_image_name", fileUrlsBean.getName());
                    intent.putExtra("sign_image_path", fileUrlsBean.getUrl());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // No URL came back: the dialog closes, no result is set, and the screen stays
                    // open.
                    dismissDialog();
                }
            }

            @Override
            public void onRemove(Progress progress) {
            }
        });
        task.start();
    }

    /**
     * Saves the uploaded name and URL to the account as a JSON body built from SignatureBean. Only
     * an HTTP 200 reply whose JSON "code" is 2000 leads to back(). Any other reply, or a body that
     * fails to parse, leaves the screen open with the dialog dismissed.
     */
    private void updateInfo(UploadFileBean.DataBean.FileUrlsBean fileUrlsBean) {
        Gson gson = new Gson();
        SignatureBean bean = new SignatureBean();
        bean.setSignatureFileName(fileUrlsBean.getName());
        bean.setSignatureFilePath(fileUrlsBean.getUrl());
        RequestBody body = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(bean));
        OkGo.<String>post("https://api.app.example/health-facade-app/app/my/addSignature")
                .upRequestBody(body).execute(new JsonCallback<String>(new RetryCallback() {
            // The retry hook does nothing here.
            @Override
            public void retry() {
            }
        }) {
            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
                String result = response.body();
                dismissDialog();
                LogUtil.e(TAG, result + response.code() + ":" + response.message());
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.optInt("code") == 2000) {
                            back();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtil.e(TAG, response.message() + ":" + response.code() + ":" + response.body());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success and error alike; the isShowing check in dismissDialog makes
                // the second call after onSuccess harmless.
                dismissDialog();
            }
        });
    }

    /**
     * Guarded so that it can be called more than once for the same request.
     */
    private void dismissDialog() {
        if (mUploadingDialog.isShowing())
            mUploadingDialog.dismiss();
    }

    /**
     * Returns the local PNG path under "imgPath", not the server URL.
     */
    private void back() {
        Intent intent = new Intent();
        intent.putExtra("imgPath", mSignaturePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The folder is created on every click, including back and clear, before the button is
        // checked.
        File file = new File(MyApplication.getRootDir(), "signature");
        if (!file.exists()) {
            file.mkdirs();
        }
        switch (v.getId()) {
            case R.id.commit:
                // Named by the current time in milliseconds, so each commit writes a new file
                // instead of overwriting an old one.
                File signaturePath = new File(file, System.currentTimeMillis() + ".png");
                mSignaturePath = signaturePath.getAbsolutePath();
                try {
                    // save returns true when nothing has been drawn; then a toast asks for a
                    // signature and nothing is uploaded.
                    boolean isEmpty = mSignatureView.save(mSignaturePath, true, 0);
                    if (isEmpty) {
                        Toast.makeText(this, R.string.signatureFirst, Toast.LENGTH_SHORT).show();
                    } else {
                        mUploadingDialog.show();
                        upOriginFile(signaturePath);
                    }
                } catch (IOException e) {
                    // On a write failure the trace is printed, and neither the dialog nor the
                    // upload starts.
                    e.printStackTrace();
                }
                break;
            case R.id.clear:
                mSignatureView.clear();
                // Clearing also hides the image view alongside the drawing surface.
                mSignatureImg.setVisibility(View.GONE);
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Gson serializes it from its fields, so the request JSON keys are signatureFileName and
     * signatureFilePath.
     */
    class SignatureBean {
        private String signatureFileName;
        private String signatureFilePath;

        public String getSignatureFileName() {
            return signatureFileName;
        }

        public void setSignatureFileName(String signatureFileName) {
            this.signatureFileName = signatureFileName;
        }

        public String getSignatureFilePath() {
            return signatureFilePath;
        }

        public void setSignatureFilePath(String signatureFilePath) {
            this.signatureFilePath = signatureFilePath;
        }
    }
}
