/*
 * Drives OkGo requests against a loopback TestServer and records every callback in order, marking
 * any that runs off the main thread. Each test starts a request and pumps the main looper with
 * idleUntil until onFinish. It then takes the request off the server's queue and checks the
 * method, URI, headers, body and callback sequence. The cases cover GET query params, a header
 * added in onStart, multipart upload, form posts, which statuses reach onError and which reach
 * onSuccess, and an unreachable host.
 */
package com.lzy.okgo;

import android.os.Looper;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OkGoTest {
    /**
     * A new server per test, stopped in tearDown, so queued requests never leak between tests.
     */
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the callbacks in order, noting any that ran off the main thread. */
    static class Recorder implements Callback<String> {
        final List<String> events = new ArrayList<>();
        Response<String> response;
        boolean finished;

        private void add(String event) {
            // The suffix makes any asserted event list fail if a callback was delivered on another
            // thread.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + "(off main)");
        }

        @Override
        public void onStart(Request<String, ? extends Request> request) {
            add("start");
            // The first test sees this header on the server, which shows onStart runs before the
            // request is sent.
            request.headers("Authorization", "bearer t1");
        }

        @Override
        public void onSuccess(Response<String> response) {
            // Kept so tests can check the status code and body.
            this.response = response;
            add("success");
        }

        @Override
        public void onCacheSuccess(Response<String> response) {
            add("cache");
        }

        @Override
        public void onError(Response<String> response) {
            // On failure this holds the error response, with code -1 and an exception when no HTTP
            // reply came.
            this.response = response;
            add("error");
        }

        @Override
        public void onFinish() {
            add("finish");
            finished = true;
        }

        @Override
        public void uploadProgress(Progress progress) {
        }

        @Override
        public void downloadProgress(Progress progress) {
        }

        @Override
        public String convertResponse(okhttp3.Response response) throws Throwable {
            // The first test sets no converter, and the body still arrives as this string.
            return response.body().string();
        }
    }

    @Test
    public void getSendsParamsAndHeadersAddedInOnStartAndAnswersOnMainThread() throws Exception {
        Recorder callback = new Recorder();
        // As the app calls it: no type argument, a typed callback.
        OkGo.get(server.url("/app/version/get")).params("appType", "1").params("id", 7L)
                .headers("Client", "Basic x").execute(callback);
        // Blocks until onFinish has run on the main looper.
        TestServer.idleUntil(() -> callback.finished);

        // Waits at most one second; a null here fails on the next line.
        TestServer.Recorded request = server.requests.poll(1, TimeUnit.SECONDS);
        assertEquals("GET", request.method);
        // Params are appended to the query in insertion order, and the Long 7 is written as "7".
        assertEquals("/app/version/get?appType=1&id=7", request.uri);
        assertEquals("Basic x", request.header("Client"));
        assertEquals("bearer t1", request.header("Authorization"));
        // No cache event: the reply comes straight from the network.
        assertEquals(Arrays.asList("start", "success", "finish"), callback.events);
        assertEquals(200, callback.response.code());
        assertEquals("{\"code\":2000}", callback.response.body());
    }

    @Test
    public void postWithFilesIsMultipartWithParamsAndFileParts() throws Exception {
        // Files go in the system temp dir under fixed names and are overwritten on each run.
        File dir = new File(System.getProperty("java.io.tmpdir"));
        File ecg = write(new File(dir, "okgo-test.ecg"), "ECGDATA");
        File png = write(new File(dir, "okgo-test.png"), "PNGDATA");
        Recorder callback = new Recorder();
        OkGo.<String>post(server.url("/file/uploadFiles")).params("userType", 3)
                .addFileParams("files", Arrays.asList(ecg, png)).converter(new StringConvert()).execute(callback);
        TestServer.idleUntil(() -> callback.finished);

        TestServer.Recorded request = server.requests.poll(1, TimeUnit.SECONDS);
        assertEquals("POST", request.method);
        assertTrue(request.header("Content-Type").startsWith("multipart/form-data; boundary="));
        // The userType param is its own part, with Content-Length 1 and value 3.
        assertTrue(request.body.contains("name=\"userType\"\r\nContent-Length: 1\r\n\r\n3\r\n"));
        assertTrue(request.body.contains("name=\"files\"; filename=\"okgo-test.ecg\""));
        assertTrue(request.body.contains("ECGDATA"));
        // The .png part gets image/png as its type; the .ecg part's type is not checked.
        assertTrue(request.body.contains("name=\"files\"; filename=\"okgo-test.png\"\r\nContent-Type: image/png"));
        assertTrue(request.body.contains("PNGDATA"));
        assertEquals("{\"code\":2000}", callback.response.body());
    }

    @Test
    public void postParamsGoAsFormBody() throws Exception {
        Recorder callback = new Recorder();
        OkGo.<String>post(server.url("/token/login")).params("username", "a b").params("password", "p").execute(callback);
        TestServer.idleUntil(() -> callback.finished);

        TestServer.Recorded request = server.requests.poll(1, TimeUnit.SECONDS);
        assertEquals("application/x-www-form-urlencoded", request.header("Content-Type"));
        // The space is encoded as %20, not as a plus sign.
        assertEquals("username=a%20b&password=p", request.body);
    }

    @Test
    public void notFoundAndServerErrorGoToOnErrorOtherStatusesToOnSuccess() throws Exception {
        Recorder notFound = new Recorder();
        Recorder serverError = new Recorder();
        Recorder unauthorized = new Recorder();
        OkGo.<String>get(server.url("/status/404")).execute(notFound);
        OkGo.<String>get(server.url("/status/503")).execute(serverError);
        OkGo.<String>get(server.url("/status/401")).execute(unauthorized);
        // The three requests run at once, so the wait covers all of them.
        TestServer.idleUntil(() -> notFound.finished && serverError.finished && unauthorized.finished);

        assertEquals(Arrays.asList("start", "error", "finish"), notFound.events);
        assertEquals(404, notFound.response.code());
        // A 404 gives a null body even though the server sends JSON.
        assertNull(notFound.response.body());
        assertEquals(Arrays.asList("start", "error", "finish"), serverError.events);
        // 401 is not an error here: it reaches onSuccess with its code.
        assertEquals(Arrays.asList("start", "success", "finish"), unauthorized.events);
        assertEquals(401, unauthorized.response.code());
    }

    @Test
    public void unreachableHostGoesToOnErrorWithoutResponse() throws Exception {
        String url = server.url("/x");
        // Stopping first leaves the URL pointing at a closed port, so the connection fails.
        server.stop();
        Recorder callback = new Recorder();
        OkGo.<String>get(url).execute(callback);
        TestServer.idleUntil(() -> callback.finished);

        assertEquals(Arrays.asList("start", "error", "finish"), callback.events);
        // With no HTTP reply the code is -1 and the cause is an IOException.
        assertEquals(-1, callback.response.code());
        assertTrue(callback.response.getException() instanceof IOException);
    }

    /**
     * Writes the text as UTF-8, replacing any old content, and returns the same file for chaining.
     */
    static File write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
