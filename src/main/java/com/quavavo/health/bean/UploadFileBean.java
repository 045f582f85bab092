package com.quavavo.health.bean;

import com.quavavo.health.util.JsonUtil;

import java.util.List;

/**
 * Reply of the file upload: one name and url per file, in the order sent.
 */
public class UploadFileBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /** The files of an upload reply, or null when it carries none (e.g. a refused token's reply). */
    public static List<DataBean.FileUrlsBean> fileUrls(String json) {
        UploadFileBean bean = JsonUtil.jsonToBean(json, UploadFileBean.class);
        return bean == null || bean.getData() == null ? null : bean.getData().getFileUrls();
    }

    public static class DataBean {
        private List<FileUrlsBean> fileUrls;

        public List<FileUrlsBean> getFileUrls() {
            return fileUrls;
        }

        public static class FileUrlsBean {
            private String name;
            private String url;

            public String getName() {
                return name;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
