/*
 * Replacement for OkGo 3.x (com.lzy.net:okgo, class com.lzy.okgo.OkGo), which the package registry
 * does not serve. Only what the app calls: the get/post entry points, init(Application) and cancelTag. The
 * network work is done by OkHttp 3 (setOkHttpClient lets the caller supply the client, e.g. one that
 * points at another host); callbacks are delivered on the main looper.
 */
package com.lzy.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class OkGo {
    private static OkGo sInstance;

    private Application mContext;
    private OkHttpClient mOkHttpClient;
    private Handler mDelivery;

    private OkGo() {
    }

    public static synchronized OkGo getInstance() {
        if (sInstance == null) sInstance = new OkGo();
        return sInstance;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public OkGo init(Application app) {
        mContext = app;
        return this;
    }

    public Context getContext() {
        return mContext;
    }

    public OkGo setOkHttpClient(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
        return this;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) mOkHttpClient = new OkHttpClient();
        return mOkHttpClient;
    }

    /** Cancels the calls made with this tag, waiting or running; their callbacks are not called. */
    public void cancelTag(Object tag) {
        Dispatcher dispatcher = getOkHttpClient().dispatcher();
        for (Call call : dispatcher.queuedCalls()) if (tag.equals(call.request().tag())) call.cancel();
        for (Call call : dispatcher.runningCalls()) if (tag.equals(call.request().tag())) call.cancel();
    }

    /** Handler of the main looper, on which every callback runs. */
    public synchronized Handler getDelivery() {
        if (mDelivery == null) mDelivery = new Handler(Looper.getMainLooper());
        return mDelivery;
    }

    /** Runs the task at once when already on the main thread, otherwise posts it there. */
    public void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else getDelivery().post(task);
    }
}
