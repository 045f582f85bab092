/*
 * Holds a response made of an integer code, a message and a list of entries. Each entry describes
 * a cure item with its inspection item code, remaining stock count, inspection device name and
 * code, an oem value and a selection flag. The wrapper and its entries are plain get/set beans
 * with no checks or conversion.
 */
package com.quavavo.health.bean;

import java.io.Serializable;
import java.util.List;

public class DetectTypes {

    private int code;
    private String msg;
    /**
     * Left null until set, so callers reading getData should be ready for null as well as an empty
     * list.
     */
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Serializable, unlike the enclosing class, so a single entry can be written or passed on its
     * own without its wrapper.
     */
    public static class DataBean implements Serializable {

        /**
         * The accessors are isChecked and setChecked, so bean-style tools see a property named
         * checked rather than isChecked.
         */
        private boolean isChecked;
        private int cureItemId;
        private String cureItemName;
        private String inspectItemCode;
        /**
         * An int field, so an entry whose stock was never set reads back as zero, the same as an
         * empty stock.
         */
        private int remainStockNum;
        private String inspectDeviceName;
        private String inspectDeviceCode;
        private String oem;

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public int getCureItemId() {
            return cureItemId;
        }

        public void setCureItemId(int cureItemId) {
            this.cureItemId = cureItemId;
        }

        public String getCureItemName() {
            return cureItemName;
        }

        public void setCureItemName(String cureItemName) {
            this.cureItemName = cureItemName;
        }

        public String getInspectItemCode() {
            return inspectItemCode;
        }

        public void setInspectItemCode(String inspectItemCode) {
            this.inspectItemCode = inspectItemCode;
        }

        public int getRemainStockNum() {
            return remainStockNum;
        }

        public void setRemainStockNum(int remainStockNum) {
            this.remainStockNum = remainStockNum;
        }

        public String getInspectDeviceName() {
            return inspectDeviceName;
        }

        public void setInspectDeviceName(String inspectDeviceName) {
            this.inspectDeviceName = inspectDeviceName;
        }

        public String getInspectDeviceCode() {
            return inspectDeviceCode;
        }

        public void setInspectDeviceCode(String inspectDeviceCode) {
            this.inspectDeviceCode = inspectDeviceCode;
        }

        public String getOem() {
            return oem;
        }

        public void setOem(String oem) {
            this.oem = oem;
        }
    }
}
