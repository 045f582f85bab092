/*
 * Replacement for OkGo 3.x's com.lzy.okgo.convert.StringConvert (registry does not serve OkGo):
 * reads the whole response body as a String; no body gives null.
 */
package com.lzy.okgo.convert;

import okhttp3.ResponseBody;

public class StringConvert implements Converter<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) return null;
        return body.string();
    }
}
