/*
 * Lets callers be told when a recording file is registered or unregistered.
 */
package com.valbedor.common.buffer;

/**
 * 文件完整性回调接口
 */
public interface FileComplete {
    /**
     * 通知文件建立
     */
    void regNewFile(long seconds, int first, String ecgFileName);

    void unRegNewFile(long s, int first, String ecgFileName);


}
