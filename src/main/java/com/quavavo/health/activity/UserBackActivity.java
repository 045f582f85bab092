/*
 * Feedback form: checks that a contact phone number is present and passes PublicUtil's format
 * check, then posts the phone and the feedback text with the stored access token as the
 * Authorization header, and closes on success. As the user types, a counter shows the feedback
 * length against 100.
 */
package com.quavavo.health.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavo.health.R;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

public class UserBackActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    public static final String TAG = "UserBackActivity";
    private EditText mPhoneNum;
    private EditText mSuggestContent;
    /**
     * Shows "<length>/100", updated from onTextChanged.
     */
    private TextView mCountNum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_back);

        mPhoneNum = (EditText) findViewById(R.id.phoneNum);
        mSuggestContent = (EditText) findViewById(R.id.suggestContent);
        mCountNum = (TextView) findViewById(R.id.countNum);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.commit).setOnClickListener(this);

        // The activity is its own TextWatcher; only onTextChanged does work.
        mSuggestContent.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                finish();
            }
            break;
            case R.id.commit: {
                commit();
            }
            break;
        }
    }

    private void commit() {
        // The phone is trimmed first, so a value of only spaces counts as empty. The feedback text
        // itself is not checked and may be sent empty.
        String phone = mPhoneNum.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.inputPhoneNum, Toast.LENGTH_SHORT).show();
            return;
        }
        // A non-empty number that fails PublicUtil.isChinaPhoneLegal stops the submission with a
        // format toast.
        if (!PublicUtil.isChinaPhoneLegal(phone)) {
            Toast.makeText(this, R.string.wrongPhoneFormat, Toast.LENGTH_SHORT).show();
            return;
        }
        String suggestContent = mSuggestContent.getText().toString().trim();
        // DialogCallback shows a progress dialog with the "committing" message while the request
        // runs.
        OkGo.<String>post("https://api.appvendor.example/health-facade-app/app/my/feedback")
                .params("contactMobile", phone)
                .params("remark", suggestContent)
                .headers("Authorization", SPUtil.getInstance(UserBackActivity.this).getAccessToken())
                .execute(new DialogCallback<String>(UserBackActivity.this, getString(R.string.committingUserBack)) {
                    // Only success shows the thanks toast and closes the screen; on failure the
                    // form stays open with its input.
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        LogUtil.e(TAG, response.body());
                        Toast.makeText(UserBackActivity.this, R.string.userBackTips, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For 37 characters this shows "37/100". It only displays the count; no limit is enforced
        // here.
        mCountNum.setText(s.length() + "/100");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
