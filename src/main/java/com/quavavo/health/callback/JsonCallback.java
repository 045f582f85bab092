/*
 * Base OkGo callback that turns every response into its raw body string and handles the server's
 * auth codes. onStart adds the stored access token as the Authorization header except on the
 * login, SMS, captcha, refresh and version-check endpoints; onSuccess reads the JSON "code" and,
 * when it is not 2000, replaces the body with a serialized PublicBean. On code 4001 a stored flag
 * chooses between one token refresh and a full logout to LoginActivity. A successful refresh
 * stores the new tokens and calls the RetryCallback, if one was given.
 */
package com.quavavo.health.callback;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavavo.health.MyApplication;
import com.quavavo.health.activity.LoginActivity;
import com.quavavo.health.bean.LoginBean;
import com.quavavo.health.bean.PublicBean;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.OkLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无弹窗的网络请求回调
 */
public abstract class JsonCallback<T> implements Callback<T> {
    public static final String TAG = "JsonCallback";
    private Class<T> clazz;
    /**
     * Stays null unless the RetryCallback constructor was used; setToken then skips the retry.
     */
    private RetryCallback mRetryCallBack;

    public JsonCallback(RetryCallback callback) {
        mRetryCallBack = callback;
    }

    public JsonCallback(Class<T> clazz) {
        this.clazz = clazz;
    }

    public JsonCallback() {

    }

    @Override
    public void uploadProgress(Progress progress) {

    }

    @Override
    public void downloadProgress(Progress progress) {

    }


    @Override
    public void onStart(Request<T, ? extends Request> request) {
        // Matched by exact string equality, so a URL differing in any character from the listed
        // endpoints gets the header.
        String url = request.getBaseUrl();
        // 登录、刷新token、验证码和版本检查接口不带token
        if (!url.equals("https://api.vendor.example/health-facade-psm/token/login/app/password")
                && !url.equals("https://api.vendor.example/health-facade-psm/token/login/sms")
                && !url.equals("https://api.vendor.example/health-facade-psm/token/refresh")
                && !url.equals("https://api.vendor.example/health-security-oauth/captcha/sms")
                && !url.equals("https://api.vendor.example/health-facade-app/app/version/get")) {
            // The stored token is sent as is; no scheme prefix such as the token type is added
            // here.
            request.headers("Authorization", SPUtil.getInstance(MyApplication.getEcgContext()).getAccessToken());
        }
    }

    @Override
    public void onSuccess(Response<T> response) {
        try {
            // Requires the body to be a JSON String, which convertResponse provides; only
            // JSONException is caught, so a body of another type throws here.
            JSONObject jsonObject = new JSONObject((String) response.body());
            int resultCode = jsonObject.optInt("code");
            if (resultCode != 2000) {
                String msg = jsonObject.optString("msg");
                PublicBean publicBean = new PublicBean();
                publicBean.setMsg(msg);
                publicBean.setData(new PublicBean.DataBean());
                publicBean.setCode(resultCode);
                // Subclasses that call super first, as DialogCallback does, then read code, msg
                // and an empty data object instead of the server's original body.
                response.setBody((T) new Gson().toJson(publicBean));
                LogUtil.e(TAG, SPUtil.getInstance(MyApplication.getEcgContext()).getIsRefreshTokenTransfer() + "");
                if (resultCode == 4001) {
                    // While the flag is false a 4001 starts a refresh; once the refresh response
                    // has set it true, the next 4001 goes to logout.
                    if (!SPUtil.getInstance(MyApplication.getEcgContext()).getIsRefreshTokenTransfer()) {
                        getTokenByRefreshToken();
                    } else {
                        Toast.makeText(MyApplication.getEcgContext(), msg, Toast.LENGTH_SHORT).show();
                        //跳转到登录页面
                        List<Activity> actList = MyApplication.getActs();
                        if (actList != null && actList.size() > 0) {
                            // Treats the last activity in the list as the current one and finishes
                            // every other.
                            for (int i = 0; i < actList.size() - 1; i++) {
                                actList.get(i).finish();
                            }
                            clearSession();
                            Activity currentAct = actList.get(actList.size() - 1);
                            // The cast acts as a type check: if the current activity is already
                            // LoginActivity nothing more happens, otherwise the ClassCastException
                            // path opens LoginActivity and finishes the current one.
                            try {
                                LoginActivity loginAct = ((LoginActivity) currentAct);
                            } catch (Exception e) {
                                currentAct.startActivity(
                                        new Intent(currentAct, LoginActivity.class));
                                currentAct.finish();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void clearSession() {
        // Resets every stored token field: strings to "", start time to -1 and expiry to 0.
        SPUtil.getInstance(MyApplication.getEcgContext()).setTokenType("");
        SPUtil.getInstance(MyApplication.getEcgContext()).setStartTime(-1L);
        SPUtil.getInstance(MyApplication.getEcgContext()).setExpiresIn(0L);
        SPUtil.getInstance(MyApplication.getEcgContext()).setAccessToken("");
        SPUtil.getInstance(MyApplication.getEcgContext()).setRefreshToken("");
    }

    /**
     * 用refresh_token获取新token
     */
    private void getTokenByRefreshToken() {
        // Uses a no-arg JsonCallback, so it carries no retry callback, and its URL matches the
        // refresh exclusion, so no Authorization header is added.
        OkGo.<String>post("https://api.vendor.example/health-facade-psm/token/refresh")
                .headers("Client", "Basic <CLIENT_CREDENTIALS>")
                .params("refresh_token",
                        SPUtil.getInstance(MyApplication.getEcgContext()).getRefreshToken())
                .execute(new JsonCallback<String>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Runs the same code check, so a non-2000 refresh reply is already
                        // rewritten to a PublicBean and loginSuccess then skips setToken.
                        super.onSuccess(response);
                        LogUtil.e(TAG, "token refresh response received");
                        // Set before the reply is checked, so even a failed refresh sends the next
                        // 4001 to logout.
                        SPUtil.getInstance(MyApplication.getEcgContext()).setIsRefreshTokenTransfer(true);
                        // Qualified with JsonCallback.this so the outer callback's retry callback
                        // is used, not the anonymous one's null.
                        JsonCallback.this.loginSuccess(response.body());
                    }
                });
    }

    private void loginSuccess(String body) {
        LoginBean bean = JsonUtil.jsonToBean(body, LoginBean.class);
        if (bean.getCode() == 2000) {
            setToken(bean);
        }
    }

    /**
     * -----成功逻辑-----
     */
    private void setToken(LoginBean bean) {
        //存refresh_token
        SPUtil.getInstance(MyApplication.getEcgContext())
                .setRefreshToken(bean.getData().getRefresh_token());
        //存token
        SPUtil.getInstance(MyApplication.getEcgContext())
                .setAccessToken(bean.getData().getAccess_token());
        SPUtil.getInstance(MyApplication.getEcgContext())
                .setTokenType(bean.getData().getToken_type());
        SPUtil.getInstance(MyApplication.getEcgContext()).setExpiresIn(bean.getData().getExpires_in());
        // The start time is recorded alongside expires_in as the current milliseconds at storage.
        SPUtil.getInstance(MyApplication.getEcgContext()).setStartTime(System.currentTimeMillis());

        // Runs only after all tokens are stored, so the caller's retry can read the new access
        // token.
        if (mRetryCallBack != null) {
            mRetryCallBack.retry();
        }

    }

    @Override
    public void onCacheSuccess(Response<T> response) {

    }

    @Override
    public void onError(Response<T> response) {
        // Errors are only logged; no code or session handling runs on this path.
        OkLogger.printStackTrace(response.getException());
    }

    @Override
    public void onFinish() {

    }

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        // Reads the OkHttp body once as a string; T is cast unchecked, so callbacks are
        // effectively typed as String.
        return (T) response.body().string();
    }

}
