package com.quavavo.health.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavavo.health.MyApplication;
import com.quavavo.health.R;

import okhttp3.HttpUrl;

/**
 * Web page screen. Extra "id": "1" the privacy policy (login), "2" about us (My page).
 */
public class WebActivity extends BaseActivity {
    public static final String PRIVACY_POLICY_URL = "https://h5.app.example/privacy.html";
    public static final String ABOUT_US_URL = "https://h5.app.example/about.html";
    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        TextView title = findViewById(R.id.title);
        mWebView = findViewById(R.id.webView);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Links stay inside this screen instead of opening a browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url;
        if ("1".equals(getIntent().getStringExtra("id"))) {
            title.setText(R.string.webTitlePrivacy);
            url = PRIVACY_POLICY_URL;
        } else {
            title.setText(R.string.webTitleAbout);
            url = ABOUT_US_URL;
        }
        // The page goes to the server setting too, like every other request of the app.
        mWebView.loadUrl(MyApplication.toServer(HttpUrl.parse(url)).toString());
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
