/*
 * Parses a login reply: after the base fields, parse reads token, user_id and user_state from
 * data. getErr turns a failed reply into a LoginErr, checking the shared codes first and then the
 * login-specific ones.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.beans.ErrInfo;
import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.network.server.ResultParser;

/**
 * @类名 LoginResult
 * @功能描述 登陆结果解析类
 */

public class LoginResult extends BjBaseResult {
    public LoginResult(ResultParser resultParser) {
        super(resultParser);
    }

    public String token = "";
	public String user_id = "";
	public String user_state = "";

	@Override
	public String toString() {
		String result = super.toString();
		result += "-[";
		result += " token:" + token + ",";
		result += " user_id:" + user_id + ",";
		result += " user_state:" + user_state;
		result += " ]";
		return result;
	}

	@Override
	public void parse() {
		super.parse();
		// With no data, the three fields keep their "" defaults.
		if (isEmpty(data)) {
			return;
		}
		token = getValueByKey("token", data);
		user_id = getValueByKey("user_id", data);
		user_state = getValueByKey("user_state", data);
	}

    /* 获取errinfo */
	public LoginErr getErr() {
		ErrInfo baseErr = resolveErrInfo();
		if (baseErr != null) {
			return new LoginErr(baseErr.getCode(), baseErr.getMsg());
		}

		// Reached only when resolveErrInfo returned null. For example, code 905 gives 40001, and
		// an unlisted code such as 200 gives 10011 with the code in the message.
		switch (code) {
		case 905:
			return new LoginErr(40001);
		case 906:
			return new LoginErr(40002);
		default:
			return new LoginErr(10011, "未知错误:" + code);
		}
	}

}
