/*
 * Holds one decoded event (type, time offset in milliseconds, value) and interprets it. switchOn
 * reads the value differently by type. noiseEventsStatistics scans a list of events and pairs each
 * noise start with its end, producing padded time windows.
 */
package com.valbedor.file.packages;

import java.util.ArrayList;

public class EventData{
	private int timeOffsetMs;
	private int type;
	private long value;

	/**
	 * The argument order is type, time, value, which differs from the field order.
	 */
	public void set(int type, int timeOffsetMs, long value) {
		this.type = type;
		this.timeOffsetMs = timeOffsetMs;
		this.value = value;
	}
	public long getValue() {
		return value;
	}
	
	/**
	 * @return true - 事件开始，false - 事件结束
	 */
	public boolean switchOn(){
		// Noise and R-level values are levels, so any non-zero value counts as on; level 3 gives
		// true. For other types, only EVENT_SWITCH_ON (1) counts as on.
		if(isNoiseEvent()) {
			return value != 0;
		} else if(isRlevelEvent()) {
			return value != 0; 
		} else if (value == EventConstant.EVENT_SWITCH_ON) {
			return true;
		} else if (value == 0) {
			return false;
		} else {
			return false;
		}
	} 
	public boolean isSmoothEvent() {
		return (type == EventConstant.EVENT_SMOOTH);
	}
	public boolean isLeadOffEvent() {
		return (type == EventConstant.EVENT_LEAD_OFF);
	}
	public boolean isNoiseEvent() {
		return (type == EventConstant.EVENT_NOISE_LEVEL);
	}
	public boolean isRlevelEvent() {
		return (type == EventConstant.EVENT_R_LEVEL);
	}
	
	public int getTimeMs() {
		return timeOffsetMs;
	}
	public int getType(){
		return type;
	}
	public String getValues() {
		return "[" + value + "]";
	}
	@Override
	public String toString(){
        String event = "";
        String time = "" + timeOffsetMs;
        String value1 = "" + value;

        // Types without a case here, such as EVENT_TOUCH, print with an empty name.
        switch(type) {
        case EventConstant.EVENT_SMOOTH:
            event = "EVENT_SMOOTH";
            break;
        case EventConstant.EVENT_LEAD_OFF:
            event = "EVENT_LEAD_OFF";
            break;
        case EventConstant.EVENT_NOISE_LEVEL:
            event = "EVENT_NOISE_LEVEL";
            break;
        case EventConstant.EVENT_R_LEVEL:
            event = "EVENT_R_LEVEL";
            break;
        case EventConstant.EVENT_TIME:
            event = "EVENT_TIME";
            break;
        default  :
        	break;
        }
		return "[" + event + ":" + time + ":" + value1 + "]";
	}
	
	/**
	 * Only noise events are read. A start is a positive value and an end is the value 0; non-zero
	 * values inside a window are ignored. Each window is [start - 2000, end + 1000] ms, clamped at
	 * 0, so on at 1500 and off at 5000 gives [0, 6000].
	 */
	public static ArrayList<int[]> noiseEventsStatistics(ArrayList<EventData> events){
		final int beforePlay = 2000;
		final int afterPlay = 1000;
		ArrayList<int[]> noiseEvents = new ArrayList<int[]>();
		boolean enterNoiseEvent = false;
		int noiseTime = 0;
		int lastTime = 0;
		
		for(EventData e : events){
			if(e.getType() == EventConstant.EVENT_NOISE_LEVEL){
				if(enterNoiseEvent){ //正在噪声事件中
					if(e.getValue() == EventConstant.EVENT_SWITCH_OFF){ 
						int event[] = new int[2];
						event[0] = noiseTime - beforePlay;
						if(event[0] < 0)
							event[0] = 0;
						event[1] = e.getTimeMs() + afterPlay;
						noiseEvents.add(event);
						enterNoiseEvent = false;
						noiseTime = 0;
					}
				} else {
					if((e.getValue() != 0 ) && (e.getValue() > 0)){
						enterNoiseEvent = true;
						noiseTime = e.getTimeMs();
					}
				}
				lastTime = e.getTimeMs();
			}
		}
		// A window still open at the end closes at the last noise event's time, without the 1000
		// ms padding.
		if(enterNoiseEvent){ //结尾正在噪声事件中
			int event[] = new int[2];
			event[0] = noiseTime - beforePlay;
			if(event[0] < 0)
				event[0] = 0;
			event[1] = lastTime;
			noiseEvents.add(event);
		}
		return noiseEvents;
	}
}
