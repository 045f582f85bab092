/*
 * Holds one lead's sample array with a text tag and tracks the sample extremes for sizing. setData
 * scans the samples once to record max and min, which getHeigth subtracts. When reversing is
 * switched on, getData returns a copy mirrored around 2048 instead.
 */
package com.valbedor.paper.element;

import com.valbedor.paper.Element;

public class EcgLeadElement extends Element {

    private short[] data = null;
    private String tag = "";
    private short max;
    private short min;
    private boolean isReverse = false;

    public EcgLeadElement() {
        setType(2);
    }

    public void setOpenReverse(boolean flag){
        isReverse = flag;
    }

    public short getMax() {
        return max;
    }
    public short getMin() {
        return min;
    }
    public short[] getData() {
        if(isReverse){
            // Builds a new array on every call, while max and min stay those of the unreversed
            // samples.
            return getReverseData(data,2048);
        }
        return data;
    }
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        if (tag == null)
            return ;
        this.tag = tag;
    }
    public int getHeigth(){
        // max 2300 and min 1800 give 500.
        return max - min;
    }

    public void setData(short[] data) {
        this.data = data;
        if(this.data != null){
            // data[0] is read before the loop, so an empty non-null array throws, and null leaves
            // max and min unchanged.
            int t_max = data[0];
            int t_min = data[0];
            for (int i = 0; i < data.length; i++) {
                t_max = Math.max(data[i], t_max);
                t_min = Math.min(data[i], t_min);
            }
            max = (short) t_max;
            min = (short) t_min;
        }
    }


    public static short[] getReverseData(short[] data,int base){
        if(data == null) return null;
        short[] d = new short[data.length];
        for(int i = 0;i < d.length;i++){
            // This equals 2*base - v, so with base 2048 a sample of 2148 becomes 1948.
            d[i] = (short) ( base + (data[i] - base)*(-1));
        }
        return d;
    }

}
