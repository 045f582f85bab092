/*
 * Holds the fields of a MED file header and turns them into the byte sequence that MedFileWriter
 * writes at the start of each file. Per-type settings live in six parallel arrays, and slot i of
 * every array describes the same data type; getIndex, both getTypeInfo methods and HeaderMaker
 * rely on these arrays matching dataTypeNum in length. The two field-taking constructors and
 * getDefalt all set fields through initFields, which stores the given arrays by reference.
 * makePackageBytes writes the fields in declaration order, big-endian, and the version decides how
 * the reserve section is encoded. Extension bytes given to setExt are decoded lazily by
 * getExtension and then cached.
 */
package com.valbedor.file;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Header {

    /**
     * Default reserve length for a header whose fields are never set; for version 0,
     * makePackageBytes writes this many zero bytes after a one-byte length.
     */
    public static final byte DEFALUT_RESERVE_BYTE_NUM = 10;
    public static final byte DEVICE_ID_BYTES = 12;
    /**
     * Byte length of SIGN in the platform default charset; makePackageBytes itself writes exactly
     * three sign bytes.
     */
    public static final byte FILE_HEAD_SIGN_BYTES = (byte) Header.SIGN.getBytes().length;
    /**
     * MedFileWriter.createFile reserves this many four-byte zero slots after the packet count when
     * indexExist equals INDEX_EXIST, which is 3600 * 4 = 14400 bytes.
     */
    public static final int FILE_MAX_SECONDS = 3600;
    public static final String SIGN = "MED";
    /**
     * Values for indexExist; only INDEX_EXIST makes MedFileWriter reserve the index table and open
     * the side index file.
     */
    public static final byte INDEX_NO = 0;
    public static final byte INDEX_EXIST = 1;

    // 文件头标志 3字节,文件开始的3个字节(在文件开始位置)
    public byte[] sign = SIGN.getBytes();

    // 文件版本 1字节
    public byte version = 0x0;

    // 设备号 12字节
    public byte[] deviceId = new byte[DEVICE_ID_BYTES];

    // 采集时间 8字节
    public long recordTime = 0;

    // 数据类型数量 1字节
    public byte dataTypeNum = 0;

    // 数据类型 dataTypeNum 字节
    public byte[] dataTypeArrayIds;

    // 数据是否压缩了 dataTypeNum 字节
    public byte[] dataTypeArrayCompress;

    // 数据类型采样率 dataTypeNum 字节
    public byte[] dataTypeArraySample;

    // 数据精度 dataTypeNum 字节
    public byte[] dataTypeArrayPrecision;

    // 数据电压范围 dataTypeNum 字节
    public byte[] dataTypeArrayVoltage;

    // 数据增益
    public byte[] dataTypeArrayGain;

    // 用户id
    public long userId;


    //每小时间索引是否存在
    public byte indexExist = INDEX_NO;


    // 保留字节的长度
    short reserveByteNum = DEFALUT_RESERVE_BYTE_NUM;

    // 保留字节 reserveByteNum 字节
    byte[] extensionBytes = null;


    // 保留字节解析后的扩展信息
    HashMap<String, String> extensionMap = null;


    /**
     * Package-private empty constructor; getDefalt uses it and then fills every field through
     * initFields.
     */
    Header() {

    }

    /**
     * Takes every header field explicitly; the arrays are kept as given, so each should hold
     * dataTypeNum entries.
     */
    public Header(byte[] sign, byte version, byte[] deviceId, long recordTime, byte dataTypeNum,
                  byte[] dataTypeArrayIds, byte[] dataTypeArrayCompress, byte[] dataTypeArraySample,
                  byte[] dataTypeArrayPrecision, byte[] dataTypeArrayVoltage,
                  byte[] dataTypeArrayGain, long userId, byte indexExist, byte reserveByteNum) {
        super();
        initFields(sign, version, deviceId, recordTime, dataTypeNum, dataTypeArrayIds, dataTypeArrayCompress, dataTypeArraySample,
                dataTypeArrayPrecision, dataTypeArrayVoltage, dataTypeArrayGain, userId, indexExist, reserveByteNum);
    }

    /**
     * Builds a header with no data types: dataTypeNum is 0 and all six type arrays are null. Types
     * must be added, for example through HeaderMaker.addTypeInfoToHeader, before makePackageBytes,
     * which writes each array directly.
     */
    public Header(byte[] sign, byte version, byte[] deviceId, long recordTime, long userId, byte indexExist, byte reserveByteNum) {

        initFields(sign, version, deviceId, recordTime, (byte) 0, null, null, null, null, null, null, userId, indexExist, reserveByteNum);

    }

    /**
     * Linear search over dataTypeArrayIds that returns the first matching slot, or -1 when the
     * array is null or no slot matches. The stored byte is sign-extended before the comparison, so
     * an id above 127 passed as an int never matches: getIndex(200) does not find a stored (byte)
     * 200, which reads as -56.
     */
    public int getIndex(int id) {
        if (dataTypeArrayIds == null) {
            return -1;
        }
        for (int i = 0; i < dataTypeArrayIds.length; i++) {
            if (dataTypeArrayIds[i] == id) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Copies slot index of all six arrays into a fresh TypeInfo, so every array must be at least
     * as long as dataTypeArrayIds; an unknown id gives null.
     */
    public TypeInfo getTypeInfo(int idd) {
        int index = getIndex(idd);
        if (index == -1) {
            return null;
        }


        TypeInfo type = new TypeInfo();
        type.id = Header.this.dataTypeArrayIds[index];
        type.gain = Header.this.dataTypeArrayGain[index];
        type.compress = Header.this.dataTypeArrayCompress[index];
        type.precision = Header.this.dataTypeArrayPrecision[index];
        type.voltage = Header.this.dataTypeArrayVoltage[index];
        type.sample = Header.this.dataTypeArraySample[index];
        return type;
    }

    /**
     * Builds one TypeInfo per slot from 0 to dataTypeNum - 1, so it trusts dataTypeNum rather than
     * the array lengths; with dataTypeNum 0 the list is empty.
     */
    public ArrayList<TypeInfo> getTypeInfo() {
        ArrayList<TypeInfo> list = new ArrayList<>();
        for (int i = 0; i < dataTypeNum; i++) {
            TypeInfo type = new TypeInfo();
            type.id = Header.this.dataTypeArrayIds[i];
            type.gain = Header.this.dataTypeArrayGain[i];
            type.compress = Header.this.dataTypeArrayCompress[i];
            type.precision = Header.this.dataTypeArrayPrecision[i];
            type.voltage = Header.this.dataTypeArrayVoltage[i];
            type.sample = Header.this.dataTypeArraySample[i];

            list.add(type);
        }
        return list;
    }

    /**
     * Plain assignment of all fields with no checks or copies, so a caller that later changes a
     * passed array also changes this header. reserveByteNum is taken as a short, wider than the
     * byte the public constructors accept.
     */
    void initFields(byte[] sign, byte version, byte[] deviceId, long recordTime,
                    byte dataTypeNum, byte[] dataTypeArrayIds, byte[] dataTypeArrayCompress,
                    byte[] dataTypeArraySample, byte[] dataTypeArrayPrecision, byte[] dataTypeArrayVoltage,
                    byte[] dataTypeArrayGain, long userId, byte indexExist, short reserveByteNum) {
        this.sign = sign;
        this.version = version;
        this.deviceId = deviceId;
        this.recordTime = recordTime;
        this.dataTypeNum = dataTypeNum;
        this.dataTypeArrayIds = dataTypeArrayIds;
        this.dataTypeArrayCompress = dataTypeArrayCompress;
        this.dataTypeArraySample = dataTypeArraySample;
        this.dataTypeArrayPrecision = dataTypeArrayPrecision;
        this.dataTypeArrayVoltage = dataTypeArrayVoltage;
        this.dataTypeArrayGain = dataTypeArrayGain;
        this.userId = userId;
        this.indexExist = indexExist;
        this.reserveByteNum = reserveByteNum;
    }

    /**
     * A null argument leaves the header unchanged. Otherwise reserveByteNum becomes the exact byte
     * length, so a version 1 header writes that length and then these bytes; for example, a
     * 42-byte payload gives the short 42 followed by the 42 bytes. extensionMap is not cleared
     * here, so a map that getExtension has already cached stays in place.
     */
    public void setExt(byte[] xml) {
        if (xml == null) {
            return;
        } else {
            extensionBytes = xml;
            reserveByteNum = (short) extensionBytes.length;
        }
    }

    public byte[] getExtensionXml() {
        return extensionBytes;
    }

    /**
     * Decodes extensionBytes with the given decoder on the first successful call and caches the
     * map; later calls return the cached map and ignore the decoder. It returns null without
     * caching when there are no extension bytes or no decoder.
     */
    public HashMap<String, String> getExtension(Xml.XmlDecoder decoder) {


        if (extensionMap != null) {
            return extensionMap;
        }

        if (extensionBytes == null) {
            return null;
        }


        if (decoder == null) {
            return null;
        }


        extensionMap = decoder.decode(extensionBytes);


        return extensionMap;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("sign:" + (new String(sign)));
        sb.append("\r\n");
        sb.append("version:" + version);
        sb.append("\r\n");
        // deviceId is printed twice: first as a default-charset string, then byte by byte as
        // chars.
        sb.append("[deviceId:  " + new String(deviceId) + ":");
        for (int i = 0; i < deviceId.length; i++) {
            sb.append(((char) deviceId[i]) + ",");
        }
        sb.append("]");

        sb.append("\r\n");
        // recordTime is read as milliseconds since the epoch and is shown both in hex and
        // formatted in the default time zone.
        Date date = new Date(recordTime);
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String str = sdf.format(date);
        sb.append("recordTime:" + Long.toHexString(recordTime) + "," + str);
        sb.append("\r\n");
        sb.append("dataTypeNum:" + dataTypeNum);

        sb.append("\r\n");
        // Each loop allows a null array, so this also works for a header built without data types.
        for (int i = 0; dataTypeArrayIds != null && i < dataTypeArrayIds.length; i++) {
            sb.append("[ids:  " + i + ":" + dataTypeArrayIds[i] + "]");
        }

        sb.append("\r\n");
        for (int i = 0; dataTypeArrayCompress != null && i < dataTypeArrayCompress.length; i++) {
            sb.append("[commpress:  " + i + ":" + dataTypeArrayCompress[i] + "]");
        }
        sb.append("\r\n");
        for (int i = 0; dataTypeArraySample != null && i < dataTypeArraySample.length; i++) {
            sb.append("[sample:  " + i + ":" + dataTypeArraySample[i] + "]");
        }
        sb.append("\r\n");
        for (int i = 0; dataTypeArrayPrecision != null && i < dataTypeArrayPrecision.length; i++) {
            sb.append("[precision:  " + i + ":" + dataTypeArrayPrecision[i] + "]");
        }
        sb.append("\r\n");
        for (int i = 0; dataTypeArrayVoltage != null && i < dataTypeArrayVoltage.length; i++) {
            sb.append("[voltage:  " + i + ":" + dataTypeArrayVoltage[i] + "]");
        }
        sb.append("\r\n");
        for (int i = 0; dataTypeArrayGain != null && i < dataTypeArrayGain.length; i++) {
            sb.append("[gain:  " + i + ":" + dataTypeArrayGain[i] + "]");
        }
        sb.append("\r\n");
        sb.append("userId:" + userId + "," + "0x" + Long.toHexString(userId));
        sb.append("\r\n");
        sb.append("indexExist:" + indexExist);
        sb.append("\r\n");
        sb.append("reserveByteNum:" + reserveByteNum);
        sb.append("\r\n");
        sb.append("readExtension:");
        sb.append("\r\n");
        // Extension bytes are shown decoded as UTF-8.
        if (extensionBytes != null) {
            sb.append(new String(extensionBytes, Charset.forName("utf-8")));
        } else {
            sb.append("null");
        }
        return sb.toString();
    }

    /**
     * Returns the eight big-endian bytes of t that DataOutputStream.writeLong produces; for
     * example, 1 gives seven zero bytes followed by 1. It returns null if the write throws.
     */
    public byte[] makeLong2Bytes(long t) {
        ByteArrayOutputStream dos = new ByteArrayOutputStream();
        DataOutputStream dos1 = new DataOutputStream(dos);
        try {
            dos1.writeLong(t);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return dos.toByteArray();
    }

    /**
     * The result length is 3 + 1 + deviceId length + 8 + 1 + the six array lengths + 8 + 1 + the
     * reserve section. Take version 1 with a 12-byte deviceId, 4 types and reserveByteNum 10, with
     * no extension: 3+1+12+8+1+24+8+1+2+10 = 70 bytes. It returns null if any write throws.
     */
    public byte[] makePackageBytes() {
        ByteArrayOutputStream dos = new ByteArrayOutputStream();
        DataOutputStream dos1 = new DataOutputStream(dos);
        try {
            // Only the first three bytes of sign are written, whatever its length.
            for (int i = 0; i < 3; i++) {
                dos1.writeByte(sign[i]);
            }
            dos1.writeByte(version);

            dos1.write(deviceId);
            dos1.writeLong(recordTime);
            dos1.writeByte(dataTypeNum);

            // The six arrays follow one another without length prefixes; only the dataTypeNum byte
            // just written marks where one ends and the next begins, so each must hold exactly
            // dataTypeNum bytes for the layout to stay consistent.
            dos1.write(dataTypeArrayIds);
            dos1.write(dataTypeArrayCompress);
            dos1.write(dataTypeArraySample);
            dos1.write(dataTypeArrayPrecision);
            dos1.write(dataTypeArrayVoltage);
            dos1.write(dataTypeArrayGain);
            dos1.writeLong(userId);
            dos1.writeByte(indexExist);

            // Version 0 writes the reserve length as one byte, the low 8 bits of reserveByteNum,
            // then that many zeros. Version 1 writes it as a two-byte short, then the extension
            // bytes, or zeros when none are set. Any other version writes no reserve section.
            switch (version) {
                case 0:
                    dos1.writeByte(reserveByteNum);
                    for (int i = 0; i < reserveByteNum; i++) {
                        dos1.writeByte(0);
                    }
                    break;
                case 1:
                    dos1.writeShort(reserveByteNum);
                    if (extensionBytes != null) {
                        dos1.write(extensionBytes);
                    } else {
                        for (int i = 0; i < reserveByteNum; i++) {
                            dos1.writeByte(0);
                        }
                    }
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                dos1.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dos.toByteArray();
    }

    /**
     * Builds a sample version 1 header with a fixed twelve-character deviceId, the current time,
     * four types and a 10-byte zero reserve; slot 0 of dataTypeArrayIds stays 0.
     */
    public static Header getDefalt() {
        byte[] sign = SIGN.getBytes();
        byte version = 1;
        byte[] deviceId = new byte[DEVICE_ID_BYTES];
        deviceId[0] = '1';
        deviceId[1] = '2';
        deviceId[2] = '3';
        deviceId[3] = '4';
        deviceId[4] = '5';
        deviceId[5] = '6';
        deviceId[6] = '7';
        deviceId[7] = '8';
        deviceId[8] = '9';
        deviceId[9] = '0';
        deviceId[10] = '1';
        deviceId[11] = '2';
        long recordTime = System.currentTimeMillis();
        byte dataTypeNum = 4;
        byte[] dataTypeArrayIds = new byte[dataTypeNum];
        dataTypeArrayIds[1] = 21;
        dataTypeArrayIds[2] = 22;
        dataTypeArrayIds[3] = 23;

        byte[] dataTypeArrayCompress = new byte[dataTypeNum];
        byte[] dataTypeArraySample = new byte[dataTypeNum];
        dataTypeArraySample[0] = 4;
        dataTypeArraySample[1] = 1;
        dataTypeArraySample[2] = 1;
        dataTypeArraySample[3] = 4;
        byte[] dataTypeArrayPrecision = new byte[dataTypeNum];
        dataTypeArrayPrecision[0] = 12;
        byte[] dataTypeArrayVoltage = new byte[dataTypeNum];
        dataTypeArrayVoltage[0] = 3;
        byte[] dataTypeArrayGain = new byte[dataTypeNum];
        dataTypeArrayGain[0] = 1;
        long userId = 1;
        byte indexExist = 1;
        short reserveByteNum = (byte) 10;
        Header header = new Header();
        header.initFields(sign, version, deviceId, recordTime, dataTypeNum, dataTypeArrayIds, dataTypeArrayCompress,
                dataTypeArraySample, dataTypeArrayPrecision, dataTypeArrayVoltage, dataTypeArrayGain, userId, indexExist, reserveByteNum);
        return header;

    }

    /**
     * Transposes the TypeInfo array into the six parallel arrays, keeping the order of types, and
     * passes ext_len on as reserveByteNum. dataTypeNum is types.length cast to a byte, so types
     * must be non-null and hold at most 127 entries.
     */
    public static Header getFileHeader(long userId, byte[] deviceId, long recordTime, byte buildVersion, TypeInfo[] types, byte indexExist, byte ext_len) {

        byte sign[] = SIGN.getBytes();
        byte version = buildVersion;

        byte dataTypeNum = (byte) types.length;
        byte[] dataTypeArrayIds = new byte[dataTypeNum];
        for (int i = 0; i < dataTypeNum; i++) {
            dataTypeArrayIds[i] = types[i].id;
        }
        byte[] dataTypeArrayCompress = new byte[dataTypeNum];
        for (int i = 0; i < dataTypeNum; i++) {
            dataTypeArrayCompress[i] = types[i].compress;
        }
        byte[] dataTypeArraySample = new byte[dataTypeNum];
        for (int i = 0; i < dataTypeNum; i++) {
            dataTypeArraySample[i] = types[i].sample;
        }
        byte[] dataTypeArrayPrecision = new byte[dataTypeNum];
        for (int i = 0; i < dataTypeNum; i++) {
            dataTypeArrayPrecision[i] = types[i].precision;
        }
        byte[] dataTypeArrayVoltage = new byte[dataTypeNum];
        for (int i = 0; i < dataTypeNum; i++) {
            dataTypeArrayVoltage[i] = types[i].voltage;
        }
        byte[] dataTypeArrayGain = new byte[dataTypeNum];
        for (int i = 0; i < dataTypeNum; i++) {
            dataTypeArrayGain[i] = types[i].gain;
        }

        return new Header(sign, version, deviceId, recordTime, dataTypeNum,
                dataTypeArrayIds, dataTypeArrayCompress, dataTypeArraySample,
                dataTypeArrayPrecision, dataTypeArrayVoltage, dataTypeArrayGain,
                userId, indexExist, ext_len);


    }
}
