/*
 * Replacement for OkGo 3.x's com.lzy.okgo.model.Progress (registry does not serve OkGo): bytes
 * transferred so far and in all (-1 when the length is unknown).
 */
package com.lzy.okgo.model;

public class Progress {
    public long currentSize;
    public long totalSize;
}
