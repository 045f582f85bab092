/*
 * Base for this package's result classes. parse pulls the top-level data, code, msg and mark
 * fields out of the response text through getValueByKey, and isOk accepts only code 200.
 * resolveErrInfo maps transport failures and the shared server codes to an ErrInfo. Subclasses
 * call super.parse first and then read their own keys from the data string.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.beans.ErrInfo;
import com.calnenex.osdk.network.server.Result;
import com.calnenex.osdk.network.server.ResultParser;
import com.calnenex.osdk.util.EcgUtil;

/**
 * @类名 BjBaseResult
 * @功能描述 基类结果解析
 */
public class BjBaseResult extends Result {


    // 所有返回结果的基本字段
    protected int code;
    /**
     * Holds the nested value as raw text, which subclasses parse again key by key.
     */
    protected String data;
    protected String msg;
    protected String mark;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public String getMark() {
        return mark;
    }

    public BjBaseResult(ResultParser resultParser) {
        super(resultParser);
    }

    public static final String DATA = "data";
    public static final String CODE = "code";
    public static final String MSG = "msg";
    public static final String MARK = "mark";

    @Override
    public void parse() {
        String contents = getResponse().responseString;
        data = getValueByKey(DATA, contents);
        code = EcgUtil.parseInt(getValueByKey(CODE, contents));
        msg = getValueByKey(MSG, contents);
        mark = getValueByKey(MARK, contents);
    }

    @Override
    public String toString() {
        String result = "";
        result += "[ ";
        result += this.getClass().getSimpleName() + "::";
        result += " code:" + code + ",";
        result += " data:" + data + ",";
        result += " msg:" + msg + ",";
        result += " mark:" + mark;
        result += " ]";
        return result;
    }

    @Override
    public boolean isOk() {
        return 200 == code;
    }

    /**
     * @功能描述 由于业务逻辑相同把错误编码解析抽离到父类统一解析
     */
    protected ErrInfo resolveErrInfo() {
        ErrInfo info = null;
        // A non-200 HTTP status takes precedence over any body code; for example, HTTP 500 gives
        // error 10007 with the status in the message.
        if (httpCode() != 200) {
            info = new ErrInfo(10007, "服务器错误 code:" + httpCode());
            return info;
        }
        // Codes not listed here return null, which makes each subclass's getErr fall through to
        // its own codes. A body code of 0 maps to 10007.
        switch (code) {
            case 900:
                info = new ErrInfo(10003);
                break;
            case 901:
                info = new ErrInfo(10004);
                break;
            case 902:
                info = new ErrInfo(10005);
                break;
            case 910:
                info = new ErrInfo(10006);
                break;
            case 950:
                info = new ErrInfo(10002);
                break;
            case 951:
                info = new ErrInfo(10010);
                break;
            case 0:
                info = new ErrInfo(10007);
                break;
            default:
                break;
        }

        return info;
    }
}
