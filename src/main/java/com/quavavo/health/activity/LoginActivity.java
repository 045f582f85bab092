/*
 * Decides at launch whether a stored session can be reused and, if not, shows a login screen with
 * a password mode and an SMS-code mode that share the same two input fields. onCreate calls
 * checkAccessToken, which goes straight to MainActivity, tries a refresh through
 * getTokenByRefreshToken, or builds the screen with initView; every method that touches views
 * assumes initView has already run. Successful logins and refreshes write the token set into
 * SPUtil through setToken, and checkAccessToken reads it back on the next launch. They then
 * register the push registration ID with the backend, unless an earlier registration in this
 * instance returned HTTP 200. After a login, forceModifyPwd chooses between a password-change
 * screen and the main screen.
 */
package com.quavavo.health.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.bean.LoginBean;
import com.quavavo.health.bean.VerifyCodeBean;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "LoginActivity";

    /**
     * Created only by initView through initDialog, so it stays null when the activity leaves
     * through a token path; showMyDialog and dismissDialog both check for null, which covers that
     * case.
     */
    private ProgressDialog mWaitDialog;

    /**
     * Also used as the OkGo request tag for password login and token refresh.
     */
    private RadioButton mCodeLogin;


    private RadioButton mPasswordLogin;
    /**
     * Shared by both modes: mPhone holds the user name in password mode and the mobile number in
     * code mode, and mPassword holds either the password or the SMS code.
     */
    private EditText mPhone, mPassword;
    /**
     * Set to true only when a registration request returns HTTP 200; login and refresh check it
     * before calling register again.
     */
    private boolean mIsRegister;
    /**
     * True means the password is masked; it survives mode switches, so returning to password mode
     * restores the last masking choice.
     */
    private boolean mIsHide = true;
    private ImageView mShowHidePassword;
    /**
     * Privacy agreement checkbox, restored from SPUtil in initView and checked by login.
     */
    private CheckBox ck;
    private View mCodeLoginLine;
    private View mPasswordLoginLine;
    private TextView mPasswordTip;
    private TextView mPhoneTips;
    /**
     * Countdown length in seconds, because the timer below ticks once every 1000 ms.
     */
    public static final int LEFT_TIME = 60;
    Timer mTimer;
    /**
     * Decremented on the Timer thread and read inside runOnUiThread blocks.
     */
    int mLeftTime = LEFT_TIME;

    private boolean mIsPasswordLogin = true;
    private String mHistoryPassword = "";
    private String mHistoryVerifyCode = "";

    /**
     * Field contents saved per mode, so switching tabs restores what was typed in each mode: the
     * user name for password mode and the phone number for code mode.
     */
    private String mLastUserName = "";
    private String mLastPhone = "";

    /**
     * Same per-mode saving for the second field: the password and the SMS code.
     */
    private String mLastPassword = "";
    private String mLastVerifyCode = "";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // No layout is set here; initView inflates it only when the login screen is needed, so the
        // paths that go directly to MainActivity never build it.
        super.onCreate(savedInstanceState);
        checkAccessToken();
    }


    /**
     * 获取设备厂商
     *
     * @return 手机厂商
     */
    public String getDeviceBrand() {
        return Build.BRAND;
    }


    /**
     * register maps only two brand strings to their constants; every other brand, including ones
     * that have their own constant here, is sent as DEVICE_OTHER, and the value is sent as the
     * constant's name() string.
     */
    enum MobileType {
        DEVICE_XIAOMI, DEVICE_HUAWEI, DEVICE_OPPO, DEVICE_VIVO, DEVICE_IHPONE, DEVICE_OTHER
    }


    /**
     * 注册设备
     */
    private void register() {
        // The brand is compared with equalsIgnoreCase, so an upper-case or mixed-case Build.BRAND
        // still matches its lower-case string.
        String mobileName = getDeviceBrand();
        String deviceType = MobileType.DEVICE_OTHER.name();
        if ("xiaomi".equalsIgnoreCase(mobileName)) {
            deviceType = MobileType.DEVICE_XIAOMI.name();
        } else if ("huawei".equalsIgnoreCase(mobileName)) {
            deviceType = MobileType.DEVICE_HUAWEI.name();
        }
        String rid = JPushInterface.getRegistrationID(this);
        SendType type = new SendType();
        type.deviceType = deviceType;
        type.userId = "13000000000";
        type.registrationId = rid;
        // Gson turns the public fields of SendType into JSON keys, and that JSON is posted as the
        // raw request body, not as form parameters.
        Gson gson = new Gson();
        LogUtil.e(TAG, gson.toJson(type));
        RequestBody body = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, gson.toJson(type));
        PostRequest<String> post = OkGo.<String>post("https://api.app-server.example/health-push-notice/push/registerDevice").upRequestBody(body);
        post.execute(new JsonCallback<String>() {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String body = response.body();
                LogUtil.e(TAG, body + response.code() + ":" + response.message());
                // Only HTTP 200 marks the device as registered; the body is only logged, and
                // errors are only logged, so a later login or refresh in this instance tries
                // again.
                if (response.code() == 200) {
                    mIsRegister = true;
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
            }
        });
    }


    /**
     * 获取token时候验证access_token
     */
    private void checkAccessToken() {
        // A start time of -1 is the "no session" marker that clearSession writes. Otherwise the
        // elapsed seconds are compared with expiresIn: a start of 1,000,000 ms and a now of
        // 4,600,000 ms give 3600 s, which is valid for expiresIn 7200; with expiresIn 3600 the
        // check fails and the refresh path runs.
        long now = System.currentTimeMillis();
        long start = SPUtil.getInstance(LoginActivity.this).getStartTime();
        if (-1 == start) {
            initView();
        } else {
            LogUtil.e(TAG, "-----" + SPUtil.getInstance(this).getExpiresIn());
            if ((now - start) / 1000 < SPUtil.getInstance(LoginActivity.this).getExpiresIn()) {
                //直接进入主页
                register();
                enterMain();
                // Returning here skips initView, so the login layout is never inflated before the
                // activity finishes.
                return;
            }
            //access_token已过期，使用refresh_token刷新
            if (!SPUtil.getInstance(this).getIsRefreshTokenTransfer()) {
                getTokenByRefreshToken();
                return;
            }
            initView();
        }
    }


    private void initView() {
        // The layout must be inflated before any findViewById below; initDialog also runs here,
        // which is why the dialog exists only on this path.
        setContentView(R.layout.activity_login);
        initDialog();

        mCodeLogin = (RadioButton) findViewById(R.id.codeLogin);
        mPasswordLogin = (RadioButton) findViewById(R.id.passwordLogin);
        mPasswordTip = (TextView) findViewById(R.id.passwordTip);
        mPhoneTips = (TextView) findViewById(R.id.phoneTip);

        mCodeLoginLine = findViewById(R.id.codeLoginLine);
        mPasswordLoginLine = findViewById(R.id.passwordLoginLine);
        mPhone = (EditText) findViewById(R.id.phone);
        mPassword = (EditText) findViewById(R.id.password);
        mShowHidePassword = (ImageView) findViewById(R.id.showOrHidePassword);
        mGetVerifyCode = (TextView) findViewById(R.id.getVeryCode);
        ck = (CheckBox) findViewById(R.id.ck);

        findViewById(R.id.login).setOnClickListener(this);
        mCodeLogin.setOnClickListener(this);
        mPasswordLogin.setOnClickListener(this);
        mShowHidePassword.setOnClickListener(this);
        mGetVerifyCode.setOnClickListener(this);
        findViewById(R.id.privacyPolicy).setOnClickListener(this);
        // Restores the stored agreement, so a user who agreed once sees the box already ticked.
        if (SPUtil.getInstance(LoginActivity.this).getCkStatus()) {
            ck.setChecked(true);
        } else {
            ck.setChecked(false);
        }
    }


    /**
     * Clears both tabs; each caller then checks the tab it switched to.
     */
    private void initializationTab() {
        mCodeLogin.setChecked(false);
        mPasswordLogin.setChecked(false);
    }


    /**
     * Uses the window token of the given view; if no input method service is returned, nothing
     * happens.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Both fields are passed because either one may hold focus when Login is tapped.
     */
    private void hideKeybord() {
        hideKeyboard(mPassword);
        hideKeyboard(mPhone);
    }


    /**
     * Moves the underline indicator: true underlines the code tab, false underlines the password
     * tab.
     */
    private void showLine(boolean isVercode) {
        if (isVercode) {
            mCodeLoginLine.setVisibility(View.VISIBLE);
            mPasswordLoginLine.setVisibility(View.INVISIBLE);
        } else {
            mCodeLoginLine.setVisibility(View.INVISIBLE);
            mPasswordLoginLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                hideKeybord();
                login();
                break;
            case R.id.getVeryCode:
                getVeryCode();
                break;
            case R.id.codeLogin:
                mLastUserName = mPhone.getText().toString();
                // The second field is saved into the slot of the mode being left, which is decided
                // by mIsPasswordLogin before the flag is changed below.
                if (mIsPasswordLogin) {
                    mLastPassword = mPassword.getText().toString().trim();
                } else {
                    mLastVerifyCode = mPassword.getText().toString().trim();
                }
                // Restores the phone number and code that were typed the last time code mode was
                // active.
                mPhone.setText(mLastPhone);
                mPassword.setText(mLastVerifyCode);
                mPhone.setHint(R.string.inputPhoneNum);
                mPhoneTips.setText(R.string.phone);
                // Changed only after the saves above, so those saves still see the old mode.
                mIsPasswordLogin = false;
                initializationTab();
                mCodeLogin.setChecked(true);
                mShowHidePassword.setVisibility(View.GONE);
                mGetVerifyCode.setVisibility(View.VISIBLE);
                mPasswordTip.setText(R.string.verifyCode);
                mPassword.setHint(R.string.inputVerifyCode);
                showLine(true);
                // SMS codes are always shown in plain text, whatever mIsHide is.
                mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                break;
            case R.id.passwordLogin:
                if (mIsPasswordLogin) {
                    mLastPassword = mPassword.getText().toString().trim();
                } else {
                    mLastVerifyCode = mPassword.getText().toString().trim();
                }

                // Saves the phone number before the field is refilled with the stored user name.
                mLastPhone = mPhone.getText().toString();
                mPassword.setText(mLastPassword);
                mPhone.setText(mLastUserName);
                mIsPasswordLogin = true;
                showLine(false);
                mPhoneTips.setText(R.string.userName);
                initializationTab();
                mPhone.setHint(R.string.inputUserName);
                mPasswordLogin.setChecked(true);
                mShowHidePassword.setVisibility(View.VISIBLE);
                mPasswordTip.setText(R.string.password2);
                mPassword.setHint(R.string.inputPassword);
                mGetVerifyCode.setVisibility(View.GONE);
                // Reapplies masking from mIsHide, because code mode forced plain text on the
                // shared field.
                if (mIsHide) {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.showOrHidePassword:
                // Toggles the masking; the icon and the transformation method change together so
                // they stay in step.
                mIsHide = !mIsHide;
                if (mIsHide) {
                    mShowHidePassword.setImageResource(R.mipmap.hide_password);
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mShowHidePassword.setImageResource(R.mipmap.show_password);
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.privacyPolicy:
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("id", "1");
                startActivity(intent);
                break;
        }
    }

    /**
     * The button also shows the countdown, and it is the request tag for SMS login.
     */
    TextView mGetVerifyCode;


    /**
     * 获取验证码
     */
    private void getVeryCode() {
        String phoneNum = mPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNum)) {
            Toast.makeText(this, R.string.inputPhoneNum, Toast.LENGTH_SHORT).show();
            return;
        }
        // Requests stop here if the number is empty or fails PublicUtil.isChinaPhoneLegal, before
        // any countdown starts.
        if (!PublicUtil.isChinaPhoneLegal(phoneNum)) {
            Toast.makeText(this, R.string.wrongPhoneFormat, Toast.LENGTH_SHORT).show();
            return;
        }
        // A tap during a countdown cancels the running timer and starts a new one, so two
        // countdowns never run at once. A new Timer is required because a cancelled
        // java.util.Timer cannot schedule again.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mLeftTime = LEFT_TIME;
        mTimer = new Timer();

        // Shows 60 at once; the first tick one second later shows 59.
        mGetVerifyCode.setText(String.valueOf(mLeftTime) + getString(R.string.sendAgain));
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                //开始执行倒计时的逻辑
                mLeftTime--;

                //如果计时还没完成
                if (mLeftTime > 0) {
                    runOnUiThread(() -> {
                        //显示验证按钮上的倒数计时
                        mGetVerifyCode.setText(String.valueOf(mLeftTime) + getString(R.string.sendAgain));
                    });
                } else {
                    // After 59 ticks the label reads 1; the 60th tick brings mLeftTime to 0, which
                    // restores the label, resets the count and stops the timer.
                    runOnUiThread(() -> mGetVerifyCode.setText(R.string.getVerifyCode));
                    mLeftTime = LEFT_TIME;
                    mTimer.cancel();
                }
            }
        };
        // The first run comes after 1000 ms and each later run every 1000 ms.
        mTimer.schedule(mTimerTask, 1000, 1000);
        // The countdown is already running when this request is sent and continues whatever the
        // request returns.
        OkGo.<String>get("https://api.app-server.example/health-security-oauth/captcha/sms")
                .headers("Client", "Basic CLIENT_CREDENTIALS_PLACEHOLDER")
                .params("mobile", phoneNum)
                .execute(new JsonCallback<String>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        String body = response.body();
                        Log.e(TAG, body + "===" + response.code());
                        if (response.code() == 200) {
                            VerifyCodeBean verifyCodeBean = JsonUtil.jsonToBean(body, VerifyCodeBean.class);
                            LogUtil.e(TAG, String.valueOf(verifyCodeBean.getCode()));
                            // The key is stored only when the business code is 2000 and data is
                            // present; until then mCaptchaKey stays null, and SMS login sends that
                            // value.
                            if (verifyCodeBean.getCode() == 2000 && verifyCodeBean.getData() != null) {
                                mCaptchaKey = verifyCodeBean.getData().getCaptchaKey();
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        LogUtil.e(TAG, response.body() + "---" + response.code() + "--" + response.message());
                    }
                });
    }


    /**
     * token快到期，就使用refresh_token刷新
     */
    private void getTokenByRefreshToken() {
        // Sends the stored refresh token as a form parameter, with the same Client header used by
        // the login requests.
        PostRequest<String> post = OkGo.<String>post("https://api.app-server.example/health-facade-psm/token/refresh")
                .tag(mCodeLogin)
                .headers("Client", "Basic CLIENT_CREDENTIALS_PLACEHOLDER")
                .params("refresh_token", SPUtil.getInstance(this).getRefreshToken());
        post.execute(new JsonCallback<String>() {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                LogUtil.e(TAG, "refresh:" + response.code());
                // If the body is not valid JSON, code stays 0, which leads to the final else
                // branch and shows the login screen.
                int code = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    code = jsonObject.optInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (response.code() == 200 && code == 2000) {
                    // Set before parsing, so the flag stays true if saving the tokens does not
                    // complete.
                    SPUtil.getInstance(LoginActivity.this).setIsRefreshTokenTransfer(true);
                    LoginBean loginBean = JsonUtil.jsonToBean(response.body(), LoginBean.class);
                    if (loginBean.getCode() == 2000) {
                        SPUtil.getInstance(LoginActivity.this).setIsRefreshTokenTransfer(false);
                        setToken(loginBean);
                        if (!mIsRegister) {
                            register();
                        }
                        enterMain();
                    } else {
                        initView();
                    }
                } else if (code == 4001) {
                    clearSession();
                    initView();
                } else {
                    //刷新token失败，显示登录页面
                    LogUtil.e(TAG, "-------------");
                    initView();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A network error leaves the stored tokens unchanged, so the next launch tries the
                // refresh again.
                initView();
            }
        });
    }


    /**
     * 错误码 4001（refresh_token失效），清空session
     */
    private void clearSession() {
        // Resets every stored token value; setting the start time to -1 is the part
        // checkAccessToken tests.
        SPUtil.getInstance(this).setTokenType("");
        SPUtil.getInstance(this).setStartTime(-1);
        SPUtil.getInstance(this).setExpiresIn(0);

        SPUtil.getInstance(this).setAccessToken("");
        SPUtil.getInstance(this).setRefreshToken("");
    }


    private void initDialog() {
        // The dialog cannot be cancelled by the user, so only dismissDialog closes it.
        mWaitDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        mWaitDialog.setMessage(getString(R.string.loginDialog));
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);
    }


    private void dismissDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    /**
     * 登录（密码或验证码）
     */
    private void login() {
        // Login is allowed if the box is ticked now or agreement was stored earlier. Agreement is
        // stored as soon as this check passes, even if a later validation fails, so unticking the
        // box afterwards does not block login.
        if (!ck.isChecked() && !SPUtil.getInstance(LoginActivity.this).getCkStatus()) {
            Toast.makeText(LoginActivity.this, R.string.agreePrivacy, Toast.LENGTH_SHORT).show();
            return;
        }
        SPUtil.getInstance(LoginActivity.this).setCkStatus(true);
        String userName = mPhone.getText().toString().trim();
        if (mIsPasswordLogin) {
            if (TextUtils.isEmpty(userName)) {
                Toast.makeText(this, R.string.userNameNotNull, Toast.LENGTH_SHORT).show();
                return;
            }

            String password = mPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.inputPassword, Toast.LENGTH_SHORT).show();
                return;
            }
            LogUtil.e(TAG, "----" + userName);

            // Only the result of PublicUtil.encrptToMD5 is sent; the raw password never goes into
            // the request.
            String md5 = PublicUtil.encrptToMD5(password);

            // The wait dialog is shown only in password mode.
            showMyDialog();
            PostRequest<String> post = OkGo.<String>post("https://api.app-server.example/health-facade-psm/token/login/app/password")
                    .tag(mCodeLogin)
                    .headers("Client", "Basic CLIENT_CREDENTIALS_PLACEHOLDER")
                    .params("password", md5)
                    .params("username", userName)
                    .params("userType", "3");
            post.execute(new JsonCallback<String>() {
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    LogUtil.e(TAG, "onSuccess=" + response.code());
                    if (response.code() == 200) {
                        loginSuccess(response.body());
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    dismissDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        } else {
            // In code mode the first field must be a valid phone number, checked with the same
            // rule used by getVeryCode.
            if (TextUtils.isEmpty(userName)) {
                Toast.makeText(this, R.string.inputPhoneNum, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!PublicUtil.isChinaPhoneLegal(userName)) {
                Toast.makeText(this, R.string.wrongPhoneFormat, Toast.LENGTH_SHORT).show();
                return;
            }
            String verifyCode = mPassword.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                Toast.makeText(this, R.string.inputVerifyCode, Toast.LENGTH_SHORT).show();
                return;
            }
            // mCaptchaKey comes from the last successful captcha request in getVeryCode.
            LogUtil.e(TAG, userName + ":" + mCaptchaKey);
            PostRequest<String> post = OkGo.<String>post("https://api.app-server.example/health-facade-psm/token/login/sms")
                    .tag(mGetVerifyCode)
                    .headers("Client", "Basic CLIENT_CREDENTIALS_PLACEHOLDER")
                    .params("mobile", userName)
                    .params("smsCaptcha", verifyCode)
                    .params("captchaKey", mCaptchaKey)
                    .params("userType", 3);
            post.execute(new JsonCallback<String>() {
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    LogUtil.e(TAG, "onSuccess=" + response.code());
                    if (response.code() == 200) {
                        loginSuccess(response.body());
                    }
                }


                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    LogUtil.e(TAG, "onError");
                    dismissDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }

    }

    private String mCaptchaKey;

    private void showMyDialog() {
        if (mWaitDialog != null && !mWaitDialog.isShowing())
            mWaitDialog.show();
    }

    /**
     * Only a business code of 2000 saves tokens and moves on; any other code closes the dialog and
     * shows the server's msg text.
     */
    private void loginSuccess(String result) {
        LoginBean loginBean = JsonUtil.jsonToBean(result, LoginBean.class);
        if (loginBean.getCode() == 2000) {
            //登录成功，保存token，判断是否需要强制修改密码
            SPUtil.getInstance(this).setIsRefreshTokenTransfer(false);
            setToken(loginBean);
            if (!mIsRegister) {
                register();
            }
            forceModifyPwd();
        } else {
            dismissDialog();
            Toast.makeText(LoginActivity.this, loginBean.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs after setToken, so the new tokens are already stored when this request is made.
     */
    private void forceModifyPwd() {
        OkGo.<String>get("https://api.app-server.example/health-facade-psm/sysUserPwdFlag/get")
                .execute(new JsonCallback<String>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        LogUtil.e(TAG, response.body());
                        dismissDialog();
                        String msg = response.message();
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                // Falls back to the HTTP message when the JSON has no msg, and
                                // that text is shown as a toast whenever no navigation happens.
                                msg = jsonObject.optString("msg", msg);
                                if (jsonObject.optInt("code") == 2000 && jsonObject.optJSONObject("data") != null) {
                                    jsonObject = jsonObject.optJSONObject("data");
                                    int userId = jsonObject.optInt("userId");
                                    int isUpdate = jsonObject.optInt("isUpdate");
                                    // An isUpdate of 0 opens ModifyPasswordActivity without
                                    // finishing this activity; any other value goes to
                                    // MainActivity, which finishes it.
                                    if (isUpdate == 0) {
                                        startActivity(new Intent(LoginActivity.this, ModifyPasswordActivity.class));
                                    } else {
                                        enterMain();
                                    }
                                    // Returning skips the fallback toast below once a navigation
                                    // has started.
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }


                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                    }


                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // dismissDialog runs again here after onSuccess or onError; it only
                        // dismisses a dialog that is still showing, so repeated calls have no
                        // effect.
                        dismissDialog();

                    }
                });
    }


    /***
     * 设置OauthToken信息
     */
    private void setToken(LoginBean loginBean) {
        // Stores the tokens with the current time as the start time; checkAccessToken divides
        // elapsed milliseconds by 1000 before comparing, so expiresIn is treated as seconds.
        SPUtil.getInstance(this).setRefreshToken(loginBean.getData().getRefresh_token());
        SPUtil.getInstance(this).setAccessToken(loginBean.getData().getAccess_token());
        SPUtil.getInstance(this).setTokenType(loginBean.getData().getToken_type());
        SPUtil.getInstance(this).setExpiresIn(loginBean.getData().getExpires_in());
        SPUtil.getInstance(this).setStartTime(System.currentTimeMillis());

    }

    @Override
    protected void onDestroy() {
        // Cancels a running countdown so its task does not post updates after the activity is
        // destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    private void enterMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Forwards any extras this activity was started with to MainActivity, then finishes so
        // Back does not return to the login screen.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    private TimerTask mTimerTask;


    /**
     * Shape of the device registration JSON: Gson writes each public field as a key, and region
     * has a fixed default value.
     */
    class SendType {
        public String deviceType;
        public String region = "南京";
        public String userId;
        public String registrationId;
    }

}
