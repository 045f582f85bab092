/*
 * Decodes three-byte packages handed over by the package splitter. checkSum validates the first
 * two bytes against the third, getType reads the package type from the first byte, and decode
 * turns the payload into a one-element short array whose meaning depends on that type, or null.
 * decodeSn reverses ByteEncode.getSn and is used by the controller once four SN bytes are in.
 */
package com.valbedor.audio.protocol;

import android.util.Log;

import com.valbedor.audio.bytestream.PackageDecode;

/**
 * byte 流转换为short负责解析类
 *
 */
public class ByteStreamDecoder implements PackageDecode {

    /*
     * 从数据流中提取short数据
     */
    @Override
    public short[] decode(byte[] data, int pos) {
        // Returns null on a bad checksum, and shorts stays null for any type the switch does not
        // list.
        if (checkSum(data, pos) == false) {
            return null;
        }
        short[] shorts = null;
        byte type = getType(data, pos);
        Log.w("ByteStreamDecoder","----decode type:"+type);
        switch (type) {
            case DecodeListener.ECG_1: // 包含低8位的数据类型
                shorts = decodeShortArray(data, pos, 1);
                break;
            case DecodeListener.BATTERY:
                shorts = new short[]{(short) decode2Bit(data[pos], data[pos + 1])};
                break;
            case DecodeListener.ANSWER:
                shorts = new short[]{(short) decode10Bit(data[pos],data[pos+1])};
                break;
            case DecodeListener.INFO:
                shorts = new short[]{(short) decode10Bit(data[pos],data[pos+1])};//只传递第一个十比特数据
                break;
            case DecodeListener.SN_1:
                shorts = new short[]{(short) decodeUnsigned(data[pos+1])};
                break;
            case DecodeListener.SN_2:
                shorts = new short[]{(short) decodeUnsigned(data[pos+1])};
                break;
            case DecodeListener.SN_3:
                shorts = new short[]{(short) decode7Bit(data[pos+1])};
                break;
            case DecodeListener.SN_4:
                shorts = new short[]{(short) decode7Bit(data[pos+1])};
                break;
            case DecodeListener.VERSION_BACK:
                shorts = new short[]{(short) decodeUnsigned(data[pos+1])};
                break;
            case DecodeListener.FILTER_STATE_BACK:
                shorts = new short[]{(short) decodeUnsigned(data[pos+1])};
                break;
        }
        return shorts;
    }


    /**
     * A clear high bit means an ECG sample, type 0; otherwise the type is the byte shifted right
     * by 3, so 0x80..0xFF give 0x10..0x1F and 0x90 gives 0x12 (SN_1).
     */
    public byte getType(byte[] data, int pos){
        int i = ((data[pos]) & 0xff);
        int ins = i >> 7;
        if (ins == 0) {
            return 0;
        } else if (ins == 1) {
            return(byte) (i >> 3);
        }
        return -1;
    }
    /*
     * 从数据流中提取short数据
     */
    protected static short[] decodeShortArray(byte[] data, int pos,
                                              int shortCount) {

        short[] shorts = null;
        if (checkSum(data, pos) == true) {
            shorts = new short[shortCount];
            for (int i = 0; i < shorts.length; i++) {
                // Each value takes two bytes starting at pos.
                int temp = i * 2 + pos;

                int sampleInt = decodeSample(data[temp], data[temp + 1]);
                shorts[i] = (short) sampleInt;
            }
        }
        return shorts;
    }


    public static boolean checkSum(byte[] data, int pos) {
        // The sum of the two unsigned bytes keeps its low 8 bits and must equal the third byte,
        // except that a sum of 0xFF is expected as 0xFE; 0x90 and 0x05 need 0x95, while 0x80 and
        // 0x7F need 0xFE.
        byte inputSum = data[pos + 2];
        byte checkSum = 0;
        for (int i = 0; i < 2; i++) {
            checkSum += (0xff & data[pos + i]);
        }
        if (checkSum == -1) {
            checkSum = -2;
        }
        if (checkSum == inputSum)
            return true;

        Log.v("ByteStreamDecoder",
                "type=" + data[pos + 1] + ",checkSum"
                        + " checkSum=" + (0xff & checkSum) + ",inputSum="
                        + (0xff & inputSum));
        for(int i=0;i<2;i++){
            Log.v("ByteStreamDecoder","checkSum data["+i+"]=" + (0xff & data[pos + i]));
        }
        return false;
    }


    /**
     * 把四个sn字节解析成{类型, 年, 月, 流水号}
     * @param data
     * @return
     */
    static int[] decodeSn(byte[] data){
        // For bytes 0x11, 0x36, 78, 66: mode 1, date 1*10+3 = 13, float7 6, nums 78<<7|66 = 10050,
        // i.e. the getSn inputs with a two-digit year.
        int mode = ((data[0]& 0xff) >> 4)&0xf;
        int year = ((data[0])& 0xf);
        int month = ((data[1]& 0xff) >> 4)&0xf;
        int float7 = ((data[1])&0xf);
        int nums = (0x7f&data[2]) << 7;
        nums = nums|(0x7f&data[3]);
        int date = year * 10 + month;
        return new int[]{mode,date,float7,nums};
    }

    /**
     * Round-trips a sample SN through getSn and decodeSn and only logs the results.
     */
    public static void test(){
        byte[] bytes = ByteEncode.getSn(1,13, 6, 10050);
        for(int i =0;i<bytes.length;i++){
            Log.v("ByteStreamDecoder","i:"+ Integer.toBinaryString(0xff&bytes[i]));
        }
        int[] ints = decodeSn(bytes);
        Log.v("ByteStreamDecoder","mode:"+ints[0]);
        Log.v("ByteStreamDecoder","year:"+ints[1]);
        Log.v("ByteStreamDecoder","month:"+ints[2]);
        Log.v("ByteStreamDecoder","num:"+ints[3]);

    }
    /*
     * 无符号的数字转换处理函数
     */
    static int decodeUnsigned(byte upper) {
        return 0xff & upper;
    }
    static int decodeSample(byte upper, byte lower) {
        // Five bits of upper above seven bits of lower give 0..4095, and subtracting 2048 maps
        // that to -2048..2047; upper 0x10 with lower 0 gives 0.
        int sampleInt = (((upper & 0x1f) << 7) | (lower & 0x7f)) - 2048;
        return sampleInt;
    }
    static int decode7Bit(byte data){
        return data&0x7f;
    }
    /*
     * 从数据流中提取数据
     */
    static int decode10Bit(byte data0, byte data1) {
        int type0 = data0;
        int type1 = data1;

        int ins = ((type0) & 3);
        // The low 2 bits of data0 become bits 7-8 above the low 7 bits of data1, giving 0..511;
        // 0x91 and 0x05 give 128|5 = 133.
        int shortInt = (type1 & 0x7f) | (ins<<7);
        return shortInt;
    }

    static int decode2Bit(byte data0, byte data1) {
        int type1 = data1;

        // Only the low 2 bits of data1 count, giving 0..3; data0 is ignored.
        int sampleInt = (type1) & 3;
        return sampleInt;
    }

}
