/*
 * Handles the app's JSON calls with every record kept in memory: register maps each path to a
 * handler, and signedIn wraps most handlers so that a call whose token has no session, or whose
 * access time has passed server.now(), gets 4001 before the handler runs. A case starts as a draft
 * (quickInspect) and is completed by addPatientInfo, addInspectCase and finishInspect, or made in
 * one step by createCase; each test in it moves from state 0 to 1 when addEcg stores its ECG, then
 * to 2 through diagnose (which writes a report PDF and a notice) or to 3 through markInvalid.
 * inspectFinish takes one unit of an item's stock, at most once per test. The constructor must run
 * before any call: it sets the next case and test ids past the seed's highest, writes missing
 * reports for diagnosed tests, and rebuilds the seeded notices with fresh ids. Lists are cut into
 * pages by page(), 15 rows to a page unless the call gives a size.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import static stubs.server.Call.num;
import static stubs.server.Call.obj;
import static stubs.server.Call.str;
import static stubs.server.HealthServer.fail;
import static stubs.server.HealthServer.ok;

/**
 * Part of the stand-in server (see HealthServer): the app's REST API. Replies are
 * {@code {code,msg,data}}: 2000 success, 4001 token absent, unknown or expired (the app then
 * refreshes it), 4000 missing input, 4003 wrong login, 4004 unknown record, 4005 not allowed in
 * the record's present state. Also the file store behind uploadFiles (served back under oss/...).
 */
final class AppApi {
    private static final String APP = "/health-facade-app/app";
    private static final String PSM = "/health-facade-psm";
    private static final String NOTICE = "/health-push-notice";
    private static final String[] CASE_STATES = {"草稿", "待诊断", "已完成"};

    private final HealthServer server;
    private final Model.Seed seed;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshes = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private int nextCaseId;
    private int nextInspectionId;
    private long nextNoticeId;
    private int nextFileId = 1;

    /** One login: the access token and its refresh token, each with its end of life. */
    private static final class Session {
        int userId;
        String access;
        long accessEnd;
        String refresh;
        long refreshEnd;
    }

    private static final class Captcha {
        String mobile;
        String code;
        long end;
    }

    AppApi(HealthServer server, Model.Seed seed) throws IOException {
        this.server = server;
        this.seed = seed;
        for (Model.Case c : seed.cases) {
            nextCaseId = Math.max(nextCaseId, c.id);
            c.finished |= !c.inspections.isEmpty();
            for (Model.Inspection i : c.inspections) {
                nextInspectionId = Math.max(nextInspectionId, i.id);
                if (i.state == 2 && i.reportPath == null) {
                    writeReport(c, i);
                }
            }
        }
        nextCaseId++;
        nextInspectionId++;
        List<Model.Notice> seeded = new ArrayList<>(seed.notices);
        seed.notices.clear();
        for (Model.Notice n : seeded) {
            Model.Case c = caseOf(n.inspectionId);
            if (c != null) {
                addNotice(c, inspection(c, n.inspectionId), n.historyState).read = n.read;
            }
        }
    }

    void register(Map<String, HealthServer.Route> routes) {
        routes.put("/health-security-oauth/captcha/sms", this::captcha);
        routes.put(PSM + "/token/login/app/password", this::passwordLogin);
        routes.put(PSM + "/token/login/sms", this::smsLogin);
        routes.put(PSM + "/token/refresh", this::refresh);
        routes.put(APP + "/version/get", this::version);
        signedIn(routes, PSM + "/sysUserPwdFlag/get", this::pwdFlag);
        signedIn(routes, PSM + "/token/logout", this::logout);
        signedIn(routes, PSM + "/sysUser/updatePassword", this::updatePassword);
        signedIn(routes, NOTICE + "/push/registerDevice", this::registerDevice);
        signedIn(routes, APP + "/my/currentUser", this::currentUser);
        signedIn(routes, APP + "/my/currentCount", this::currentCount);
        signedIn(routes, APP + "/my/updateUser", this::updateUser);
        signedIn(routes, APP + "/my/addSignature", this::addSignature);
        signedIn(routes, APP + "/my/getSignature", this::getSignature);
        signedIn(routes, APP + "/my/feedback", this::feedback);
        signedIn(routes, APP + "/my/inspectItems", this::inspectItems);
        signedIn(routes, APP + "/inspect/checkItems", this::checkItems);
        signedIn(routes, APP + "/inspect/case/pageWaitCheck", this::pageWaitCheck);
        signedIn(routes, APP + "/inspect/decideState", this::decideState);
        signedIn(routes, APP + "/inspect/decideItem", this::decideItem);
        signedIn(routes, APP + "/inspect/case/pageDiagnosticRecords", this::pageDiagnosticRecords);
        signedIn(routes, APP + "/inspect/case/deleteInspect", this::deleteCase);
        signedIn(routes, APP + "/inspect/case/quickInspect", this::quickInspect);
        signedIn(routes, APP + "/inspect/case/getInspectInfo", this::getInspectInfo);
        signedIn(routes, APP + "/inspect/case/pageInspectCaseHistory", this::pageInspectCaseHistory);
        signedIn(routes, APP + "/inspect/createCase", this::createCase);
        signedIn(routes, APP + "/inspect/case/addInspectCase", this::addInspectCase);
        signedIn(routes, APP + "/inspect/case/finishInspect", this::finishInspect);
        signedIn(routes, APP + "/patientInfo/get", this::patientInfo);
        signedIn(routes, APP + "/patientInfo/page", this::patientPage);
        signedIn(routes, APP + "/patientInfo/add", this::addPatient);
        signedIn(routes, APP + "/patientInfo/update", this::updatePatient);
        signedIn(routes, APP + "/inspect/case/addPatientInfo", this::addPatientInfo);
        signedIn(routes, APP + "/report/diagnosisPage", this::diagnosisPage);
        signedIn(routes, APP + "/inspect/inspectFinish", this::inspectFinish);
        signedIn(routes, APP + "/patient/inspect/addEcg", this::addEcg);
        signedIn(routes, APP + "/patient/inspect/addEcg12", this::addEcg);
        signedIn(routes, "/health-facade-file/file/company/uploadFiles", this::uploadFiles);
        signedIn(routes, NOTICE + "/notice/page", this::noticePage);
        signedIn(routes, NOTICE + "/notice/modifyReadStatus", this::noticeRead);
    }

    /** A route that first needs a live access token (else 4001). */
    private interface SignedRoute {
        JsonObject handle(Call call, Model.Account me) throws Exception;
    }

    private void signedIn(Map<String, HealthServer.Route> routes, String path, SignedRoute r) {
        routes.put(path, call -> {
            Session s = sessions.get(call.token);
            if (s == null) {
                return fail(4001, "token无效，请重新登录");
            }
            if (server.now() >= s.accessEnd) {
                return fail(4001, "token已过期");
            }
            return r.handle(call, account(s.userId));
        });
    }

    // ---- auth and account (A1-A7) ----

    private JsonObject captcha(Call c) {
        String mobile = c.param("mobile");
        if (!mobile.matches("1[3-9]\\d{9}")) {
            return fail(4000, "手机号格式不正确");
        }
        Captcha cap = new Captcha();
        cap.mobile = mobile;
        cap.code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
        cap.end = server.now() + seed.captchaExpiresIn * 1000;
        String key = UUID.randomUUID().toString().replace("-", "");
        captchas.put(key, cap);
        lastSms.put(mobile, cap.code);
        server.log("SMS to " + mobile + ": code " + cap.code);
        JsonObject data = new JsonObject();
        data.addProperty("captchaKey", key);
        return ok(data);
    }

    String lastSmsCode(String mobile) {
        return lastSms.get(mobile);
    }

    private JsonObject passwordLogin(Call c) {
        String name = c.param("username");
        String password = c.param("password");
        if (name.isEmpty() || password.isEmpty()) {
            return fail(4000, "用户名或密码不能为空");
        }
        for (Model.Account a : seed.accounts) {
            if ((name.equals(a.username) || name.equals(a.mobile)) && password.equalsIgnoreCase(passwordMd5(a))
                    && userTypeFits(c, a)) {
                return ok(login(a));
            }
        }
        return fail(4003, "用户名或密码错误");
    }

    private JsonObject smsLogin(Call c) {
        Captcha cap = captchas.get(c.param("captchaKey"));
        String mobile = c.param("mobile");
        if (cap == null || !cap.mobile.equals(mobile) || server.now() >= cap.end) {
            return fail(4002, "验证码已失效，请重新获取");
        }
        if (!cap.code.equals(c.param("smsCaptcha"))) {
            return fail(4002, "验证码错误");
        }
        captchas.remove(c.param("captchaKey"));
        for (Model.Account a : seed.accounts) {
            if (mobile.equals(a.mobile) && userTypeFits(c, a)) {
                return ok(login(a));
            }
        }
        return fail(4003, "该手机号未注册");
    }

    private static boolean userTypeFits(Call c, Model.Account a) {
        return c.param("userType").isEmpty() || c.param("userType").equals(String.valueOf(a.userType));
    }

    /**
     * A refresh token stays valid until its own end: calls that meet an expired token at once
     * each refresh with it. Logout revokes it.
     */
    private JsonObject refresh(Call c) {
        Session s = refreshes.get(c.param("refresh_token"));
        if (s == null || server.now() >= s.refreshEnd) {
            return fail(4001, "refresh_token无效，请重新登录");
        }
        sessions.remove(s.access);
        return ok(login(account(s.userId)));
    }

    /** Opens a session: new access and refresh tokens. */
    private JsonObject login(Model.Account a) {
        Session s = new Session();
        s.userId = a.userId;
        s.access = UUID.randomUUID().toString();
        s.refresh = UUID.randomUUID().toString();
        s.accessEnd = server.now() + seed.tokenExpiresIn * 1000;
        s.refreshEnd = server.now() + seed.refreshExpiresIn * 1000;
        sessions.put(s.access, s);
        refreshes.put(s.refresh, s);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", s.access);
        data.addProperty("refresh_token", s.refresh);
        data.addProperty("token_type", "bearer");
        data.addProperty("expires_in", seed.tokenExpiresIn);
        return data;
    }

    private JsonObject pwdFlag(Call c, Model.Account me) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", me.userId);
        data.addProperty("isUpdate", me.isUpdate);
        return ok(data);
    }

    /** The MD5 the app sends at login: of the seed's password until the doctor changes it. */
    private static String passwordMd5(Model.Account a) {
        return a.passwordMd5 != null ? a.passwordMd5 : HealthServer.md5(a.password);
    }

    /** ModifyPasswordActivity: both passwords come as MD5; a change lifts the forced change (isUpdate 1). */
    private JsonObject updatePassword(Call c, Model.Account me) {
        if (c.param("newPassword").isEmpty()) {
            return fail(4000, "新密码不能为空");
        }
        if (!c.param("oldPassword").equalsIgnoreCase(passwordMd5(me))) {
            return fail(4003, "原密码错误");
        }
        me.passwordMd5 = c.param("newPassword").toLowerCase();
        me.isUpdate = 1;
        return ok(null);
    }

    /** Ends the user's sessions and refresh tokens. */
    private JsonObject logout(Call c, Model.Account me) {
        sessions.values().removeIf(s -> s.userId == me.userId);
        refreshes.values().removeIf(s -> s.userId == me.userId);
        return ok(null);
    }

    private JsonObject registerDevice(Call c, Model.Account me) {
        if (str(c.json, "registrationId").isEmpty() && str(c.json, "deviceType").isEmpty()) {
            return fail(4000, "设备信息不能为空");
        }
        devices.put(str(c.json, "registrationId"), c.json);
        return ok(null);
    }

    /** The device registered for push under a JPush registration id, or null. */
    JsonObject device(String registrationId) {
        return devices.get(registrationId);
    }

    /** A web page of the seed (privacy.html, about.html: WebActivity), or null. */
    String page(String name) {
        return seed.pages.get(name);
    }

    // ---- profile, version, feedback (B1-B8) ----

    private JsonObject version(Call c) {
        Model.Version v = seed.version;
        if (v == null || !(c.param("appType").isEmpty() || c.param("appType").equals(v.appType))) {
            return fail(4004, "没有该类型的版本");
        }
        JsonObject data = new JsonObject();
        data.addProperty("appType", v.appType);
        data.addProperty("isForce", v.isForce);
        data.addProperty("appVersion", v.appVersion);
        String host = c.host != null ? c.host : "127.0.0.1:" + server.getPort();
        data.addProperty("downUrl", "http://" + host + "/" + v.file);
        return ok(data);
    }

    void publishVersion(String appVersion, int isForce, byte[] apk) throws IOException {
        Model.Version v = new Model.Version();
        v.appType = seed.version != null ? seed.version.appType : "1";
        v.appVersion = appVersion;
        v.isForce = isForce;
        v.file = "oss/apk/health-" + appVersion + ".apk";
        Path p = server.dataDir().resolve(v.file);
        Files.createDirectories(p.getParent());
        Files.write(p, apk);
        seed.version = v;
    }

    private JsonObject currentUser(Call c, Model.Account me) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", me.userId);
        data.addProperty("userName", me.userName);
        data.addProperty("companyName", me.companyName);
        data.addProperty("headPath", me.headPath);
        data.addProperty("mobile", me.mobile);
        return ok(data);
    }

    private JsonObject currentCount(Call c, Model.Account me) {
        int reports = 0;
        for (Model.Case k : seed.cases) {
            for (Model.Inspection i : k.inspections) {
                reports += i.state == 2 ? 1 : 0;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("cases", seed.cases.size());
        data.addProperty("reports", reports);
        return ok(data);
    }

    private JsonObject updateUser(Call c, Model.Account me) {
        if (!str(c.json, "userName").isEmpty()) {
            me.userName = str(c.json, "userName");
        }
        if (!str(c.json, "filePath").isEmpty()) {
            me.headPath = str(c.json, "filePath");
            me.headName = str(c.json, "fileName");
        }
        return ok(null);
    }

    private JsonObject addSignature(Call c, Model.Account me) {
        if (str(c.json, "signatureFilePath").isEmpty()) {
            return fail(4000, "签名文件不能为空");
        }
        me.signatureName = str(c.json, "signatureFileName");
        me.signaturePath = str(c.json, "signatureFilePath");
        return ok(null);
    }

    private JsonObject getSignature(Call c, Model.Account me) {
        if (me.signaturePath == null) {
            return fail(4004, "尚未设置签名");
        }
        JsonObject data = new JsonObject();
        data.addProperty("fileName", me.signatureName);
        data.addProperty("filePath", me.signaturePath);
        return ok(data);
    }

    private JsonObject feedback(Call c, Model.Account me) {
        if (c.param("contactMobile").isEmpty()) {
            return fail(4000, "联系电话不能为空");
        }
        JsonObject f = new JsonObject();
        f.addProperty("userId", me.userId);
        f.addProperty("contactMobile", c.param("contactMobile"));
        f.addProperty("remark", c.param("remark"));
        f.addProperty("time", server.nowText());
        feedback.add(f);
        server.log("feedback from " + c.param("contactMobile") + ": " + c.param("remark"));
        return ok(null);
    }

    String lastFeedback(String mobile) {
        for (int n = feedback.size() - 1; n >= 0; n--) {
            if (str(feedback.get(n), "contactMobile").equals(mobile)) {
                return str(feedback.get(n), "remark");
            }
        }
        return null;
    }

    private JsonObject inspectItems(Call c, Model.Account me) {
        JsonArray list = new JsonArray();
        for (Model.Item it : seed.items) {
            JsonObject o = new JsonObject();
            o.addProperty("cureItemId", it.id);
            o.addProperty("cureItemName", it.name);
            o.addProperty("stockNum", it.stockNum);
            o.addProperty("usedStockNum", it.usedStockNum);
            o.addProperty("remainStockNum", it.stockNum - it.usedStockNum);
            list.add(o);
        }
        return ok(list);
    }

    // ---- inspection workflow (C1-C20) ----

    private JsonObject checkItems(Call c, Model.Account me) {
        JsonArray list = new JsonArray();
        for (Model.Item it : seed.items) {
            JsonObject o = new JsonObject();
            o.addProperty("cureItemId", it.id);
            o.addProperty("cureItemName", it.name);
            o.addProperty("inspectItemCode", it.itemCode);
            o.addProperty("remainStockNum", it.stockNum - it.usedStockNum);
            o.addProperty("inspectDeviceName", it.deviceName);
            o.addProperty("inspectDeviceCode", it.deviceCode);
            o.addProperty("oem", it.oem);
            list.add(o);
        }
        return ok(list);
    }

    /** Tests still to be done (state 0) of cases with a patient, newest first. */
    private JsonObject pageWaitCheck(Call c, Model.Account me) {
        String name = str(obj(c.json, "data"), "patientName");
        List<JsonObject> rows = new ArrayList<>();
        for (Model.Case k : newestFirst(seed.cases)) {
            Model.Patient p = patient(k.patientId);
            if (p == null || !p.patientName.contains(name)) {
                continue;
            }
            for (Model.Inspection i : k.inspections) {
                if (i.state != 0) {
                    continue;
                }
                Model.Item it = item(i.cureItemId);
                JsonObject o = patientRow(p);
                o.addProperty("inspectTime", i.createTime);
                o.addProperty("inspectDeviceCode", it.deviceCode);
                o.addProperty("cureItemCode", it.itemCode);
                o.addProperty("cureItemName", it.name);
                o.addProperty("cureItemId", it.id);
                o.addProperty("patientId", p.id);
                o.addProperty("cureId", i.id);
                o.addProperty("patientCaseHistoryId", k.id);
                rows.add(o);
            }
        }
        return page(c, rows);
    }

    /** The state of one test: 0 still to be done, else 1, 2 or 3 as in Model.Inspection. */
    private JsonObject decideState(Call c, Model.Account me) {
        Model.Case k = caseOf(c.intParam("inspectHistoryId"));
        if (k == null) {
            return fail(4004, "检测记录不存在");
        }
        return ok(inspection(k, c.intParam("inspectHistoryId")).state);
    }

    /** Whether a test of the item may start: the item has stock left. */
    private JsonObject decideItem(Call c, Model.Account me) {
        Model.Item it = item(c.intParam("cureItemId"));
        if (it == null) {
            return fail(4004, "检测项目不存在");
        }
        if (it.stockNum - it.usedStockNum <= 0) {
            return fail(4005, it.name + "库存不足");
        }
        return ok(null);
    }

    private JsonObject pageDiagnosticRecords(Call c, Model.Account me) {
        String name = str(obj(c.json, "data"), "patientName");
        List<JsonObject> rows = new ArrayList<>();
        for (Model.Case k : newestFirst(seed.cases)) {
            Model.Patient p = patient(k.patientId);
            if (!name.isEmpty() && (p == null || !p.patientName.contains(name))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("patientCaseHistoryId", k.id);
            o.addProperty("patientName", p == null ? "" : p.patientName);
            o.addProperty("sixStr", p == null ? "" : sexStr(p));
            o.addProperty("age", p == null ? 0 : age(p));
            o.addProperty("patientTel", p == null ? "" : p.mobile);
            o.addProperty("inspectTime", k.createTime);
            int state = caseState(k);
            o.addProperty("caseState", state);
            o.addProperty("caseStateStr", CASE_STATES[state]);
            rows.add(o);
        }
        return page(c, rows);
    }

    /** Deletes a case whose tests are not set yet (a draft or pending case). */
    private JsonObject deleteCase(Call c, Model.Account me) {
        Model.Case k = findCase(c.intParam("id"));
        if (k == null) {
            return fail(4004, "病例不存在");
        }
        if (k.finished) {
            return fail(4005, "已提交检测的病例不能删除");
        }
        seed.cases.remove(k);
        return ok(null);
    }

    /** A new empty case (a draft); data is its id. */
    private JsonObject quickInspect(Call c, Model.Account me) {
        Model.Case k = new Model.Case();
        k.id = nextCaseId++;
        k.createTime = server.nowText();
        seed.cases.add(k);
        return ok(k.id);
    }

    private JsonObject getInspectInfo(Call c, Model.Account me) {
        Model.Case k = findCase(c.intParam("id"));
        if (k == null) {
            return fail(4004, "病例不存在");
        }
        Model.Patient p = patient(k.patientId);
        JsonObject o = p == null ? new JsonObject() : patientRow(p);
        o.addProperty("patientCaseHistoryId", k.id);
        o.addProperty("patientId", k.patientId);
        if (p != null) {
            o.addProperty("mobile", p.mobile);
            o.addProperty("cardNum", p.cardNum);
        }
        o.addProperty("height", k.height);
        o.addProperty("weight", k.weight);
        o.addProperty("pastHistory", nz(k.pastHistory));
        o.addProperty("caseTitle", nz(k.caseTitle));
        return ok(o);
    }

    /** The tests of one case, in the order they were set. */
    private JsonObject pageInspectCaseHistory(Call c, Model.Account me) {
        Model.Case k = findCase(num(obj(c.json, "data"), "patientCaseHistoryId"));
        List<JsonObject> rows = new ArrayList<>();
        if (k != null) {
            Model.Patient p = patient(k.patientId);
            for (Model.Inspection i : k.inspections) {
                Model.Item it = item(i.cureItemId);
                JsonObject o = new JsonObject();
                o.addProperty("id", i.id);
                o.addProperty("state", i.state);
                o.addProperty("cureItemId", it.id);
                o.addProperty("cureItemName", it.name);
                o.addProperty("cureItemCode", it.itemCode);
                o.addProperty("inspectDeviceCode", it.deviceCode);
                o.addProperty("patientId", p.id);
                o.addProperty("patientName", p.patientName);
                o.addProperty("testTime", nz(i.testTime));
                o.addProperty("filePath", shownFile(i));
                o.addProperty("remark", nz(i.remark));
                JsonObject vo = new JsonObject();
                vo.addProperty("diagnosisResult", i.diagnosis == null ? "" : i.diagnosis.result);
                o.add("diagnosisResultVo", vo);
                rows.add(o);
            }
        }
        return page(c, rows);
    }

    /** A case with a patient and one test of an item, at once; data holds the test's id. */
    private JsonObject createCase(Call c, Model.Account me) {
        Model.Patient p = patient(num(c.json, "patientId"));
        Model.Item it = item(num(c.json, "cureItemId"));
        if (p == null) {
            return fail(4004, "就诊人不存在");
        }
        if (it == null) {
            return fail(4004, "检测项目不存在");
        }
        if (it.stockNum - it.usedStockNum <= 0) {
            return fail(4005, it.name + "库存不足");
        }
        Model.Case k = new Model.Case();
        k.id = nextCaseId++;
        k.patientId = p.id;
        k.createTime = server.nowText();
        fillCase(k, c.json);
        k.finished = true;
        Model.Inspection i = newInspection(k, it);
        seed.cases.add(k);
        JsonObject data = new JsonObject();
        data.addProperty("caseInspectHistoryId", i.id);
        data.addProperty("patientCaseHistoryId", k.id);
        return ok(data);
    }

    /** Fills in the complaint, history, height and weight of a case not yet submitted. */
    private JsonObject addInspectCase(Call c, Model.Account me) {
        Model.Case k = findCase(num(c.json, "patientCaseHistoryId"));
        if (k == null) {
            return fail(4004, "病例不存在");
        }
        if (k.finished) {
            return fail(4005, "病例已提交");
        }
        fillCase(k, c.json);
        return ok(null);
    }

    /** Submits a case: one test per item chosen, each announced by a WAIT_CHECK notice. */
    private JsonObject finishInspect(Call c, Model.Account me) {
        Model.Case k = findCase(num(c.json, "patientCaseHistoryId"));
        if (k == null) {
            return fail(4004, "病例不存在");
        }
        if (k.finished) {
            return fail(4005, "病例已提交");
        }
        if (patient(k.patientId) == null) {
            return fail(4005, "请先选择就诊人");
        }
        JsonElement ids = c.json.get("cureItemIds");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            return fail(4000, "请选择检测项目");
        }
        List<Model.Item> chosen = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) {
            Model.Item it = item(e.getAsInt());
            if (it == null) {
                return fail(4004, "检测项目不存在");
            }
            if (it.stockNum - it.usedStockNum <= 0) {
                return fail(4005, it.name + "库存不足");
            }
            chosen.add(it);
        }
        for (Model.Item it : chosen) {
            addNotice(k, newInspection(k, it), "WAIT_CHECK");
        }
        k.finished = true;
        return ok(null);
    }

    private JsonObject patientInfo(Call c, Model.Account me) {
        Model.Patient p = patient(c.intParam("userId"));
        if (p == null) {
            return fail(4004, "就诊人不存在");
        }
        JsonObject o = HealthServer.GSON.toJsonTree(p).getAsJsonObject();
        o.addProperty("sexStr", sexStr(p));
        o.addProperty("age", age(p));
        return ok(o);
    }

    private JsonObject patientPage(Call c, Model.Account me) {
        String name = str(obj(c.json, "data"), "patientName");
        List<JsonObject> rows = new ArrayList<>();
        for (Model.Patient p : seed.patients) {
            if (p.patientName.contains(name)) {
                JsonObject o = patientRow(p);
                o.addProperty("id", p.id);
                o.addProperty("mobile", p.mobile);
                rows.add(o);
            }
        }
        return page(c, rows);
    }

    /** A new patient from the details sent (AddPatientActivity); data is its id. */
    private JsonObject addPatient(Call c, Model.Account me) {
        Model.Patient given = HealthServer.GSON.fromJson(c.json, Model.Patient.class);
        if (given.patientName == null || given.patientName.isEmpty()) {
            return fail(4000, "就诊人姓名不能为空");
        }
        given.id = nextPatientId();
        seed.patients.add(given);
        return ok(given.id);
    }

    /** Replaces the details of the patient {@code id} with those sent. */
    private JsonObject updatePatient(Call c, Model.Account me) {
        Model.Patient p = patient(num(c.json, "id"));
        if (p == null) {
            return fail(4004, "就诊人不存在");
        }
        Model.Patient given = HealthServer.GSON.fromJson(c.json, Model.Patient.class);
        if (given.patientName == null || given.patientName.isEmpty()) {
            return fail(4000, "就诊人姓名不能为空");
        }
        given.id = p.id;
        seed.patients.set(seed.patients.indexOf(p), given);
        return ok(null);
    }

    private int nextPatientId() {
        int id = 0;
        for (Model.Patient p : seed.patients) {
            id = Math.max(id, p.id);
        }
        return id + 1;
    }

    /**
     * Saves a patient's details and links the patient to a case not yet submitted. Without an id
     * (quick reception adding a patient) the patient is new.
     */
    private JsonObject addPatientInfo(Call c, Model.Account me) {
        Model.Patient p = patient(num(c.json, "id"));
        if (p == null && num(c.json, "id") != 0) {
            return fail(4004, "就诊人不存在");
        }
        int caseId = num(c.json, "patientCaseHistoryId");
        Model.Case k = caseId == 0 ? null : findCase(caseId);
        if (caseId != 0 && k == null) {
            return fail(4004, "病例不存在");
        }
        if (k != null && k.finished) {
            return fail(4005, "病例已提交");
        }
        Model.Patient given = HealthServer.GSON.fromJson(c.json, Model.Patient.class);
        if (p == null) {
            if (given.patientName == null || given.patientName.isEmpty()) {
                return fail(4000, "就诊人姓名不能为空");
            }
            given.id = nextPatientId();
            seed.patients.add(given);
            p = given;
        } else {
            given.id = p.id;
            if (given.patientName == null || given.patientName.isEmpty()) {
                given.patientName = p.patientName;
            }
            seed.patients.set(seed.patients.indexOf(p), given);
        }
        if (k != null) {
            k.patientId = p.id;
        }
        return ok(null);
    }

    /** Diagnosed tests (data.state, 2 by default), newest diagnosis first. */
    private JsonObject diagnosisPage(Call c, Model.Account me) {
        JsonObject f = obj(c.json, "data");
        int state = f.has("state") ? num(f, "state") : 2;
        String name = str(f, "patientName");
        List<Object[]> found = new ArrayList<>();
        for (Model.Case k : seed.cases) {
            Model.Patient p = patient(k.patientId);
            for (Model.Inspection i : k.inspections) {
                if (i.state == state && p != null && p.patientName.contains(name)) {
                    found.add(new Object[]{k, p, i});
                }
            }
        }
        found.sort((a, b) -> time((Model.Inspection) b[2]).compareTo(time((Model.Inspection) a[2])));
        List<JsonObject> rows = new ArrayList<>();
        for (Object[] f3 : found) {
            Model.Case k = (Model.Case) f3[0];
            Model.Patient p = (Model.Patient) f3[1];
            Model.Inspection i = (Model.Inspection) f3[2];
            JsonObject o = patientRow(p);
            o.addProperty("id", i.id);
            o.addProperty("cureItemName", item(i.cureItemId).name);
            o.addProperty("testTime", nz(i.testTime));
            o.addProperty("caseTitle", nz(k.caseTitle));
            o.addProperty("filePath", shownFile(i));
            o.addProperty("patientCaseHistoryId", k.id);
            o.addProperty("remark", nz(i.remark));
            JsonObject vo = new JsonObject();
            if (i.diagnosis != null) {
                vo.addProperty("diagnosisDoctorName", i.diagnosis.doctorName);
                vo.addProperty("hospitalName", i.diagnosis.hospitalName);
                vo.addProperty("diagnosisTime", i.diagnosis.time);
                vo.addProperty("diagnosisResult", i.diagnosis.result);
            }
            o.add("diagnosisResultVo", vo);
            rows.add(o);
        }
        return page(c, rows);
    }

    private static String time(Model.Inspection i) {
        String t = i.diagnosis != null ? i.diagnosis.time : i.testTime;
        return t == null ? "" : t;
    }

    /** The test was taken: it uses one of its item's stock (once). */
    private JsonObject inspectFinish(Call c, Model.Account me) {
        int id = c.intParam("inspectHistoryId");
        Model.Case k = caseOf(id);
        if (k == null) {
            return fail(4004, "检测记录不存在");
        }
        Model.Inspection i = inspection(k, id);
        if (i.state != 0) {
            return fail(4005, "该检测已完成");
        }
        if (!i.measured) {
            Model.Item it = item(i.cureItemId);
            if (it.stockNum - it.usedStockNum <= 0) {
                return fail(4005, it.name + "库存不足");
            }
            it.usedStockNum++;
            i.measured = true;
        }
        return ok(null);
    }

    /** The ECG of a test (single or twelve lead): its results and uploaded files; it now waits for diagnosis. */
    private JsonObject addEcg(Call c, Model.Account me) {
        JsonObject info = obj(c.json, "ecgInfo");
        JsonElement files = c.json.get("ecgFile");
        int id = num(info, "patientCaseInspectHistoryId");
        if (id == 0 && files != null && files.isJsonArray() && files.getAsJsonArray().size() > 0) {
            id = num(files.getAsJsonArray().get(0).getAsJsonObject(), "patientCaseInspectHistoryId");
        }
        Model.Case k = caseOf(id);
        if (k == null) {
            return fail(4004, "检测记录不存在");
        }
        Model.Inspection i = inspection(k, id);
        if (i.state != 0) {
            return fail(4005, "该检测已完成");
        }
        i.ecgInfo = info;
        i.files.clear();
        if (files != null && files.isJsonArray()) {
            for (JsonElement e : files.getAsJsonArray()) {
                i.files.add(HealthServer.GSON.fromJson(e, Model.EcgFile.class));
            }
        }
        i.testTime = str(info, "createTime").isEmpty() ? server.nowText() : str(info, "createTime");
        i.state = 1;
        return ok(null);
    }

    // ---- file store (C18) ----

    /**
     * Keeps each file of the multipart field "files" and answers, in the order sent, its name and
     * the relative path it is served back at (oss/files/...), which the app puts after its OSS host.
     */
    private JsonObject uploadFiles(Call c, Model.Account me) throws IOException {
        if (c.files.isEmpty()) {
            return fail(4000, "没有上传文件");
        }
        String day = server.nowText().substring(0, 10).replace("-", "");
        JsonArray urls = new JsonArray();
        for (Call.Part part : c.files) {
            String name = part.fileName.substring(Math.max(part.fileName.lastIndexOf('/'), part.fileName.lastIndexOf('\\')) + 1);
            String rel = "oss/files/" + day + "/" + (nextFileId++) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
            Path p = server.dataDir().resolve(rel);
            Files.createDirectories(p.getParent());
            Files.write(p, part.bytes);
            JsonObject u = new JsonObject();
            u.addProperty("name", name);
            u.addProperty("url", rel);
            urls.add(u);
        }
        JsonObject data = new JsonObject();
        data.add("fileUrls", urls);
        return ok(data);
    }

    // ---- notices (N1-N2) and diagnosis ----

    private JsonObject noticePage(Call c, Model.Account me) {
        List<JsonObject> rows = new ArrayList<>();
        for (int n = seed.notices.size() - 1; n >= 0; n--) {
            Model.Notice no = seed.notices.get(n);
            JsonObject o = new JsonObject();
            o.addProperty("noticeId", no.noticeId);
            o.addProperty("title", no.title);
            o.addProperty("content", no.content);
            o.addProperty("userId", no.userId);
            o.addProperty("isRead", no.read ? 0 : 1);
            o.add("extras", no.extras);
            rows.add(o);
        }
        return page(c, rows);
    }

    private JsonObject noticeRead(Call c, Model.Account me) {
        String id = c.param("noticeId");
        for (Model.Notice n : seed.notices) {
            if (String.valueOf(n.noticeId).equals(id)) {
                n.read = true;
                return ok(null);
            }
        }
        return fail(4004, "消息不存在");
    }

    private Model.Notice addNotice(Model.Case k, Model.Inspection i, String kind) {
        Model.Patient p = patient(k.patientId);
        Model.Item it = item(i.cureItemId);
        Model.Notice n = new Model.Notice();
        n.noticeId = ++nextNoticeId;
        n.inspectionId = i.id;
        n.historyState = kind;
        boolean done = "ALREADY_DIAGNOSIS".equals(kind);
        n.title = done ? "报告已出" : "待检测提醒";
        n.content = p.patientName + "的" + it.name + (done ? "报告已出，请查看" : "待检测");
        n.userId = String.valueOf(p.id);
        JsonObject x = new JsonObject();
        x.addProperty("historyState", kind);
        x.addProperty("historyId", String.valueOf(i.id));
        x.addProperty("patientCaseHistoryId", k.id);
        x.addProperty("cureItemId", it.id);
        x.addProperty("cureItemName", it.name);
        x.addProperty("cureItemCode", it.itemCode);
        x.addProperty("inspectDeviceCode", it.deviceCode);
        x.addProperty("filePath", i.reportPath == null ? "" : i.reportPath);
        x.addProperty("patientName", p.patientName);
        n.extras = x;
        seed.notices.add(n);
        return n;
    }

    JsonObject ecgRecord(int inspectHistoryId) {
        Model.Case k = caseOf(inspectHistoryId);
        Model.Inspection i = k == null ? null : inspection(k, inspectHistoryId);
        if (i == null || i.ecgInfo == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.add("ecgInfo", i.ecgInfo.deepCopy());
        o.add("ecgFile", HealthServer.GSON.toJsonTree(i.files));
        return o;
    }

    String diagnose(int inspectHistoryId, String result, String doctorName) throws IOException {
        Model.Case k = caseOf(inspectHistoryId);
        Model.Inspection i = k == null ? null : inspection(k, inspectHistoryId);
        if (i == null || i.state != 1) {
            return null;
        }
        i.diagnosis = new Model.Diagnosis();
        i.diagnosis.result = result;
        i.diagnosis.doctorName = doctorName;
        i.diagnosis.hospitalName = seed.accounts.isEmpty() ? "" : seed.accounts.get(0).companyName;
        i.diagnosis.time = server.nowText();
        i.state = 2;
        writeReport(k, i);
        addNotice(k, i, "ALREADY_DIAGNOSIS");
        return i.reportPath;
    }

    boolean markInvalid(int inspectHistoryId, String remark) {
        Model.Case k = caseOf(inspectHistoryId);
        Model.Inspection i = k == null ? null : inspection(k, inspectHistoryId);
        if (i == null || i.state != 1) {
            return false;
        }
        i.state = 3;
        i.remark = remark;
        return true;
    }

    /** Writes the report PDF of a diagnosed test into the store (oss/report/...). */
    private void writeReport(Model.Case k, Model.Inspection i) throws IOException {
        Model.Patient p = patient(k.patientId);
        Model.Item it = item(i.cureItemId);
        i.reportPath = "oss/report/" + i.id + ".pdf";
        Path file = server.dataDir().resolve(i.reportPath);
        Files.createDirectories(file.getParent());
        ReportPdf.write(file, Arrays.asList(
                it.name + "报告",
                "姓名: " + p.patientName + "    性别: " + sexStr(p) + "    年龄: " + age(p),
                "主诉: " + k.caseTitle,
                "检测时间: " + i.testTime,
                "诊断结果: " + i.diagnosis.result,
                "诊断医生: " + i.diagnosis.doctorName + "    " + i.diagnosis.hospitalName,
                "诊断时间: " + i.diagnosis.time));
    }

    // ---- helpers ----

    /** {pageNum (from 1), pageSize, data:{filter}} gives data {list, total, pageNum, pageSize}. */
    private static JsonObject page(Call c, List<JsonObject> rows) {
        int pageNum = Math.max(1, num(c.json, "pageNum"));
        int pageSize = num(c.json, "pageSize") > 0 ? num(c.json, "pageSize") : 15;
        JsonArray list = new JsonArray();
        for (int n = (pageNum - 1) * pageSize; n < rows.size() && n < pageNum * pageSize; n++) {
            list.add(rows.get(n));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", rows.size());
        data.addProperty("pageNum", pageNum);
        data.addProperty("pageSize", pageSize);
        return ok(data);
    }

    private static List<Model.Case> newestFirst(List<Model.Case> cases) {
        List<Model.Case> l = new ArrayList<>(cases);
        l.sort((a, b) -> b.id - a.id);
        return l;
    }

    private static void fillCase(Model.Case k, JsonObject j) {
        k.caseTitle = str(j, "caseTitle");
        k.pastHistory = str(j, "pastHistory");
        k.height = num(j, "height");
        k.weight = num(j, "weight");
    }

    private Model.Inspection newInspection(Model.Case k, Model.Item it) {
        Model.Inspection i = new Model.Inspection();
        i.id = nextInspectionId++;
        i.cureItemId = it.id;
        i.createTime = server.nowText();
        k.inspections.add(i);
        return i;
    }

    /** 0 draft (no patient), 1 pending (tests not set), 2 done. */
    private static int caseState(Model.Case k) {
        return k.patientId == 0 ? 0 : k.finished ? 2 : 1;
    }

    /** What a test row opens: the report PDF once diagnosed, else the ECG picture (file type 3). */
    private static String shownFile(Model.Inspection i) {
        if (i.state == 2) {
            return i.reportPath;
        }
        for (Model.EcgFile f : i.files) {
            if (f.fileType == 3) {
                return f.filePath;
            }
        }
        return "";
    }

    private JsonObject patientRow(Model.Patient p) {
        JsonObject o = new JsonObject();
        o.addProperty("patientName", p.patientName);
        o.addProperty("sexStr", sexStr(p));
        o.addProperty("sexName", sexStr(p));
        o.addProperty("age", age(p));
        return o;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String sexStr(Model.Patient p) {
        return p.sex == 1 ? "男" : "女";
    }

    private int age(Model.Patient p) {
        try {
            LocalDate today = LocalDate.ofInstant(Instant.ofEpochMilli(server.now()), ZoneId.systemDefault());
            return Period.between(LocalDate.parse(p.birthday), today).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private Model.Account account(int userId) {
        return first(seed.accounts, a -> a.userId == userId);
    }

    private Model.Patient patient(int id) {
        return first(seed.patients, p -> p.id == id);
    }

    private Model.Item item(int id) {
        return first(seed.items, it -> it.id == id);
    }

    private Model.Case findCase(int id) {
        return first(seed.cases, k -> k.id == id);
    }

    /** The case holding the test {@code inspectionId}, or null. */
    private Model.Case caseOf(int inspectionId) {
        return first(seed.cases, k -> inspection(k, inspectionId) != null);
    }

    private static Model.Inspection inspection(Model.Case k, int id) {
        return first(k.inspections, i -> i.id == id);
    }

    private static <T> T first(List<T> list, Predicate<T> test) {
        for (T t : list) {
            if (test.test(t)) {
                return t;
            }
        }
        return null;
    }
}
