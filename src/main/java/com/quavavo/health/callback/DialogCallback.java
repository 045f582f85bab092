/*
 * Adds a progress dialog and a minimum visible duration to JsonCallback. A constructor builds the
 * dialog, onStart shows it after the parent has attached the auth header, onSuccess lets the
 * parent check and possibly rewrite the body and then pads the elapsed time, and onFinish
 * dismisses the dialog.
 */
package com.quavavo.health.callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quavavo.health.R;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * 有弹窗的网络请求回调
 */
public abstract class DialogCallback<T> extends JsonCallback<T> {
    public static final String TAG = "DialogCallback";
    private ProgressDialog dialog;
    /**
     * When false the dialog is still built, so onFinish's isShowing check keeps dismiss from
     * acting on a dialog never shown.
     */
    private boolean mIsShowDialog = true; //是否显示弹窗
    private long mStartTime;

    public DialogCallback(Activity activity) {
        initDialog(activity,"");
    }
    public DialogCallback(Activity activity,String msg) {
        initDialog(activity,msg);
    }

    public DialogCallback(Activity activity,String msg,boolean isShow) {
        initDialog(activity,msg);
        mIsShowDialog = isShow;
    }

    public DialogCallback(Activity activity,String msg,RetryCallback retryCallBack) {
        // Only the constructors taking a RetryCallback pass it up; the others use the no-arg
        // parent constructor, so no retry follows a token refresh.
        super(retryCallBack);
        initDialog(activity,msg);
    }

    public DialogCallback(Activity activity,String msg,boolean isShow,RetryCallback retryCallBack) {
        super(retryCallBack);
        initDialog(activity,msg);
        mIsShowDialog = isShow;
    }


    private void initDialog(Activity activity,String msg) {
        // TextUtils.isEmpty treats both null and "" as empty, so either falls back to the
        // uploadingData string; both branches build the same dialog, only the message differs.
        if(!TextUtils.isEmpty(msg)){
            dialog = new ProgressDialog(activity,R.style.MyAlertDialogStyle);
            dialog.setMessage(msg);
            dialog.setIndeterminate(true);
        } else {
            dialog = new ProgressDialog(activity,R.style.MyAlertDialogStyle);
            dialog.setMessage(activity.getString(R.string.uploadingData));
            dialog.setIndeterminate(true);
        }
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        super.onStart(request);
        if (dialog != null && !dialog.isShowing() && mIsShowDialog) dialog.show();
        // Recorded after the parent's onStart and used by onSuccess; onSuccess on an instance
        // whose onStart never ran would measure from 0.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onSuccess(Response<T> response) {
        super.onSuccess(response);
        long useTime = System.currentTimeMillis() - mStartTime;
        // Pads a fast response up to one second, e.g. a 300 ms response sleeps 700 ms; 1000 ms or
        // more sleeps nothing.
        if (useTime < 1000){ //如果加载时间小于1秒
            SystemClock.sleep(1000 - useTime);
        }
    }

    @Override
    public void onFinish() {
        // The parent's onFinish is empty, so not calling super here loses nothing.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

}
