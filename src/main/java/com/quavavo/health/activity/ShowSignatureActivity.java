/*
 * Shows the user's stored signature and lets them replace it. onCreate starts a GET for the
 * signature record; its filePath is prefixed with a fixed file host and loaded into the image view
 * with Glide. The clear button opens SignatureActivity in my-signature mode, and a png path it
 * returns replaces the fetched image.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavavo.health.R;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.LogUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowSignatureActivity extends BaseActivity {
    public static final String TAG = ShowSignatureActivity.class.getSimpleName();
    private ImageView mSignatureImg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_signature);
        mSignatureImg = findViewById(R.id.img);
        getSignature();
        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowSignatureActivity.this, SignatureActivity.class);
                intent.putExtra(SignatureActivity.IS_MY_SIGNATURE, true);
                // Handled in onActivityResult under REQUEST_SIGNATURE.
                startActivityForResult(intent, REQUEST_SIGNATURE);
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Request code for SignatureActivity; only RESULT_OK under this code updates the image.
     */
    public static final int REQUEST_SIGNATURE = 10;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGNATURE && resultCode == RESULT_OK) {
            // Only a non-empty path ending in png is loaded; a path ending in .jpg, for example,
            // is ignored and the old image stays.
            String imgPath = data.getStringExtra("imgPath");
            LogUtil.e(TAG, imgPath);
            if (!TextUtils.isEmpty(imgPath)) {
                if (imgPath.endsWith("png")) {
                    Glide.with(this).load(imgPath).into(mSignatureImg);
                }
            }
        }
    }

    private void getSignature() {
        String url = "https://api.medapp.example/health-facade-app/app/my/getSignature";
        // The RetryCallback reissues this same request by calling getSignature again.
        OkGo.get(url).execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                getSignature();
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                // the screen was left before the reply: there is nothing to show it in
                if (isDestroyed()) return;
                String json = response.body();
                LogUtil.e(TAG, json);
                // This needs HTTP 200 and a body code of 2000; a missing data object ends without
                // loading anything.
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (object.optInt("code") == 2000) {
                            object = object.optJSONObject("data");
                            if (object == null) return;
                            String path = object.optString("filePath");
                            Glide.with(ShowSignatureActivity.this)
                                    .load(path = "https://oss.medapp.example/" + path).into(mSignatureImg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Failures are only logged, and the image view keeps whatever it showed before.
                LogUtil.e(TAG, response.message() + ":" + response.code());
            }
        });
    }
}
