/*
 * Stores a bit value with a repeat count, defaulting to a high bit and a count of zero; set copies
 * another instance, or resets to the default when given null.
 */
package com.valbedor.audio.io;

public class BitData{
    boolean bit=true;
    int count=0;
    public void clear(){
        bit=true;
        count=0;
    }
    public void set(BitData data) {
        if(data==null) {
            clear();
        } else {
            this.bit=data.bit;
            this.count=data.count;
        }
    }
    BitData(BitData data){
        set(data);
    }
    @Override
    public String toString(){
        // For example, a high bit seen 3 times prints as (1,n=3).
        return new StringBuilder().append("(").append(bit?"1":"0").append(",n=").append(count).append(")").toString();
    }
    BitData(){
    }
}
