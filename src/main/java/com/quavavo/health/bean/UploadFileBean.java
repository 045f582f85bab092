package com.quavavo.health.bean;

import java.util.List;

/**
 * Reply of the file upload: one name and url per file, in the order sent.
 */
public class UploadFileBean {
    private DataBean data;

    public DataBean getData() {
        return data;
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
