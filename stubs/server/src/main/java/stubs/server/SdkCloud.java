package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in server (see HealthServer): the ECG SDK's cloud (com.calnenex.osdk.network),
 * every call a multipart POST to {@code <base>/sdk/...}. Replies are {@code {code,data,msg,mark}}
 * with code 200 for success and the codes the SDK's result classes map: 900 unknown app or
 * secret, 902 package mismatch, 905 wrong password, 906 no such user, 903 user exists, 910 token
 * invalid, 911 file already uploaded, 915 / 919 this ECG was sent before (replied / not yet),
 * 917 no such record, 918 already replied, 925 only test records may be replied to, 950 a
 * parameter is missing.
 */
final class SdkCloud {
    private final HealthServer server;
    private final Model.Seed seed;
    private final Map<String, Model.SdkUser> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> uploads = new HashMap<>();
    private final Map<String, Record> records = new LinkedHashMap<>();
    private int nextUserId = 1;
    private int nextRecordId = 1;

    /** An ECG sent for reading, and the reply to it. */
    private static final class Record {
        String id;
        String userId;
        String md5;
        boolean test;
        Map<String, String> fields;
        Path file;
        int state = 1;
        String replyContent = "";
        String replyTime = "";
    }

    SdkCloud(HealthServer server, Model.Seed seed) {
        this.server = server;
        this.seed = seed;
        for (Model.SdkUser u : seed.sdkUsers) {
            if (u.passwordMd5 == null) {
                u.passwordMd5 = HealthServer.md5(u.password);
            }
            u.userId = String.valueOf(nextUserId++);
        }
    }

    void register(Map<String, HealthServer.Route> routes) {
        routes.put("/sdk/user/login", this::login);
        routes.put("/sdk/user/register", this::registerUser);
        routes.put("/sdk/record/upload", this::upload);
        routes.put("/sdk/record/send", this::send);
        routes.put("/sdk/record/get", this::get);
        routes.put("/sdk/record/reply", this::reply);
    }

    private JsonObject login(Call c) {
        JsonObject refused = checkApp(c);
        if (refused != null) {
            return refused;
        }
        if (c.param("user_name").isEmpty() || c.param("password").isEmpty()) {
            return reply(950, "参数缺失", null);
        }
        Model.SdkUser u = user(c.param("user_name"));
        if (u == null) {
            return reply(906, "用户不存在", null);
        }
        if (!u.passwordMd5.equalsIgnoreCase(c.param("password"))) {
            return reply(905, "用户名或密码错误", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("user_id", u.userId);
        data.addProperty("user_state", "1");
        return reply(200, "success", data);
    }

    private JsonObject registerUser(Call c) {
        JsonObject refused = checkApp(c);
        if (refused != null) {
            return refused;
        }
        if (c.param("user_name").isEmpty() || c.param("password").isEmpty()) {
            return reply(950, "参数缺失", null);
        }
        if (user(c.param("user_name")) != null) {
            return reply(903, "用户已存在", null);
        }
        Model.SdkUser u = new Model.SdkUser();
        u.userId = String.valueOf(nextUserId++);
        u.userName = c.param("user_name");
        u.passwordMd5 = c.param("password");
        u.sex = c.param("sex");
        u.age = c.param("age");
        u.phone = c.param("phone");
        u.email = c.param("email");
        seed.sdkUsers.add(u);
        JsonObject data = new JsonObject();
        data.addProperty("user_id", u.userId);
        return reply(200, "success", data);
    }

    /** A recording (the zipped MED files) with its statistics; kept under sdk/upload/. */
    private JsonObject upload(Call c) throws IOException {
        Model.SdkUser u = tokens.get(c.token);
        if (u == null) {
            return reply(910, "token失效", null);
        }
        Call.Part file = file(c);
        if (file == null) {
            return reply(950, "缺少文件", null);
        }
        String fileId = c.param("file_id").isEmpty() ? HealthServer.md5(file.bytes) : c.param("file_id");
        if (uploads.containsKey(fileId)) {
            return reply(911, "文件已上传", null);
        }
        Map<String, String> fields = new LinkedHashMap<>(c.params);
        fields.put("path", keep("sdk/upload/" + u.userId, fileId, file).toString());
        uploads.put(fileId, fields);
        JsonObject data = new JsonObject();
        data.addProperty("file_id", fileId);
        return reply(200, "success", data);
    }

    /** An ECG sent for reading; the same file sent again gets the record made the first time. */
    private JsonObject send(Call c) throws IOException {
        Model.SdkUser u = tokens.get(c.token);
        if (u == null) {
            return reply(910, "token失效", null);
        }
        Call.Part file = file(c);
        if (file == null) {
            return reply(950, "缺少文件", null);
        }
        String md5 = HealthServer.md5(file.bytes);
        for (Record r : records.values()) {
            if (r.userId.equals(u.userId) && r.md5.equals(md5)) {
                return r.state == 2 ? reply(915, "已发送已回复", data(r)) : reply(919, "已发送未回复", data(r));
            }
        }
        Record r = new Record();
        r.id = String.valueOf(nextRecordId++);
        r.userId = u.userId;
        r.md5 = md5;
        r.test = "1".equals(c.param("is_test_report"));
        r.fields = new LinkedHashMap<>(c.params);
        r.file = keep("sdk/send/" + u.userId, r.id, file);
        records.put(r.id, r);
        return reply(200, "success", data(r));
    }

    private JsonObject get(Call c) {
        Model.SdkUser u = tokens.get(c.token);
        if (u == null) {
            return reply(910, "token失效", null);
        }
        Record r = records.get(c.param("record_id"));
        if (r == null || !r.userId.equals(u.userId)) {
            return reply(917, "报告不存在", null);
        }
        return reply(200, "success", data(r));
    }

    private JsonObject reply(Call c) {
        Model.SdkUser u = tokens.get(c.token);
        if (u == null) {
            return reply(910, "token失效", null);
        }
        Record r = records.get(c.param("record_id"));
        if (r == null || !r.userId.equals(u.userId)) {
            return reply(917, "报告不存在", null);
        }
        if (c.param("reply_content").isEmpty()) {
            return reply(950, "回复内容为空", null);
        }
        if (!r.test) {
            return reply(925, "非测试报告不可回复", null);
        }
        if (r.state == 2) {
            return reply(918, "报告已被回复", data(r));
        }
        r.replyContent = c.param("reply_content");
        r.replyTime = server.nowText();
        r.state = 2;
        return reply(200, "success", data(r));
    }

    /** 900 when app_id / app_secret are not a registered pair, 902 when the package differs. */
    private JsonObject checkApp(Call c) {
        for (Model.SdkApp a : seed.sdkApps) {
            if (a.appId.equals(c.param("app_id")) && a.appSecret.equals(c.param("app_secret"))) {
                return a.packageName.equals(c.param("app_package_name")) ? null : reply(902, "包名不匹配", null);
            }
        }
        return reply(900, "APPID APPSCRET 验证失败", null);
    }

    private Model.SdkUser user(String name) {
        for (Model.SdkUser u : seed.sdkUsers) {
            if (u.userName.equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** The file part (the SDK names it "fname"). */
    private static Call.Part file(Call c) {
        for (Call.Part p : c.files) {
            if ("fname".equals(p.field)) {
                return p;
            }
        }
        return c.files.isEmpty() ? null : c.files.get(0);
    }

    private Path keep(String dir, String id, Call.Part file) throws IOException {
        Path p = server.dataDir().resolve(dir).resolve(id + "-" + file.fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.createDirectories(p.getParent());
        Files.write(p, file.bytes);
        return p;
    }

    private static JsonObject data(Record r) {
        JsonObject d = new JsonObject();
        d.addProperty("record_id", r.id);
        d.addProperty("record_state", String.valueOf(r.state));
        d.addProperty("reply_content", r.replyContent);
        d.addProperty("reply_time", r.replyTime);
        return d;
    }

    private static JsonObject reply(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("mark", "");
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }
}
