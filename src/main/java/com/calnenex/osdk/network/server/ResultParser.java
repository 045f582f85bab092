package com.calnenex.osdk.network.server;

public interface ResultParser {
    /**
     * 根据json中的key值获取value
     *
     * @param key          键
     * @param defaultValue 没有对应的value,则返回默认值
     */
    String getValueByKey(String key, String defaultValue);
}
