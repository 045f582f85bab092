/*
 * Replacement for okserver 2.x's com.lzy.okserver.upload.UploadTask (registry does not serve
 * okserver): runs one OkGo request on OkUpload's thread and tells its listeners, on the main
 * thread, about the start, the bytes sent, and the end: onFinish with the converted body when the
 * status is 2xx, onError otherwise or on any failure.
 */
package com.lzy.okserver.upload;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.OkLogger;
import com.lzy.okserver.OkUpload;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadTask<T> implements Runnable {
    private final String tag;
    private final Request<T, ? extends Request> request;
    private final List<UploadListener<T>> listeners = new CopyOnWriteArrayList<>();
    private final Progress progress = new Progress();

    public UploadTask(String tag, Request<T, ? extends Request> request) {
        this.tag = tag;
        this.request = request;
    }

    /** Tasks are kept only by their callers (see OkUpload), so this just hands the task back. */
    public UploadTask<T> save() {
        return this;
    }

    public UploadTask<T> register(UploadListener<T> listener) {
        if (listener != null) listeners.add(listener);
        return this;
    }

    public void unRegister(UploadListener<T> listener) {
        listeners.remove(listener);
    }

    /** Tasks are kept nowhere else (see OkUpload): its listeners hear onRemove on the main thread, then are dropped. */
    public void remove() {
        OkGo.getInstance().getDelivery().post(() -> {
            for (UploadListener<T> listener : listeners) listener.onRemove(copy());
            listeners.clear();
        });
    }

    public void start() {
        OkUpload.getExecutor().execute(this);
    }

    @Override
    public void run() {
        post(listener -> listener.onStart(copy()));
        okhttp3.Response response = null;
        try {
            response = request.getRawCall(p -> {
                progress.currentSize = p.currentSize;
                progress.totalSize = p.totalSize;
                final Progress copy = copy();
                post(listener -> listener.onProgress(copy));
            }).execute();
            if (!response.isSuccessful()) {
                post(listener -> listener.onError(copy()));
                return;
            }
            Converter<T> converter = request.getConverter();
            final T body = converter == null ? null : converter.convertResponse(response);
            post(listener -> listener.onFinish(body, copy()));
        } catch (Throwable t) {
            OkLogger.printStackTrace(t);
            post(listener -> listener.onError(copy()));
        } finally {
            if (response != null) response.close();
        }
    }

    private Progress copy() {
        Progress p = new Progress();
        p.currentSize = progress.currentSize;
        p.totalSize = progress.totalSize;
        return p;
    }

    private interface Event<T> {
        void send(UploadListener<T> listener);
    }

    private void post(final Event<T> event) {
        OkGo.getInstance().getDelivery().post(() -> {
            for (UploadListener<T> listener : listeners) event.send(listener);
        });
    }
}
