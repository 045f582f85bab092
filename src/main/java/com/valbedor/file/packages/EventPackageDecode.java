/*
 * Decodes one event from a package body. The body holds a type byte, then a 30-bit time rebuilt
 * from two 15-bit shorts, then a payload whose size depends on the type. At most one event is read
 * per call, and empty data delivers nothing.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class EventPackageDecode {
	public static void addpack(EventListener eventListener, byte[] data) {
		if (data == null || eventListener == null) {
			return;
		}
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				data);
		DataInputStream dataInputStream = new DataInputStream(
				byteArrayInputStream);
		byte type = 0;
		int time = 0;
		byte[] bs;

		EventData event = null;
		try {
			if (dataInputStream.available() > 0) {
				type = dataInputStream.readByte();
				time = PackageAble.short2int(dataInputStream.readShort(), dataInputStream.readShort());
				switch(type) {
				case EventConstant.EVENT_SMOOTH:
				case EventConstant.EVENT_LEAD_OFF:
				case EventConstant.EVENT_R_LEVEL:
				case EventConstant.EVENT_NOISE_LEVEL:
				case EventConstant.EVENT_TOUCH:
				case EventConstant.EVENT_0_05HZ_FILTER:
				case EventConstant.EVENT_0_5HZ_FILTER:
					// Switch-type events carry one signed byte, so 0xFF becomes the value -1, not
					// 255.
					byte etmp = dataInputStream.readByte();
	                event = new EventData();
	                event.set(type, time, (long)etmp);
	                break;
				case EventConstant.EVENT_TIME:
				    long ttmp = 0;
			        bs=new byte[6];
			        dataInputStream.read(bs);
			        // The six bytes are weighted by powers of 100, so the bytes 1,2,3,4,5,6 give
			        // 10203040506.
			        ttmp = bs[5] + 0L + bs[4] * 100 + bs[3] * 10000 + bs[2] * 1000000 + bs[1] * 100000000 + bs[0] * 10000000000l;
                    event = new EventData();
                    event.set(type, time, ttmp);
                    break;
                default:
                    // An unknown type with more than one byte left is skipped and sends no event.
                    // With exactly one byte left, that byte becomes the value.
                    if(dataInputStream.available() > 1) {
                        int l = dataInputStream.available();
                        bs=new byte[l];
                        l = dataInputStream.read(bs);
                        break;
                    }
                    etmp = dataInputStream.readByte();
                    event = new EventData();
                    event.set(type, time, (long)etmp);
                    break;
				}
			}
			if(event != null) {
			    eventListener.addEventData(event);
			}
		} catch (IOException e) {
			// Truncated data ends up here, and no event is sent.
			e.printStackTrace();
		}
	}
}
