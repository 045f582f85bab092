/*
 * Event type codes and the on/off values carried by switch events. EVENT_SWITCH_OFF shares 0x00
 * with EVENT_TOUCH, but one is a value and the other a type.
 */
package com.valbedor.file.packages;

public interface EventConstant {
    byte EVENT_TOUCH = 0x00, EVENT_SMOOTH = 0x01;
    byte EVENT_0_05HZ_FILTER = 0x03, EVENT_0_5HZ_FILTER = 0x02;// 0.5Hz and 0.05Hz
    byte EVENT_NOISE_LEVEL = 0x04;
    byte EVENT_TIME = 0x05;     //时间事件
    byte EVENT_LEAD_OFF = 0x06;     //脱落事件
    byte EVENT_R_LEVEL = 0x07;     //R波平台事件
   
    byte EVENT_SWITCH_OFF = 0x00;
    byte EVENT_SWITCH_ON = 0x01;
    
}
