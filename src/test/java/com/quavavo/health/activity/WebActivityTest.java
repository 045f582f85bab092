package com.quavavo.health.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavavo.health.R;
import com.quavavo.health.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.quavavo.health.activity.LoginActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Rule
    public StandInServer s = new StandInServer();

    /** Opens the screen, checks its title, and returns the page its WebView loads, fetched as a browser would. */
    private String page(Intent intent, int title) throws Exception {
        // The WebView shadow only records the URL it was asked to load, so the page is fetched
        // here with OkHttp to check its content.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(web.getString(title), ((TextView) web.findViewById(R.id.title)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(s.server.getBaseUrl() + "/"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    @Test
    public void privacyPolicyFromLoginAndAboutUsShowTheirPages() throws Exception {
        LoginActivity login = open();
        login.findViewById(R.id.privacyPolicy).performClick();
        // The intent is only taken from the queue, not launched; page() builds the activity from
        // it directly.
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertTrue(page(privacy, R.string.webTitlePrivacy).contains("<title>隐私政策</title>"));

        // A bare intent with id "2" opens the about-us page without going through another screen.
        Intent about = new Intent().putExtra("id", "2");
        assertTrue(page(about, R.string.webTitleAbout).contains("<title>关于我们</title>"));
    }
}
