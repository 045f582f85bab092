/*
 * Replacement for okserver 2.x's com.lzy.okserver.OkUpload (OkGo's upload manager; the registry does
 * not serve it): makes upload tasks from OkGo requests (the tag names the task) and runs them one after the
 * other on a background thread. Tasks are not written to a database: nothing in the app restores
 * them.
 */
package com.lzy.okserver;

import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.upload.UploadTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OkUpload {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static <T> UploadTask<T> request(String tag, Request<T, ? extends Request> request) {
        return new UploadTask<>(tag, request);
    }

    /** The thread that runs the uploads. */
    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
