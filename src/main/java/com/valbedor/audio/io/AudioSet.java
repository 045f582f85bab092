/*
 * Holds one device's audio settings: input and output polarity flags, whether to output power, a
 * volume, a type code, and the model and manufacturer they belong to. Both set methods assign all
 * seven fields, and getDefault builds settings for the running device.
 */
package com.valbedor.audio.io;

import android.os.Build;

public class AudioSet {
    public String model="";
    public String manufacturer="";
    public boolean inputhigh,outhigh;
    public boolean powerOutput;
    public int volume=0;
    public int type;

    AudioSet(String model,String manufacturer,boolean inputhigh, boolean outhigh, boolean powerOutput,int volume,int type){
        set(model,manufacturer,inputhigh,outhigh,powerOutput,volume,type);
    }
    /**
     * The last parameter, v, is stored as type.
     */
    public void set(String model,String manufacturer,boolean inputhigh, boolean outhigh, boolean powerOutput,int volume,int v){
        this.inputhigh=inputhigh;
        this.outhigh=outhigh;
        this.powerOutput=powerOutput;
        this.model=model;
        this.manufacturer=manufacturer;
        this.volume=volume;
        type=v;
    }
    /**
     * Copies field values rather than keeping as, so later changes to as do not reach this object.
     */
    public void set(AudioSet as){
        set(as.model,as.manufacturer,as.inputhigh,as.outhigh,as.powerOutput,as.volume,as.type);
    }
    /**
     * Leaves out type.
     */
    @Override
    public String toString(){

        return new StringBuffer()
                .append("inputhigh:"+inputhigh).append(",")
                .append("outhigh:"+outhigh).append(",")
                .append("powerOutput:"+powerOutput).append(",")
                .append("model:"+model).append(",")
                .append("manufacturer:"+manufacturer).append(",")
                .append("volume:"+volume).toString();
    }
    public static AudioSet getDefault(){
        // Both polarities and power on, volume 0, type 2.
        return new AudioSet(Build.MODEL,Build.MANUFACTURER,true, true, true,0, 2);
    }
}
