/*
 * Single entry point for the server calls: every public method forwards its typed request and
 * result to postMessageApi. That method joins the server base address with the request's API path
 * and wraps the shared messager in a new ServiceHelper. It posts synchronously, so the Result is
 * filled before the method returns and any exception reaches the caller. The base address is
 * chosen once per instance from an environment constant.
 */
package com.calnenex.osdk.network.service.control;

import com.calnenex.osdk.network.server.Request;
import com.calnenex.osdk.network.server.Result;
import com.calnenex.osdk.network.server.ServiceHelper;
import com.calnenex.osdk.network.service.request.BjServerMessager;
import com.calnenex.osdk.network.service.request.LoginRequest;
import com.calnenex.osdk.network.service.request.QueryEcgRequest;
import com.calnenex.osdk.network.service.request.RegisterRequest;
import com.calnenex.osdk.network.service.request.ReplyEcgRequest;
import com.calnenex.osdk.network.service.request.SendEcgRequest;
import com.calnenex.osdk.network.service.request.UploadRequest;
import com.calnenex.osdk.network.service.result.LoginResult;
import com.calnenex.osdk.network.service.result.QueryEcgResult;
import com.calnenex.osdk.network.service.result.RegisterResult;
import com.calnenex.osdk.network.service.result.ReplyEcgResult;
import com.calnenex.osdk.network.service.result.SendEcgResult;
import com.calnenex.osdk.network.service.result.UploadResult;

public class OsdkServiceHelper {
    /**
     * Fixed at construction by the environment switch; getMsgUrl reads it on every request unless
     * the system property overrides it.
     */
    private final ServerInfo serverUrl;
    public final static int DEV = 1;//开发环境
    public final static int TEST = 2;//测试环境
    public final static int GRAY = 3;//灰度环境
    public final static int RELEASE = 4;//线上环境

    private OsdkServiceHelper(int relese) {
        // Any value other than DEV, TEST or GRAY, RELEASE included, falls to the default address.
        switch (relese) {
            case DEV:
                serverUrl = new ServerInfo("https://dev.ecgservice.example/yapi");
                break;
            case TEST:
                serverUrl = new ServerInfo("https://test.ecgservice.example/api");
                break;
            case GRAY:
                serverUrl = new ServerInfo("https://staging.ecgservice.example/api");
                break;
            default:
                serverUrl = new ServerInfo("https://203.0.113.61/api");
        }
    }

    /**
     * volatile makes the double-checked locking below publish a fully constructed instance to
     * other threads.
     */
    private static volatile OsdkServiceHelper instance;

    /**
     * Lazily creates the single instance. The constructor is private and only called here, with
     * RELEASE, so every caller gets the release address.
     */
    public static OsdkServiceHelper getInstance() {
        if (instance == null) {
            synchronized (OsdkServiceHelper.class) {
                if (instance == null) {
                    instance = new OsdkServiceHelper(RELEASE);//默认为线上环境
                }
            }
        }
        return instance;
    }


    /**
     * One messager shared by every call; each call wraps it in a new ServiceHelper.
     */
    BjServerMessager messager = new BjServerMessager();

    /**
     * Plain concatenation with no separator inserted: base .../api plus path /x gives .../api/x,
     * so getApi must supply its own leading slash.
     */
    private String getMsgUrl(String api) {
        // The Java system property osdk.server, when set, replaces the server address (tests point it
        // at a local server); it is read for every request, as the instance outlives a test.
        return System.getProperty("osdk.server", serverUrl.msgServerUrl) + api;
    }

    /**
     * 用户登录
     */
    public void LogServer(LoginRequest request, LoginResult result) throws Exception {
        postMessageApi(request, result);
    }

    /**
     * 用户注册
     */
    public void RegisterServer(RegisterRequest request, RegisterResult result) throws Exception {
        postMessageApi(request, result);
    }

    /**
     * 文件上传
     */
    public void UploadServer(UploadRequest request, UploadResult result) throws Exception {
        postMessageApi(request, result);
    }

    /**
     * 提交心电诊断请求
     */
    public void sendEcg(SendEcgRequest request, SendEcgResult result) throws Exception {
        postMessageApi(request, result);
    }

    /**
     * 查询心电诊断记录
     */
    public void queryEcg(QueryEcgRequest request, QueryEcgResult result) throws Exception {
        postMessageApi(request, result);
    }

    /**
     * 查询诊断结果
     */
    public void replyEcg(ReplyEcgRequest request, ReplyEcgResult result) throws Exception {
        postMessageApi(request, result);
    }

    /**
     * The request supplies both the API path and the body; result may be null, in which case
     * ServiceHelper only logs the reply.
     */
    private void postMessageApi(Request request, Result result) throws Exception {
        String url = getMsgUrl(request.getApi());
        ServiceHelper helper = new ServiceHelper(messager);
        helper.postMessage(url, request, result);
    }

}
