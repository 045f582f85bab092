/*
 * Pairs a sequence index with an untyped payload; set replaces both in place.
 */
package com.valbedor.audio.io;

public class AudioData {
    public long index = 0;
    public Object data;
    public AudioData(long index,Object data){
        set(index,data);
    }

    public void set(long index,Object data){
        this.index=index;
        this.data=data;
    }
}
