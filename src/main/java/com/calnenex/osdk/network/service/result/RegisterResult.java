/*
 * Wraps a registration reply: parse fills only the base fields. getErr turns a failure into a
 * RegisterErr, checking the shared codes first and then mapping 903 to 30001 and 904 to a server
 * error.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.beans.ErrInfo;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.network.server.ResultParser;

/**
 * @类名 RegisterResult
 * @功能描述 注册结果解析类
 */

public class RegisterResult extends BjBaseResult {
    public RegisterResult(ResultParser resultParser) {
        super(resultParser);
    }

    private String user_id;

    public String getUserId() {
        return user_id;
    }

    @Override
    public String toString() {
        return super.toString() + "==[" + this.getClass().getSimpleName()
                + " user_id:" + user_id + "]";
    }

    @Override
    public void parse() {
        super.parse();
    }

    public RegisterErr getErr() {
        ErrInfo baseErr = resolveErrInfo();
        if (baseErr != null) {
            return new RegisterErr(baseErr.getCode(), baseErr.getMsg());
        }
        // Any other code, including 200, becomes 10011 with the code appended.
        switch (code) {
            case 903:
                return new RegisterErr(30001);
            case 904:
                return new RegisterErr(10007, "服务器错误:904");
            default:
                return new RegisterErr(10011, "未知错误:" + code);
        }
    }
}
