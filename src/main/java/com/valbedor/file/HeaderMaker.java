/*
 * Edits a Header's data-type table in place. addTypeInfoToHeader either appends a TypeInfo as a
 * new slot across all six parallel arrays or overwrites the slot that already holds its id.
 * addXmlToHeader hands extension bytes to Header.setExt. test builds a version 0 header with no
 * types, adds two and prints the result.
 */
package com.valbedor.file;

public class HeaderMaker {

    /**
     * Trace: the first add sees null arrays, so getIndex returns -1 and count 0 allocates one-slot
     * arrays for id 0. The second add finds no id 23, so with count 1 the arrays grow to two
     * slots.
     */
    public static void test() {
         byte[] deviceId = {'0','1','2','3','4','5','6','7','8','9','a','b'};

        Header header = new Header(Header.SIGN.getBytes(), (byte) 0, deviceId,0, 0, (byte) 1, (byte) Header.DEFALUT_RESERVE_BYTE_NUM);

        TypeInfo type = new TypeInfo();
        type.id = 0;
        type.gain = 1;
        type.compress = 0;
        type.precision = 12;
        type.voltage = 3;
        type.sample = 2;

        HeaderMaker.addTypeInfoToHeader(header, type);


        TypeInfo type2 = new TypeInfo();
        type2.id = 23;
        type2.gain = 0;
        type2.compress = 0;
        type2.precision = 0;
        type2.voltage = 0;
        type2.sample = 2;
        HeaderMaker.addTypeInfoToHeader(header, type2);

        System.out.println(header.toString());

    }

    /**
     * A null header or null xml is ignored; otherwise setExt also sets reserveByteNum to the xml
     * length.
     */
    public static void addXmlToHeader(Header header, byte[] xml) {
        if (xml == null || header == null) {
            return;
        }


        header.setExt(xml);


    }

    /**
     * 增加一种类型的信息
     */
    public static void addTypeInfoToHeader(Header header, TypeInfo type) {
        if (type == null || header == null) {
            return;
        }

        // The id lookup decides between appending a slot and overwriting one.
        int index = header.getIndex(type.id);

        System.out.println("addTypeInfoToHeader"+ "  index="+index+",type.id="+type.id);



        if (index == -1) {//新type

            // count is the slot the new type goes into. dataTypeNum is a byte, so incrementing it
            // from 127 gives -128, and the array allocation below then throws
            // NegativeArraySizeException.
            byte count = header.dataTypeNum;
            header.dataTypeNum++;
            // With no types yet the arrays may be null, so fresh one-slot arrays are allocated
            // instead of copied.
            if (count == 0) {
                header.dataTypeArrayIds = new byte[header.dataTypeNum];
                header.dataTypeArrayIds[count] = type.id;

                header.dataTypeArrayCompress = new byte[header.dataTypeNum];
                header.dataTypeArrayCompress[count] = type.compress;

                header.dataTypeArraySample = new byte[header.dataTypeNum];
                header.dataTypeArraySample[count] = type.sample;

                header.dataTypeArrayPrecision = new byte[header.dataTypeNum];
                header.dataTypeArrayPrecision[count] = type.precision;

                header.dataTypeArrayVoltage = new byte[header.dataTypeNum];
                header.dataTypeArrayVoltage[count] = type.voltage;

                header.dataTypeArrayGain = new byte[header.dataTypeNum];
                header.dataTypeArrayGain[count] = type.gain;

            } else {

                // Each array is replaced by one that is a slot longer: the first count entries are
                // copied and the new value goes last. This needs every existing array to hold at
                // least count entries.
                byte[] newDataTypeArrayIds = new byte[header.dataTypeNum];
                newDataTypeArrayIds[count] = type.id;
                System.arraycopy(header.dataTypeArrayIds, 0, newDataTypeArrayIds, 0, count);
                header.dataTypeArrayIds = newDataTypeArrayIds;

                byte[] newDataTypeArrayCompress = new byte[header.dataTypeNum];
                newDataTypeArrayCompress[count] = type.compress;
                System.arraycopy(header.dataTypeArrayCompress, 0, newDataTypeArrayCompress, 0, count);
                header.dataTypeArrayCompress = newDataTypeArrayCompress;

                byte[] newDataTypeArraySample = new byte[header.dataTypeNum];
                newDataTypeArraySample[count] = type.sample;
                System.arraycopy(header.dataTypeArraySample, 0, newDataTypeArraySample, 0, count);
                header.dataTypeArraySample = newDataTypeArraySample;

                byte[] newDataTypeArrayPrecision = new byte[header.dataTypeNum];
                newDataTypeArrayPrecision[count] = type.precision;
                System.arraycopy(header.dataTypeArrayPrecision, 0, newDataTypeArrayPrecision, 0, count);
                header.dataTypeArrayPrecision = newDataTypeArrayPrecision;

                byte[] newDataTypeArrayVoltage = new byte[header.dataTypeNum];
                newDataTypeArrayVoltage[count] = type.voltage;
                System.arraycopy(header.dataTypeArrayVoltage, 0, newDataTypeArrayVoltage, 0, count);
                header.dataTypeArrayVoltage = newDataTypeArrayVoltage;

                byte[] newDataTypeArrayGain = new byte[header.dataTypeNum];
                newDataTypeArrayGain[count] = type.gain;
                System.arraycopy(header.dataTypeArrayGain, 0, newDataTypeArrayGain, 0, count);
                header.dataTypeArrayGain = newDataTypeArrayGain;

            }

        } else {//修改成新type

            // For an existing slot every field takes the new TypeInfo's value; the id is rewritten
            // with the value it already matched.
            header.dataTypeArrayIds[index] = type.id;

            header.dataTypeArrayCompress[index] = type.compress;

            header.dataTypeArraySample[index] = type.sample;

            header.dataTypeArrayPrecision[index] = type.precision;

            header.dataTypeArrayVoltage[index] = type.voltage;

            header.dataTypeArrayGain[index] = type.gain;

        }

    }


}
