/*
 * Response listing, for each inspection item, its name and three stock counts; code is the status
 * and data has one DataBean per item. Nothing here keeps the remaining count equal to the total
 * minus the used; all three are read as sent.
 */
package com.quavavo.health.bean;

import java.util.List;

/**
 * Stock of each inspection item: total, used and remaining.
 */
public class DetectProjectItem {
    private int code;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String cureItemName;
        private int stockNum;
        private int usedStockNum;
        private int remainStockNum;

        public String getCureItemName() {
            return cureItemName;
        }

        public int getStockNum() {
            return stockNum;
        }

        public int getUsedStockNum() {
            return usedStockNum;
        }

        public int getRemainStockNum() {
            return remainStockNum;
        }
    }
}
