/*
 * Replacement for OkGo 3.x's com.lzy.okgo.callback.Callback (registry does not serve OkGo). The
 * request calls onStart on the main thread before the call is built, then convertResponse on the
 * network thread (unless a converter was set on the request), then onSuccess or onError and
 * finally onFinish on the main thread.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public interface Callback<T> extends Converter<T> {
    void onStart(Request<T, ? extends Request> request);

    void onSuccess(Response<T> response);

    void onCacheSuccess(Response<T> response);

    void onError(Response<T> response);

    void onFinish();

    void uploadProgress(Progress progress);

    void downloadProgress(Progress progress);
}
