/*
 * Builds an event package by appending records that EventPackageDecode reads back. Each record is
 * a type byte, the time split into two 15-bit shorts, then the payload. The typed helpers fill in
 * the payload, turning booleans into EVENT_SWITCH_ON or EVENT_SWITCH_OFF.
 */
package com.valbedor.file.packages;

import java.io.IOException;

public class EventPackageEncode extends DataPackageMaker {
	public EventPackageEncode() {
		super();
		this.setId(PackageId.PACKAGE_ID_EVENT);
	}
	
	public void addSmoothEvent(int time, boolean isSmooth){
		addEvent(EventConstant.EVENT_SMOOTH, time, new byte[]{isSmooth ? EventConstant.EVENT_SWITCH_ON : EventConstant.EVENT_SWITCH_OFF});
	}

	public void addNoiseEvent(int time, byte level){
		addEvent(EventConstant.EVENT_NOISE_LEVEL, time, new byte[]{level});
	}
	public void addLeadOffEvent(int time, boolean isSmooth) {
		addEvent(EventConstant.EVENT_LEAD_OFF, time, new byte[]{isSmooth ? EventConstant.EVENT_SWITCH_ON : EventConstant.EVENT_SWITCH_OFF});
	}
	public void addR_LevelEvent(int time, byte isRlevelOpen) {
		addEvent(EventConstant.EVENT_R_LEVEL, time, new byte[]{isRlevelOpen});
	}
	
	public void addTimeEvent(int time, byte ss1, byte ss2, byte ss3, byte ss4, byte ss5, byte ss6) {
	     addEvent(EventConstant.EVENT_TIME, time, new byte[]{ss1,ss2,ss3,ss4,ss5,ss6});
	}
	
	/**
	 * Only the low 30 bits of time are kept, so 40000 goes out as 1 and 7232. The payload length
	 * is not written, so it must match what the decoder reads for that type.
	 */
	public void addEvent(byte event, int time, byte[] data){
		synchronized (this.buffer) {
			try {
				this.dataOutput.writeByte(event);
				short[] t_array = PackageAble.intTo2Short(time);
				this.dataOutput.writeShort(t_array[0]);
				this.dataOutput.writeShort(t_array[1]);
				this.dataOutput.write(data);
				this.dataOutput.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	
}
