package com.quavavo.health.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * Returns null instead of throwing when the text is not JSON of that shape, for example the
     * normalised error body {"data":{}} read into a bean whose data is a list. Null text gives null.
     */
    public static <T> T jsonToBean(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
