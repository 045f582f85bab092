/*
 * Request body for a page of notices: the caller sets pageNum and pageSize, and data, when set,
 * carries no fields and so adds no filter.
 */
package com.quavavo.health.bean;

/**
 * Page request for notices.
 */
public class NotifyBodyBean {
    private int pageNum;
    private int pageSize;
    private Data data;

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * No filter; serialises as {}.
     */
    public static class Data {
    }
}
