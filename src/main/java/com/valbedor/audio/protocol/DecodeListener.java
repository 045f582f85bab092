/*
 * Package type codes as returned by ByteStreamDecoder.getType, plus the callbacks that splitedOne
 * calls with each decoded package.
 */
package com.valbedor.audio.protocol;

public interface DecodeListener {
    /**
     * ECG_1 covers any first byte with a clear high bit; the other codes are the first byte
     * shifted right by 3.
     */
    byte ECG_1 = 0x00;
    byte ANSWER = 0x10;
    byte BATTERY = 0x11;
    byte SN_1 = 0x12;
    byte SN_2 = 0x13;
    byte SN_3 = 0x14;
    byte SN_4 = 0x15;
    byte VERSION_BACK = 0x16;
    byte FILTER_STATE_BACK = 0x17;
    byte INFO = 0x1E;

    void addEcgPackage(short[] pack);

    void addInfo(int data);

    void addBattery(int data);

    void addSn1(byte snByte);

    void addSn2(byte snByte);

    void addSn3(byte snByte);

    void addSn4(byte snByte);

    void addVersion(String version);

    void add0_5hzFilter(boolean open);
}
