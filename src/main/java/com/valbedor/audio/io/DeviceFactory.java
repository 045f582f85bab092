/*
 * Keeps per-device audio settings in a static map keyed by model and manufacturer joined with
 * "---". init registers only the Sony LT26w entry, and getAudioDevice returns the entry for a pair
 * or null if there is none. get logs the running device's model and manufacturer but returns the
 * LT26w settings whatever they are.
 */
package com.valbedor.audio.io;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class DeviceFactory {
	public static HashMap<String, AudioSet> surportDeviceList=new HashMap<String, AudioSet>();
	/**
	 * Arguments follow AudioSet's order: model, manufacturer, inputhigh, outhigh, powerOutput,
	 * volume, type.
	 */
	public enum AudioDeviceList{	
        SAMSUNG_PHONE_SCH_n719("","",false, true, true, 100, 2),
        COOLPAD_PHONE_5870	("","",true, false, false, 100, 2),
        SAMSUNG_PHONE_SCH_i993	("","",false, true, true, 100, 2),
        SAMSUNG_PHONE_GT_i9300	("","",false, true, true, 100, 2),
        HUAWEI_PHONE_C8813		("","",true, true, false, 100, 2),
        SAMSUNG_PAD_N8010	("", "",false, true, true, 100, 2),
        SONY_PHONE_LT26W	("LT26w","Sony Ericsson",true, true, false, 100, 2),
        ;
        public AudioSet device;
        AudioDeviceList(String model,String manufacturer,boolean inputhigh, boolean outhigh, boolean powerOutput,int volume,int v){
        	// Each constant builds one AudioSet when the enum loads, and that same instance is
        	// handed out, so a caller that changes it changes the shared entry.
        	device=new AudioSet(model, manufacturer,inputhigh,outhigh,powerOutput,volume,v);
        }
    };
    
	public  static void init(){
		// Repeated calls put the same key again, so the map never grows past this one entry.
		surportDeviceList.put(
        		getDeviceKey("LT26w","Sony Ericsson"),
        		DeviceFactory.AudioDeviceList.SONY_PHONE_LT26W.device
        		); 
	}
	public   static String getDeviceKey(){
		return getDeviceKey(Build.MODEL,Build.MANUFACTURER);
	}
	private   static String getDeviceKey(String device,String manufacturer){
		// String.valueOf and append both turn null into the text "null"; LT26w with Sony Ericsson
		// gives "LT26w---Sony Ericsson".
		return new StringBuilder(String.valueOf(device)).append("---").append(manufacturer).toString();
	}
	public static AudioSet getAudioDevice(String device,String manufacturer){
		String key=getDeviceKey(device,manufacturer);
		Log.i("DeviceFactory", "getAudioDevice-------------- key="+key);
		if(surportDeviceList.containsKey(key)){
			return surportDeviceList.get(key);
		}
		return null;
	}
	public static AudioSet get(String tag){
		init();
		String MODEL=Build.MODEL;
		String MANUFACTURER=Build.MANUFACTURER;
		Log.v("DeviceFactory", "MODEL:"+MODEL);
		Log.v("DeviceFactory", "MANUFACTURER:"+MANUFACTURER);
		return DeviceFactory.AudioDeviceList.SONY_PHONE_LT26W.device;
	}
}
