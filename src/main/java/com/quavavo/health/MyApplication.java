package com.quavavo.health;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.lzy.okgo.OkGo;
import com.quavavo.health.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application: sets up the HTTP client (OkGo, OkUpload and Glide share it), the ECG SDK and push.
 * Keeps the open activities so that JsonCallback can close them when the token has expired.
 */
public class MyApplication extends Application {
    public static final String TAG = "MyApplication";

    /**
     * Java system property. When set (e.g. -Dhealth.server=http://127.0.0.1:8080), every request of
     * the app goes to this base URL with its own path and query; unset, the URLs in the code stand.
     */
    public static final String SERVER_PROPERTY = "health.server";

    private static final String OSDK_APP_ID = "YOUR_OSDK_APP_ID";
    private static final String OSDK_APP_SECRET = "YOUR_OSDK_APP_SECRET";

    private static MyApplication sInstance;
    private static final List<Activity> sActs = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ServerInterceptor())
                .build();
        // OkUpload keeps its tasks in OkGo's database and sends through OkGo's client.
        OkGo.getInstance().init(this).setOkHttpClient(client);
        // Glide loads the avatar, signature and ECG pictures through the same client.
        Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));

        try {
            EcgOpenApiHelper.getInstance().initOsdk(this, OSDK_APP_ID, OSDK_APP_SECRET);
        } catch (RuntimeException e) {
            // initOsdk throws when the manifest lacks one of the permissions it needs.
            LogUtil.e(TAG, "initOsdk: " + e.getMessage());
        }

        JPushInterface.init(this);
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    public static Context getEcgContext() {
        return sInstance.getApplicationContext();
    }

    /**
     * Activities that are open, oldest first (BaseActivity adds and removes itself).
     */
    public static List<Activity> getActs() {
        return sActs;
    }

    /**
     * The ECG SDK reports device connects and disconnects to this callback.
     */
    public static void setConnectCallback(EcgOpenApiCallback.ConnectCallback callback) {
        EcgOpenApiHelper.getInstance().setConnectCallback(callback);
    }

    /**
     * Folder for the app's files (apk, pdf, signature, ecg records), created when missing.
     */
    public static String getRootDir() {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : sInstance.getCacheDir();
        File root = new File(base, sInstance.getPackageName());
        if (!root.exists()) {
            root.mkdirs();
        }
        return root.getAbsolutePath();
    }

    /**
     * The URL a request goes to: with {@link #SERVER_PROPERTY} set, its base URL (plus any path it
     * has) followed by the path and query of the given URL; otherwise the given URL.
     */
    public static HttpUrl toServer(HttpUrl url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl base = HttpUrl.parse(server);
        if (base == null) {
            throw new IllegalArgumentException(SERVER_PROPERTY + " is not an http(s) URL: " + server);
        }
        String prefix = base.encodedPath();
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return base.newBuilder()
                .encodedPath(prefix + url.encodedPath())
                .encodedQuery(url.encodedQuery())
                .build();
    }

    static class ServerInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = toServer(request.url());
            if (url != request.url()) {
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }
    }
}
