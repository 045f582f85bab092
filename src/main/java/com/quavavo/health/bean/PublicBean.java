package com.quavavo.health.bean;

/**
 * Envelope written back as the response body when the code is not 2000. Gson names the
 * JSON keys after these fields, so they must stay code, msg and data.
 */
public class PublicBean {
    private int code;
    private String msg;
    private DataBean data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Empty, so data serialises as {}.
     */
    public static class DataBean {
    }
}
