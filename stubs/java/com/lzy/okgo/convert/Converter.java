/*
 * Replacement for OkGo 3.x's com.lzy.okgo.convert.Converter (registry does not serve OkGo): turns
 * the raw OkHttp response into the body handed to the callback. Runs on the network thread.
 */
package com.lzy.okgo.convert;

public interface Converter<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;
}
