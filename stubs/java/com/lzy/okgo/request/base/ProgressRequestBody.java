/*
 * Part of the replacement for OkGo 3.x (registry does not serve OkGo): wraps an OkHttp request
 * body and reports the bytes written, at most every 300 ms and once more when all are written.
 */
package com.lzy.okgo.request.base;

import android.os.SystemClock;

import com.lzy.okgo.model.Progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {
    public interface Listener {
        void onProgress(Progress progress);
    }

    private static final long INTERVAL = 300;

    private final RequestBody delegate;
    private final Listener listener;

    public ProgressRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;
            long lastReport;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= INTERVAL || written == total) {
                    lastReport = now;
                    // Each report carries only the written and total byte counts, while OkGo's own
                    // Progress also works out values such as the fraction done and the speed,
                    // which do not exist here.
                    listener.onProgress(Request.progress(written, total));
                }
            }
        });
        delegate.writeTo(counting);
        counting.flush();
    }
}
