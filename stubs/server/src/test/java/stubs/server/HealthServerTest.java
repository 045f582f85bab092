package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** The rules of the stand-in server that the app's and the SDK's jobs rest on. */
public class HealthServerTest {
    private static final String PSM = "/health-facade-psm";
    private static final String FORM = "application/x-www-form-urlencoded";
    private HealthServer server;

    @Before
    public void start() throws IOException {
        server = HealthServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void passwordLoginAcceptsOnlyTheMd5OfTheSeedPassword() throws IOException {
        JsonObject wrong = post(PSM + "/token/login/app/password", null, FORM,
                "username=13812345678&userType=3&password=" + HealthServer.md5("654321"));
        // Not 4001: that would send the app's JsonCallback off to refresh a token.
        assertNotEquals(2000, wrong.get("code").getAsInt());
        assertNotEquals(4001, wrong.get("code").getAsInt());

        JsonObject data = login().getAsJsonObject("data");
        assertEquals("bearer", data.get("token_type").getAsString());
        assertEquals(2000, post("/health-facade-app/app/my/currentUser", data.get("access_token").getAsString(), FORM, "")
                .get("code").getAsInt());
    }

    @Test
    public void expiredTokenGives4001AndTheRefreshTokenGivesANewOne() throws IOException {
        JsonObject data = login().getAsJsonObject("data");
        server.skipTime(data.get("expires_in").getAsLong());
        assertEquals(4001, post("/health-facade-app/app/my/currentUser", data.get("access_token").getAsString(), FORM, "")
                .get("code").getAsInt());

        String refresh = "refresh_token=" + data.get("refresh_token").getAsString();
        JsonObject fresh = post(PSM + "/token/refresh", null, FORM, refresh).getAsJsonObject("data");
        assertEquals(2000, post("/health-facade-app/app/my/currentUser", fresh.get("access_token").getAsString(), FORM, "")
                .get("code").getAsInt());
        // Two calls that met the expired token refresh with the same refresh token; logout revokes it.
        JsonObject second = post(PSM + "/token/refresh", null, FORM, refresh).getAsJsonObject("data");
        assertEquals(2000, post("/health-facade-app/app/my/currentUser", fresh.get("access_token").getAsString(), FORM, "")
                .get("code").getAsInt());
        assertEquals(2000, post(PSM + "/token/logout", second.get("access_token").getAsString(), FORM, "").get("code").getAsInt());
        assertEquals(4001, post(PSM + "/token/refresh", null, FORM, refresh).get("code").getAsInt());
    }

    @Test
    public void smsCodeLoginNeedsTheCodeSentForTheKey() throws IOException {
        String key = get("/health-security-oauth/captcha/sms?mobile=13812345678", null)
                .getAsJsonObject("data").get("captchaKey").getAsString();
        String code = server.lastSmsCode("13812345678");
        String wrongCode = code.equals("000000") ? "111111" : "000000";
        String form = "mobile=13812345678&userType=3&captchaKey=" + key + "&smsCaptcha=";
        assertNotEquals(2000, post(PSM + "/token/login/sms", null, FORM, form + wrongCode).get("code").getAsInt());
        assertEquals(2000, post(PSM + "/token/login/sms", null, FORM, form + code).get("code").getAsInt());
        // The code is spent.
        assertNotEquals(2000, post(PSM + "/token/login/sms", null, FORM, form + code).get("code").getAsInt());
    }

    @Test
    public void pagesCountFromOneAndTheFilterNarrowsTheTotal() throws IOException {
        String token = token();
        String path = "/health-facade-app/app/patientInfo/page";
        JsonObject p1 = post(path, token, "application/json", "{\"pageNum\":1,\"pageSize\":2,\"data\":{}}").getAsJsonObject("data");
        JsonObject p2 = post(path, token, "application/json", "{\"pageNum\":2,\"pageSize\":2,\"data\":{}}").getAsJsonObject("data");
        assertEquals(3, p1.get("total").getAsInt());
        assertEquals(2, p1.getAsJsonArray("list").size());
        assertEquals(1, p2.getAsJsonArray("list").size());

        JsonObject found = post(path, token, "application/json", "{\"pageNum\":1,\"pageSize\":15,\"data\":{\"patientName\":\"李\"}}")
                .getAsJsonObject("data");
        assertEquals(1, found.get("total").getAsInt());
        assertEquals("李娜", found.getAsJsonArray("list").get(0).getAsJsonObject().get("patientName").getAsString());
    }

    @Test
    public void uploadedFilesComeBackInOrderAtTheirPath() throws IOException {
        byte[] ecg = {1, 2, 3, 0, -1};
        byte[] png = "picture".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(part("files", "1.ecg"));
        body.write(ecg);
        body.write(part("files", "1.png"));
        body.write(png);
        body.write("\r\n--B0--\r\n".getBytes(StandardCharsets.UTF_8));
        JsonObject reply = post("/health-facade-file/file/company/uploadFiles", token(), "multipart/form-data; boundary=B0",
                body.toByteArray());

        JsonObject second = reply.getAsJsonObject("data").getAsJsonArray("fileUrls").get(1).getAsJsonObject();
        assertEquals("1.png", second.get("name").getAsString());
        // The app loads it from its OSS host followed by this relative path.
        assertArrayEquals(png, download("/" + second.get("url").getAsString()));
    }

    @Test
    public void sdkRecordSentCanBeGotAndRepliedToOnce() throws IOException {
        String app = "app_id=YOUR_OSDK_APP_ID&app_secret=YOUR_OSDK_APP_SECRET&app_package_name=com.quavavo.health&user_name=sdkdoctor&password=";
        assertEquals(905, sdk("/sdk/user/login", null, app + HealthServer.md5("bad"), null).get("code").getAsInt());
        String token = sdk("/sdk/user/login", null, app + HealthServer.md5("123456"), null)
                .getAsJsonObject("data").get("token").getAsString();

        JsonObject sent = sdk("/sdk/record/send", token, "user_id=1&is_test_report=1", "1700000000000\n200\n5\n6\n");
        assertEquals(200, sent.get("code").getAsInt());
        String id = "record_id=" + sent.getAsJsonObject("data").get("record_id").getAsString();
        assertEquals("1", sdk("/sdk/record/get", token, id, null).getAsJsonObject("data").get("record_state").getAsString());

        assertEquals(200, sdk("/sdk/record/reply", token, id + "&reply_content=ok", null).get("code").getAsInt());
        JsonObject got = sdk("/sdk/record/get", token, id, null).getAsJsonObject("data");
        assertEquals("2", got.get("record_state").getAsString());
        assertEquals("ok", got.get("reply_content").getAsString());
        assertEquals(918, sdk("/sdk/record/reply", token, id + "&reply_content=again", null).get("code").getAsInt());
        assertEquals(917, sdk("/sdk/record/get", token, "record_id=404", null).get("code").getAsInt());
    }

    // ---- client side ----

    private JsonObject login() throws IOException {
        return post(PSM + "/token/login/app/password", null, FORM,
                "username=13812345678&userType=3&password=" + HealthServer.md5("123456"));
    }

    private String token() throws IOException {
        return login().getAsJsonObject("data").get("access_token").getAsString();
    }

    private static byte[] part(String field, String fileName) {
        String head = (fileName.endsWith(".ecg") ? "" : "\r\n") + "--B0\r\nContent-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        return head.getBytes(StandardCharsets.UTF_8);
    }

    /** As the SDK's HttpPost sends: unquoted field names, and no closing boundary without a file. */
    private JsonObject sdk(String path, String token, String fields, String file) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String kv : fields.split("&")) {
            int eq = kv.indexOf('=');
            b.append("--S1\r\nContent-Disposition: form-data; name=").append(kv, 0, eq).append("\r\n\r\n")
                    .append(kv.substring(eq + 1)).append("\r\n");
        }
        if (file != null) {
            b.append("--S1\r\nContent-Disposition: form-data; name=\"fname\"; filename=\"ecg.txt\"\r\n\r\n")
                    .append(file).append("\r\n--S1--\r\n");
        }
        return post("/api" + path, token == null ? null : "Bearer " + token, "multipart/form-data;boundary=S1",
                b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject get(String path, String token) throws IOException {
        return reply(open(path, token, "GET", null));
    }

    private JsonObject post(String path, String token, String type, String body) throws IOException {
        return post(path, token == null ? null : "bearer " + token, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject post(String path, String auth, String type, byte[] body) throws IOException {
        HttpURLConnection c = open(path, auth, "POST", type);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return reply(c);
    }

    private byte[] download(String path) throws IOException {
        HttpURLConnection c = open(path, null, "GET", null);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private HttpURLConnection open(String path, String auth, String method, String type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (type != null) {
            c.setRequestProperty("Content-Type", type);
        }
        return c;
    }

    private static JsonObject reply(HttpURLConnection c) throws IOException {
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertNotNull(o.get("code"));
            return o;
        }
    }
}
