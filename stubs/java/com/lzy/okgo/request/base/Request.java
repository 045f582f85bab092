/*
 * Replacement for OkGo 3.x's com.lzy.okgo.request.base.Request (registry does not serve OkGo): the
 * builder shared by GET and POST. It collects url, params, headers, tag and converter, builds an
 * OkHttp call from them and runs it: onStart on the main thread first (headers added there still
 * count), the call on OkHttp's dispatcher, conversion on the network thread, then onSuccess or
 * onError and onFinish on the main thread. Status 404 and 5xx go to onError, every other status to
 * onSuccess.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {
    protected String url;
    protected String baseUrl;
    protected Object tag;
    protected final HttpParams params = new HttpParams();
    protected final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    protected Converter<T> converter;

    public Request(String url) {
        this.url = url;
        this.baseUrl = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    public R params(String key, long value) {
        return params(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    /** The url given to get/post, without the params. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public Converter<T> getConverter() {
        return converter;
    }

    /** Url, method and body of the call; the listener, when given, hears upload progress. */
    protected abstract okhttp3.Request.Builder generateRequest(ProgressRequestBody.Listener listener);

    /** Builds the OkHttp call from the present state of the request. */
    public Call getRawCall(ProgressRequestBody.Listener listener) {
        okhttp3.Request.Builder builder = generateRequest(listener);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (tag != null) builder.tag(tag);
        return OkGo.getInstance().getOkHttpClient().newCall(builder.build());
    }

    /**
     * Takes any Callback: the app passes typed callbacks to requests built without a type
     * argument (OkGo.get(url).execute(new JsonCallback<String>() ...)).
     */
    @SuppressWarnings("unchecked")
    public void execute(Callback<?> cb) {
        final Callback<T> callback = (Callback<T>) cb;
        final OkGo okGo = OkGo.getInstance();
        okGo.runOnMain(() -> {
            callback.onStart(this);
            final Converter<T> convert = converter != null ? converter : callback;
            Call call;
            try {
                call = getRawCall(progress -> okGo.getDelivery().post(() -> callback.uploadProgress(progress)));
            } catch (RuntimeException e) {
                deliver(callback, Response.<T>error(e, null));
                return;
            }
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // a call cancelled by OkGo.cancelTag tells its callback nothing
                    if (!call.isCanceled()) deliver(callback, Response.<T>error(e, null));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response raw) {
                    int code = raw.code();
                    try {
                        if (code == 404 || code >= 500) {
                            deliver(callback, Response.<T>error(new IOException("HTTP " + code + " " + raw.message()), raw));
                            return;
                        }
                        T body = convert.convertResponse(raw);
                        deliver(callback, Response.success(body, raw));
                    } catch (Throwable t) {
                        deliver(callback, Response.<T>error(t, raw));
                    } finally {
                        raw.close();
                    }
                }
            });
        });
    }

    private void deliver(final Callback<T> callback, final Response<T> response) {
        OkGo.getInstance().runOnMain(() -> {
            if (response.getException() == null) callback.onSuccess(response);
            else callback.onError(response);
            callback.onFinish();
        });
    }

    /** Keeps Progress a plain holder: a new one for each report. */
    static Progress progress(long current, long total) {
        Progress progress = new Progress();
        progress.currentSize = current;
        progress.totalSize = total;
        return progress;
    }
}
