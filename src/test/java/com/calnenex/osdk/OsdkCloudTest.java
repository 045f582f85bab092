/*
 * Drives the SDK's cloud calls (login, register, send, query and reply) through the
 * EcgOpenApiHelper singleton against a StandInServer rule. Each callback is turned into a string
 * in one shared events list. Every call goes through answer, which notes the list's size, runs the
 * call, idles with StandInServer.idleUntil until a new event appears, and returns that event, so
 * calls must be made one at a time. The four callback classes format status codes and report
 * fields so that a single assertEquals checks a whole reply. tearDown logs out after each test
 * because the helper is one instance for the whole process.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.beans.SendErr;
import com.quavavo.health.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SDK's cloud calls through the facade against the stand-in server (osdk.server). */
@RunWith(RobolectricTestRunner.class)
public class OsdkCloudTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and
     * temporary folder through these rules.
     */
    @Rule
    public StandInServer cloud = new StandInServer();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copy-on-write because callbacks may append from another thread while answer polls the size.
     * Entries are only appended, so an index taken before a call points at that call's answer.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** Logged out, so that the records of later tests in this JVM stay on the phone. */
    @After
    public void tearDown() {
        EcgOpenApiHelper.getInstance().loginOut();
    }

    @Test
    public void loginAndRegisterGetTheServersAnswers() throws Exception {
        EcgOpenApiHelper helper = OsdkTestEnv.initOsdk();
        // sdkdoctor logs in with 123456 in the next test, so this wrong password gets the server's
        // code 40001.
        assertEquals("loginFailed 40001", login(helper, "sdkdoctor", "654321"));

        RegisterInfo info = new RegisterInfo();
        info.userName = "nurse01";
        info.password = "abc123";
        info.age = 35;
        info.sex = RegisterInfo.FAMALE;
        // The same info is registered twice: the first call succeeds and the second is refused
        // with 30001. This only holds if nurse01 does not exist on the server when the test
        // starts.
        assertEquals("registerOk", answer(() -> helper.registerUser(info, new Register())));
        assertEquals("registerFailed 30001", answer(() -> helper.registerUser(info, new Register())));

        // The account just registered can log in, and isLogin then reports the session.
        assertEquals("loginOk", login(helper, "nurse01", "abc123"));
        assertTrue(helper.isLogin());
    }

    /** An ECG text file is sent for reading, queried, replied to once; unknown records fail. */
    @Test
    public void sentEcgIsQueriedAndRepliedToOnce() throws Exception {
        EcgOpenApiHelper helper = OsdkTestEnv.initOsdk();
        assertEquals("loginOk", login(helper, "sdkdoctor", "123456"));

        // line 1 the start time, line 2 the sample rate, then one sample per line
        File ecg = tmp.newFile("ecg.txt");
        // Writes 1000 samples at 200 Hz. Four samples of 900 start every 160 samples (0.8 s), at
        // 0, 160 and so on up to 960, giving 7 pulses; every other sample is 0.
        FileWriter w = new FileWriter(ecg);
        w.write("1700000000000\n200\n");
        for (int i = 0; i < 1000; i++) {
            w.write((i % 160 < 4 ? 900 : 0) + "\n");
        }
        w.close();
        // the facade's parameters in the order EcgOpenApi.sendEcg reads them: file, device SN,
        // test report, user name, age, sex, callback URL
        Runnable send = () -> helper.sendEcg(ecg.getAbsolutePath(), "B09180600042", true, "Zhang San", "45", "1", "", new Send());
        // The same Runnable is kept so the identical file can be sent again at the end.
        String sent = answer(send);
        assertTrue(sent, sent.startsWith("sendOk 50011 "));
        // The record id is whatever follows the status code in the sendOk event.
        String id = sent.substring("sendOk 50011 ".length());

        // A fresh record queries as 60003 with empty reply content, hence the trailing space.
        assertEquals("queryOk 60003 " + id + " ", answer(() -> helper.queryEcg(id, new Query())));
        assertEquals("replyOk 70005 " + id + " sinus rhythm", answer(() -> helper.replyEcg(id, "sinus rhythm", new Reply())));
        assertEquals("queryOk 60004 " + id + " sinus rhythm", answer(() -> helper.queryEcg(id, new Query())));
        // replied once only; the same file sent again gets its replied record
        assertEquals("replyOk 70006 " + id + " sinus rhythm", answer(() -> helper.replyEcg(id, "again", new Reply())));
        assertEquals("sendOk 50013 " + id, answer(send));

        // An id the server does not know fails both query and reply, each with its own code.
        assertEquals("queryFailed 60002", answer(() -> helper.queryEcg("404", new Query())));
        assertEquals("replyFailed 70003", answer(() -> helper.replyEcg("404", "x", new Reply())));
    }

    /**
     * Login is awaited through answer like every other call; the event is loginOk or the LoginErr
     * code.
     */
    private String login(EcgOpenApiHelper helper, String name, String password) throws InterruptedException {
        return answer(() -> helper.login(name, password, new EcgOpenApiCallback.LoginCallback() {
            @Override
            public void loginOk() {
                events.add("loginOk");
            }

            @Override
            public void loginFailed(LoginErr resultErr) {
                events.add("loginFailed " + resultErr.getCode());
            }
        }));
    }

    /** Makes the call and waits for the callback it gets: the event that callback adds. */
    private String answer(Runnable call) throws InterruptedException {
        // n is the index the call's event will take, since events are only appended. If the
        // callback fires inside run, the wait ends at once.
        int n = events.size();
        call.run();
        StandInServer.idleUntil(() -> events.size() > n);
        return events.get(n);
    }

    /**
     * Each callback class adds a fixed word on success and the error code on failure, so events
     * compare as plain strings.
     */
    private class Register implements EcgOpenApiCallback.RegisterCallback {
        @Override
        public void registerOk() {
            events.add("registerOk");
        }

        @Override
        public void registerFailed(RegisterErr resultErr) {
            events.add("registerFailed " + resultErr.getCode());
        }
    }

    private class Send implements EcgOpenApiCallback.SendCallback {
        @Override
        public void sendOk(Report report) {
            // The report id is the last word, which is how the test reads back the id it sent.
            events.add("sendOk " + report.getReportStatus() + " " + report.getReportId());
        }

        @Override
        public void sendFailed(SendErr resultErr) {
            events.add("sendFailed " + resultErr.getCode());
        }
    }

    private class Query implements EcgOpenApiCallback.QueryCallback {
        @Override
        public void queryOk(Report report) {
            // Query and reply events also carry the reply content, which is what tells a replied
            // record from a fresh one.
            events.add("queryOk " + report.getReportStatus() + " " + report.getReportId() + " " + report.getReplyContent());
        }

        @Override
        public void queryFailed(QueryErr resultErr) {
            events.add("queryFailed " + resultErr.getCode());
        }
    }

    private class Reply implements EcgOpenApiCallback.ReplyCallback {
        @Override
        public void replyOk(Report report) {
            events.add("replyOk " + report.getReportStatus() + " " + report.getReportId() + " " + report.getReplyContent());
        }

        @Override
        public void replyFailed(ReplyErr resultErr) {
            events.add("replyFailed " + resultErr.getCode());
        }
    }
}
