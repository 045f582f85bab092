package com.quavavo.health;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavavo.health.bean.LoginBean;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.SPUtil;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.server.HealthServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App tests' side of the stand-in server: starts it on a free port, points the app
 * ({@code health.server}) and the SDK ({@code osdk.server}) at it, and signs the seed doctor in.
 */
public class StandInServer extends ExternalResource {
    public static final String USER = "13812345678";
    public static final String PASSWORD = "123456";

    public HealthServer server;
    private String token;

    @Override
    protected void before() throws Throwable {
        server = HealthServer.start(0);
        System.setProperty(MyApplication.SERVER_PROPERTY, server.getBaseUrl());
        System.setProperty("osdk.server", server.getBaseUrl() + "/api");
        // SPUtil keeps the preferences it met first for the whole run, MyApplication the screens
        // of earlier tests: each test starts as a fresh install, signed out, no screen open.
        MyApplication.getActs().clear();
        PublicUtil.clearSession();
        SPUtil sp = SPUtil.getInstance(MyApplication.getEcgContext());
        sp.setIsRefreshTokenTransfer(false);
        sp.setCkStatus(false);
    }

    @Override
    protected void after() {
        // A reply still on its way would otherwise be handled during the next test's setup.
        try {
            idleUntilAnswered();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            System.clearProperty(MyApplication.SERVER_PROPERTY);
            System.clearProperty("osdk.server");
            server.stop();
        }
    }

    /** Signs in with the password, as LoginActivity does, and stores the tokens where it stores them. */
    public LoginBean signIn(Context context) throws Exception {
        Request request = new Request.Builder()
                .url(server.getBaseUrl() + "/health-facade-psm/token/login/app/password")
                .post(new FormBody.Builder().add("username", USER)
                        .add("password", PublicUtil.encrptToMD5(PASSWORD)).add("userType", "3").build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            LoginBean bean = new Gson().fromJson(response.body().string(), LoginBean.class);
            SPUtil sp = SPUtil.getInstance(context);
            sp.setAccessToken(bean.getData().getAccess_token());
            sp.setRefreshToken(bean.getData().getRefresh_token());
            sp.setTokenType(bean.getData().getToken_type());
            sp.setExpiresIn(bean.getData().getExpires_in());
            sp.setStartTime(System.currentTimeMillis());
            token = sp.getAccessToken();
            return bean;
        }
    }

    /** Runs the main looper until the app's requests have all been answered and their replies handled, at most 10 s. */
    public static void idleUntilAnswered() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // A call counts as running until its reply has been posted to the main looper.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            assertTrue("requests not answered in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A single-lead test of the patient set and sent through the server's API, as the test screens
     * leave it: it waits for diagnosis (state 1). Returns its id. Call after signIn.
     */
    public int tested(int patientId) throws IOException {
        JsonObject made = post("/health-facade-app/app/inspect/createCase", "{patientId:" + patientId + ",cureItemId:1,caseTitle:'胸闷'}");
        int id = made.getAsJsonObject("data").get("caseInspectHistoryId").getAsInt();
        post("/health-facade-app/app/patient/inspect/addEcg", "{ecgInfo:{patientCaseInspectHistoryId:" + id + "}}");
        return id;
    }

    private JsonObject post(String path, String json) throws IOException {
        Request request = new Request.Builder().url(server.getBaseUrl() + path).header("Authorization", token)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Asks the server as the signed-in doctor, to read its state back; returns the reply body. */
    public String get(String pathAndQuery) throws Exception {
        return send(pathAndQuery, (RequestBody) null);
    }

    /** Posts JSON as the signed-in doctor, for input a test makes up; returns the reply body. */
    public String send(String path, String json) throws Exception {
        return send(path, RequestBody.create(MediaType.parse("application/json"), json));
    }

    /** The same with any body (a multipart upload); a null body makes it a GET. */
    public String send(String pathAndQuery, RequestBody body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.getBaseUrl() + pathAndQuery)
                .header("Authorization", token);
        if (body != null) {
            request.post(body);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** Holds the app's requests before they are sent until the latch returned is counted down. */
    public static CountDownLatch holdRequests() {
        CountDownLatch release = new CountDownLatch(1);
        OkGo okGo = OkGo.getInstance();
        okGo.setOkHttpClient(okGo.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build());
        return release;
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads), at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    /** Runs the main looper for {@code ms} of real time, while other threads (timers, the SDK's) go on. */
    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen started (by any activity: Robolectric keeps one queue) and takes it. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first TextView under {@code view} that shows {@code text}, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
