/*
 * Runs OkUpload tasks against a TestServer. First, a 5000-byte file is sent with an Authorization
 * header: the server must get the header and the file part, the listener must see start and then
 * finish with the reply body, and the last progress must be complete. Then a post to "/status/400"
 * must end in start and then error. Listener sets done so idleUntil can stop pumping the main
 * looper.
 */
package com.lzy.okserver;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.TestServer;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okserver.upload.UploadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OkUploadTest {
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Records start, finish and error in order, keeps the latest progress, and sets done on either
     * finish or error.
     */
    static class Listener extends UploadListener<String> {
        final List<String> events = new ArrayList<>();
        Progress last;
        boolean done;

        /**
         * The tag is passed through to UploadListener.
         */
        Listener(Object tag) {
            super(tag);
        }

        @Override
        public void onStart(Progress progress) {
            events.add("start");
        }

        @Override
        public void onProgress(Progress progress) {
            last = progress;
        }

        @Override
        public void onError(Progress progress) {
            events.add("error");
            done = true;
        }

        @Override
        public void onFinish(String s, Progress progress) {
            events.add("finish " + s);
            done = true;
        }

        @Override
        public void onRemove(Progress progress) {
        }
    }

    @Test
    public void uploadSendsFileWithHeaderAndFinishesWithBodyOrFailsOnBadStatus() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "okupload-test.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 5000 zero bytes make the file body.
            out.write(new byte[5000]);
        }
        PostRequest<String> request = OkGo.<String>post(server.url("/file/uploadFiles"))
                .headers("Authorization", "bearer t1")
                .addFileParams("files", Collections.singletonList(file)).converter(new StringConvert());
        Listener listener = new Listener(file.getAbsolutePath());
        // The task is keyed by the file path, saved, then given the listener before start so no
        // event is missed.
        OkUpload.request(file.getAbsolutePath(), request).save().register(listener).start();
        TestServer.idleUntil(() -> listener.done);

        TestServer.Recorded recorded = server.requests.poll(1, TimeUnit.SECONDS);
        assertEquals("bearer t1", recorded.header("Authorization"));
        assertTrue(recorded.body.contains("name=\"files\"; filename=\"okupload-test.png\""));
        assertEquals("[start, finish {\"code\":2000}]", listener.events.toString());
        // The final progress has every byte counted.
        assertEquals(listener.last.totalSize, listener.last.currentSize);
        // The total counts the whole multipart body, so it is larger than the 5000 file bytes.
        assertTrue(listener.last.totalSize > 5000);

        Listener failed = new Listener("x");
        // A second task with its own key and listener; the server answers status 400.
        OkUpload.request("x", OkGo.<String>post(server.url("/status/400"))
                .addFileParams("files", Collections.singletonList(file)).converter(new StringConvert()))
                .register(failed).start();
        TestServer.idleUntil(() -> failed.done);
        // A 400 ends the task in onError, with no finish event.
        assertEquals("[start, error]", failed.events.toString());
    }
}
