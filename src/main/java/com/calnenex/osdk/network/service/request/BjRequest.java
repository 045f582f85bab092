/*
 * Base request whose constructor adds a bearer Authorization header from the stored login token,
 * and adds no header when that token is empty.
 */
package com.calnenex.osdk.network.service.request;

import com.calnenex.osdk.network.server.Request;
import com.calnenex.osdk.util.SdkPreference;

/**
 * @类名 BjRequest
 * @功能描述 请求头设置类
 */
public abstract class BjRequest extends Request {
	public BjRequest(){
		String token = SdkPreference.getInstance().getLoginToken();
		if(!isEmpty(token)){
			putHeader("Authorization", "Bearer " + token);
		}
	}
}
