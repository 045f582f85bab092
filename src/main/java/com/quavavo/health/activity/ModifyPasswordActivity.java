/*
 * Takes the old password, a new one and its confirmation, checks them on the device, then posts
 * both hashed to the server. commit validates the input and calls modifyPassword. On HTTP 200 with
 * a JSON code of 2000, the callback calls modified. modified uses mIsForce, read once in onCreate,
 * to choose between ending the session and restarting at login, or just closing. Any other JSON
 * code shows the server's msg text, and the screen stays open for another try.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavo.health.R;
import com.quavavo.health.callback.DialogCallback;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码. Login opens it when the server asks for a new password (is_force_modify_password
 * absent, taken as true): after the change the login form beneath shows again. From the doctor's
 * profile (false) the session ends after the change and login opens.
 */
public class ModifyPasswordActivity extends BaseActivity {
    public static final String TAG = "ModifyPasswordActivity";
    public static final String IS_FORCE_MODIFY_PASSWORD = "is_force_modify_password";
    private EditText mOldPassword, mNewPassword, mConfirmPassword;
    private boolean mIsForce;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        mIsForce = getIntent().getBooleanExtra(IS_FORCE_MODIFY_PASSWORD, true);
        ((TextView) findViewById(R.id.title)).setText(R.string.modifyPasswordTitle);
        mOldPassword = findViewById(R.id.oldPassword);
        mNewPassword = findViewById(R.id.newPassword);
        mConfirmPassword = findViewById(R.id.confirmPassword);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.commit).setOnClickListener(v -> commit());
    }

    private void commit() {
        String oldPassword = mOldPassword.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();
        String confirmPassword = mConfirmPassword.getText().toString().trim();
        // Only the old and new fields are checked for emptiness; an empty confirmation then fails
        // the equality test below and shows the mismatch toast instead.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            Toast.makeText(this, R.string.inputPassword, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both sides are trimmed first, so "abc " and "abc" count as the same new password, and
        // the trimmed form is what gets hashed.
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, R.string.passwordNotSame, Toast.LENGTH_SHORT).show();
            return;
        }
        modifyPassword(oldPassword, newPassword);
    }

    /**
     * Passwords go out MD5-hashed, as at login.
     */
    private void modifyPassword(String oldPassword, String newPassword) {
        OkGo.<String>post("https://api.app-server.example/health-facade-psm/sysUser/updatePassword")
                .params("oldPassword", PublicUtil.encrptToMD5(oldPassword))
                .params("newPassword", PublicUtil.encrptToMD5(newPassword))
                .execute(new DialogCallback<String>(this, getString(R.string.committing)) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        LogUtil.e(TAG, response.body());
                        // A status other than 200 ends here with no toast, leaving the user on
                        // this screen.
                        if (response.code() != 200) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // optInt gives 0 when "code" is missing, so such a body takes the else
                            // branch and shows optString("msg"), which is an empty string if msg
                            // is missing too.
                            if (jsonObject.optInt("code") == 2000) {
                                Toast.makeText(ModifyPasswordActivity.this, R.string.passwordModified, Toast.LENGTH_SHORT).show();
                                modified();
                            } else {
                                Toast.makeText(ModifyPasswordActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void modified() {
        if (!mIsForce) {
            PublicUtil.clearSession();
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so login becomes
            // the only screen and back cannot return to the old session's screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Runs in both cases; when mIsForce is true this alone closes the screen and shows the one
        // beneath.
        finish();
    }
}
