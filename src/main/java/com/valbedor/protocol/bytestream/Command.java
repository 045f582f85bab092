/*
 * Builds outgoing command packets for a byte-stream device and parses the device's reply packets.
 * Every make method wraps a command id and payload in buildPacket, which frames them as 0xff, a
 * length byte, the id, the payload and a one-byte additive checksum. The reply parsers read the
 * length byte at offset, the id at offset+1 and the payload from offset+2. answer dispatches on
 * that id to a parse method, which returns a short array, or null when too few bytes are present.
 * Other helpers convert calibration coefficients and clock times between device bytes and Java
 * values in both directions.
 */
package com.valbedor.protocol.bytestream;

import android.text.format.Time;
import android.util.Log;

/**
@hide 
*/
public class Command {

	/**
	 * Payload and reply status bytes. They only mean something together with a command id, so
	 * several share a number, for example OK and STOP are both 0.
	 */
	public static final byte COMMAND_MSG_OK = 0X00;
	public static final byte COMMAND_MSG_STOP = 0X00;
	public static final byte COMMAND_MSG_START = 0X01;
	public static final byte COMMAND_MSG_CLEAR_FAILED = 0x01;
	public static final byte COMMAND_MSG_CLEAR_Ok = 0x00;
	public static final byte STREAM_MSG_DEFAULT_VALUE = 0X04;
	public static final byte STREAM_MSG_NO_DATA_NO_IDS = 0X05;
	public static final byte STREAM_MSG_BLOCK_END = 0X03;
	public static final byte STREAM_MSG_BLOCK_START = 0X02;
	public static final byte STREAM_MSG_END = 0X00;
	public static final byte STREAM_MSG_CANCEL= 0X01;

	/**
	 * Command ids go in the third packet byte. DeviceDecoder hands replies with ids 0x10 to 0x1F
	 * to answer.
	 */
	public static final byte ID_START_STOP = 0x10;

	public static final byte ID_SET_NAME = 0x11;
	public static final byte ID_GET_VERSION = 0x12;
	/**
	 * Get and set of the filter share id 0x1D. The payload byte tells them apart: 0x02 queries,
	 * and 0x00 or 0x01 sets.
	 */
	public static final byte ID_GET_0_5HZ_FILTER = 0x1D;
	public static final byte ID_SET_0_5HZ_FILTER = 0x1D;
	public static final byte ID_DEVICE_INFO = 0x13;
	public static final byte ID_READ_DEVICE_FLASH = 0x14;
	public static final byte ID_DEVICE_FLASH_USED_SIZE = 0x15;
	public static final byte ID_SET_DEVICE_TIME = 0x16;
	public static final byte ID_READ_DEVICE_TIME = 0x17;
	public static final byte ID_CLEAR_DEVICE_FLASH = 0x18;
	public static final byte ID_SET_ADJUST_COEFFICIENT = 0x19;
	public static final byte ID_READ_ADJUST_COEFFICIENT = 0x1A;
	/**
	 * A coefficient read is sent as 0x1A, but its reply carries 0x19, the same id as the set
	 * command, so answer matches on 0x19.
	 */
	public static final byte ID_READ_ADJUST_COEFFICIENT_ANSWER = 0x19;
	public static final byte ID_READ_DEVICE_FLASH_DATA_IDS = 0X1B;
	public static final byte ID_READ_DEVICE_FLASH_DATA_FORM_A2B = 0X1C;
	public static final byte ID_ANSWER = 0x1F;

	/**
	 * Clock bytes carry the year as an offset from this base.
	 */
	public static final short YEAR = 2000;

	public static final byte ADJUST_COEFFICIENT_TYPE_0 = 0;
	public static final byte ADJUST_COEFFICIENT_TYPE_1 = 1;
	public static final byte ADJUST_COEFFICIENT_TYPE_2 = 2;
	
	
	public static byte[] makeSetBluetoothNameByte(byte[] id) {
		return buildPacket(ID_SET_NAME, id);
	}

	public static byte[] makeGetVersionByte() {
		// Commands without arguments still send one zero payload byte, which gives a five-byte
		// packet.
		return buildPacket(ID_GET_VERSION, new byte[1]);
	}
	
	public static byte[] makeGet0_5hzFilterByte(){
		return buildPacket(ID_GET_0_5HZ_FILTER, new byte[]{0x02});
	}
	
	public static byte[] makeSet0_5hzFilterOpenByte(){
		return buildPacket(ID_SET_0_5HZ_FILTER, new byte[]{0x00});
	}
	
	public static byte[] makeSet0_5hzFilterCloseByte(){
		return buildPacket(ID_SET_0_5HZ_FILTER, new byte[]{0x01});
	}
	
	/**
	 * A payload of 0x00 stops and 0x01 starts, matching COMMAND_MSG_STOP and COMMAND_MSG_START.
	 */
	public static byte[] makeStopByte() {
		return buildPacket(ID_START_STOP, new byte[1]);
	}

	public static byte[] makeStartByte() {
		return buildPacket(ID_START_STOP, new byte[] { 0x01 });
	}
	
	public static byte[] makeGetDeviceInfoByte(){
		return buildPacket(ID_DEVICE_INFO, new byte[1]);
	}

	public static byte[] makeReadFlashDataByte(){
		return buildPacket(ID_READ_DEVICE_FLASH, new byte[1]);
	}
	
	public static byte[] makeReadFlashUsedSizeByte(){
		return buildPacket(ID_DEVICE_FLASH_USED_SIZE, new byte[1]);
	}
	
	/**
	 * The byte order matches the output of getTimeByte, so its six bytes can be passed straight
	 * through.
	 */
	public static byte[] makeSetDeviceTimeByte(byte year, byte month, byte day, byte hour, byte minute, byte second){
		return buildPacket(ID_SET_DEVICE_TIME, new byte[]{year, month, day, hour, minute, second});
	}
	
	public static byte[] makeReadDeviceTimeByte(){
		return buildPacket(ID_READ_DEVICE_TIME, new byte[1]);
	}
	
	public static byte[] makeClearDeviceFlashByte(){
		return buildPacket(ID_CLEAR_DEVICE_FLASH, new byte[1]);
	}
	
	public static byte[] makeSetAdjustCoefficientByte(byte[] input){
		return buildPacket(ID_SET_ADJUST_COEFFICIENT, input);
	}
	
	public static byte[] makeReadAdjustCoefficientByte(){
		return buildPacket(ID_READ_ADJUST_COEFFICIENT, new byte[1]);
	}
	
	public static byte[] makeReadDeviceFlashDataIds(){
		return buildPacket(ID_READ_DEVICE_FLASH_DATA_IDS, new byte[1]);
	}
	
	public static byte[] makeReadDeviceFlashDataFromA2B(byte[] ids){
		return buildPacket(ID_READ_DEVICE_FLASH_DATA_FORM_A2B, ids);
	}

	public static byte[] makeCommandAnswer(byte value){
		return makeCommandMsg(ID_ANSWER, value);
	}

	public static byte[] makeCommandMsg(byte type, byte value){
		return buildPacket(type, new byte[]{value});
	}
	
	/**
	 * Reads the reply id at offset+1 and returns the result of the matching parser. Unknown ids
	 * and failed length checks both yield null.
	 */
	public static short[] answer(byte[] data, int offset){
		short[] ret = null;
		switch(data[offset+1]){
		case Command.ID_GET_VERSION:
			ret = parseVersion(data, offset);
			break;
		case Command.ID_DEVICE_INFO:
			ret = parseDeviceInfo(data, offset);
			break;
		case Command.ID_DEVICE_FLASH_USED_SIZE:
			ret = parseFlashUsedSize(data, offset);
			break;
		case Command.ID_READ_DEVICE_TIME:
			ret = parseDeviceTime(data, offset);
			break;
		case Command.ID_CLEAR_DEVICE_FLASH:
			ret = parseClearFlashResult(data, offset);
			break;
		case Command.ID_READ_ADJUST_COEFFICIENT_ANSWER:
			ret = parseAdjustCoefficient(data, offset);
			break;
		case Command.ID_READ_DEVICE_FLASH_DATA_IDS:
			ret = parseFlashDataIds(data, offset);
			break;
		// Generic acknowledgement: the single payload byte is returned unchanged, for example
		// COMMAND_MSG_OK.
		case Command.ID_ANSWER: {
			if (!ByteStreamDecoder.checkPackageLens(data, offset, 3)) {
				return null;
			}
			ret = new short[]{data[offset + 2]};
			break;
		}
		case Command.ID_GET_0_5HZ_FILTER:
			ret = parseFilterState(data, offset);
			break;
		default:
			break;
		}
		return ret;
	}
	
	static short[] parseDeviceInfo(byte[] data, int offset){
		if(!ByteStreamDecoder.checkPackageLens(data, offset, 7)){
			return null;
		}
		// Four raw signed bytes follow the id. The fifth payload byte packs two fields: 0x35 gives
		// type 1 from the low two bits and direction 3 from bits 4 to 6.
		short[] value = new short[6];
		value[0] = data[offset + 2];
		value[1] = data[offset + 3];
		value[2] = data[offset + 4];
		value[3] = data[offset + 5];
		//最后一个字节同时包含类型和方向
		value[4] = (short) getType(data[offset + 6]);
		value[5] = (short) getDirection(data[offset + 6]);
		return value;
	}
	
	static short[] parseVersion(byte[] data, int offset){
		// The length byte counts the id, payload and checksum, so subtracting 2 leaves the payload
		// size. A length of 5 yields three version numbers, read unsigned from offset+2.
		int len = (data[offset] & 0xff) - 2;
		if(len <= 0 || !hasBytes(data, offset, 2 + len)){
			return null;
		}
		short[] version = new short[len];
		for(int i = 0; i<version.length; i++){
			version[i] = (short) (data[offset + 2 + i] & 0xff);
		}
		return version;
	}
	
	static short[] parseFilterState(byte[] data, int offset){
		if(!ByteStreamDecoder.checkPackageLens(data, offset, 3)){
			return null;
		}
		return new short[]{data[offset + 2]};
	}
	
	static short[] parseFlashUsedSize(byte[] data, int offset){
		if(!ByteStreamDecoder.checkPackageLens(data, offset, 5)){
			return null;
		}
		short[] size = new short[1];
		// Three 7-bit groups, high group first: bytes 0x01, 0x00, 0x05 give 16384 + 0 + 5 = 16389.
		// The sum can reach 21 bits, and the short cast keeps only its low 16 bits.
		int h = (data[offset+2] & 0x7f)<< 14;
		int c = (data[offset+3] & 0x7f) << 7;
		int l = data[offset+4] & 0x7f;
		size[0] = (short) (h | c | l);
		return size;
	}
	
	static short[] parseDeviceTime(byte[] data, int offset){
		if(!ByteStreamDecoder.checkPackageLens(data, offset, 8)){
			return null;
		}
		// Six raw bytes in the order getTimeMill expects: year offset, month counted from 1, day,
		// hour, minute, second.
		return new short[]{data[offset+2], 
							data[offset+3],
							data[offset+4],
							data[offset+5],
							data[offset+6],
							data[offset+7]};
	}
	
	static short[] parseClearFlashResult(byte[] data, int offset){
		if(!ByteStreamDecoder.checkPackageLens(data, offset, 3)){
			return null;
		}
		return new short[]{data[offset + 2]};
	}
	
	static short[] parseAdjustCoefficient(byte[] data, int offset){
		short[] coefficient = null;
		if(!hasBytes(data, offset, 3)){
			return null;
		}
		// The first payload byte selects the layout. Any other type returns null, as does a type
		// whose data would run past the array.
		int type = data[offset+2];
		switch(type){
		case ADJUST_COEFFICIENT_TYPE_0:
			if(!hasBytes(data, offset, 3 + 20)){
				break;
			}
			coefficient = new short[20];
			for(int i = 0; i< coefficient.length; i++){
				// Each byte holds a magnitude in bits 0 to 5 and a sign in bit 6. 0x45 decodes to
				// -5, while 0x55 gives -21, which is outside -20..20 and becomes 0; only negated
				// values are range-checked.
				coefficient[i] = (short) ((data[offset + 3 + i]) & 0x3f);
				if(isBitSet(6, data[offset + 3 + i])){
					coefficient[i] = (short) -coefficient[i];
					if(coefficient[i]<-20 || coefficient[i]>20){
						coefficient[i] = 0;
					}
				}
			}
			break;
		case ADJUST_COEFFICIENT_TYPE_1:
			// Payload size after the id, type and checksum. 34 means 20 sign-and-magnitude bytes,
			// two ECG bytes and 12 extra bytes (33 values). 22 means no extra bytes (21 values).
			// Any other size returns null.
			int s = (data[offset] & 0xff) - 3;
			if(s == 34){
				coefficient = new short[33];
			}else if(s == 22){
				coefficient = new short[21];
			}
			if(coefficient == null){
				break;
			}
			if(!hasBytes(data, offset, 3 + 22 + (coefficient.length == 33 ? 12 : 0))){
				coefficient = null;
				break;
			}

			for(int i = 0; i< 20; i++){
				coefficient[i] = (short) ((data[offset + 3 + i]) & 0x3f);
				if(isBitSet(6, data[offset + 3 + i])){
					coefficient[i] = (short) -coefficient[i];
					if(coefficient[i]<-20 || coefficient[i]>20){
						coefficient[i] = 0;
					}
				}
			}

			// Two 7-bit bytes, high byte first, form the ECG value in thousandths: 0x07, 0x68 give
			// 7*128 + 104 = 1000. Anything outside 800..1200 is replaced by 1000.
			int l = (data[offset + 3 + 20] & 0x7f) << 7;
			int h = data[offset + 3 + 21] & 0x7f;
			coefficient[20] = (short) (l | h);
			if(coefficient[20]<800 || coefficient[20]>1200){
				coefficient[20] = 1000;
			}

			if(coefficient.length == 33){
				for(int i = 0; i<12; i++){
					// The 12 extra bytes are copied signed and unmasked.
					coefficient[i + 21] = data[offset + 3 + 22 + i];
				}
			}

			break;
		case ADJUST_COEFFICIENT_TYPE_2:
			// Type 2 carries 50 values that use the same sign-and-magnitude rule as type 0.
			if(!hasBytes(data, offset, 3 + 50)){
				break;
			}
			coefficient = new short[50];
			for(int i = 0; i< coefficient.length; i++){
				coefficient[i] = (short) ((data[offset + 3 + i]) & 0x3f);
				if(isBitSet(6, data[offset + 3 + i])){
					coefficient[i] = (short) -coefficient[i];
					if(coefficient[i]<-20 || coefficient[i]>20){
						coefficient[i] = 0;
					}
				}
			}
			break;
		default:
				break;
		}

		return coefficient;
	}

	/**
	 * Only type 1 is encoded; other types return null. The 35 bytes are the type, 20
	 * sign-and-magnitude bytes, two ECG bytes and 12 raw bytes, then framed as a set command. data
	 * needs at least 33 entries, in the layout parseAdjustCoefficient returns.
	 */
	public static byte[] makeAdjustCoefficient(byte type, short[] data){
		byte[] adjust = null;
		switch(type){
			case ADJUST_COEFFICIENT_TYPE_1:{
				adjust = new byte[12+23];//类型+温度+心电+串号
				adjust[0] = type;
				for(int i = 0; i<20; i++){
					adjust[i+1] = AdjustCoefficient2Tempbyte(data[i]);
				}
				// data[20] is in thousandths: 1000 becomes 1.0f and encodes back to 0x07, 0x68.
				byte[] ecg = AdjustCoefficient2Ecgbyte(data[20] / 1000.0f);
				adjust[21] = ecg[0];
				adjust[22] = ecg[1];
				for(int i = 0; i<12; i++) {
					adjust[i + 23] = (byte) data[i+21];
				}
				// Only logs the decoded payload and leaves adjust unchanged.
				testAdjustCoefficient(adjust);
				adjust = makeSetAdjustCoefficientByte(adjust);
			}
				break;
			default:
				break;
		}
		return adjust;
	}

	/**
	 * Inverse of the decoding rule: -5 becomes 5 | 0x40 = 0x45. Non-negative values pass through
	 * as their low byte.
	 */
	public static byte AdjustCoefficient2Tempbyte(int temp){
		if(temp < 0){

			return (byte) ((byte)Math.abs(temp) | 0x40);
		}else{
			return (byte)temp;
		}
	}

	/**
	 * Rounds to three decimals, scales the result to an integer and splits it into two 7-bit
	 * bytes, high byte first.
	 */
	public static byte[] AdjustCoefficient2Ecgbyte(float ecg){
		byte[] bytes = new byte[2];
		int temp = (int)(FloatChangeLength(ecg, 3)*1000);
		bytes[0] = (byte) (((byte)(temp >> 7)) & 0x7f);
		bytes[1] = (byte) (((byte)temp) &0x7f);
		return bytes;
	}

	/**
	 * Rounds to i decimal places: 1.23456 with i = 3 gives round(1234.56) / 1000 = 1.235.
	 */
	public static float FloatChangeLength(float d, int i)//小数点后保留i位
	{
		float f2=(long) Math.pow(10, i);
		float result=(float) (Math.round(d*f2)/f2);//round方法是四舍五入
		return (float) (Float.valueOf(result));
	}

	/**
	 * Decodes an unframed type-1 payload, indexed from the type byte at 0, with the same rules as
	 * parseAdjustCoefficient, and writes each value to the log. It reads up to index 22, so it
	 * needs at least 23 bytes.
	 */
	public static void testAdjustCoefficient(byte[] data){
			int[] coefficient = new int[21];
			for(int i = 0; i<20; i++){
				coefficient[i] = (short) ((data[i+1]) & 0x3f);
				if(isBitSet(6, data[i+1])){
					coefficient[i] = -coefficient[i];
					if(coefficient[i]<-20 || coefficient[i]>20){
						coefficient[i] = 0;
					}
				}
				Log.v("testAdjustCoefficient", "temp:" + coefficient[i] + ",bin:" + Integer.toBinaryString(data[i+1]) + ",data:" + data[i+1]);
			}
		coefficient[20] = ((data[21] & 0x7f) << 7) | (data[22] & 0x7f);
		int ecg = coefficient[20];
		if(coefficient[20]<800 || coefficient[20]>1200){
			coefficient[20] = 1000;
		}
		Log.v("testAdjustCoefficient", "ecgdata:" + (coefficient[20] / 1000.0f)+",ecg:"+ecg);
		if(data.length > 23){
			Log.v("testAdjustCoefficient", "id:" + new String(data, 23, 12));
		}
	}
	
	public static byte[] getTimeByte(long date){

		// Time splits the instant in the default time zone. Its month is 0-based, hence the +1,
		// and the year is sent as its offset from YEAR.
		Time time = new Time();
        time.set(date);

        byte value[] = new byte[6];
        value[0] = (byte) (time.year - YEAR);//S时间是从2000年开始的
        value[1] = (byte)(time.month + 1);
        value[2] = (byte)(time.monthDay);
        value[3] = (byte)(time.hour);
        value[4] = (byte)(time.minute);
        value[5] = (byte)(time.second);
		return value;
	}

	public static long getTimeMill(short[] value){
		Time time = new Time();
        // Time.set takes second, minute, hour, day, month and year, so the device order is
        // reversed, the month is shifted back to 0-based and YEAR is added back.
        time.set(value[5], value[4], value[3], value[2], value[1] - 1, value[0] + YEAR);

        return time.toMillis(true);
	}
	
	static short[] parseFlashDataIds(byte[] data, int offset){
		if(!ByteStreamDecoder.checkPackageLens(data, offset, 8)){
			return null;
		}
		// Six values, each the low 7 bits of its byte.
		return new short[]{(short) (data[offset + 2] & 0x7f),
			(short) (data[offset + 3] & 0x7f),
			(short) (data[offset + 4] & 0x7f),
			(short) (data[offset + 5] & 0x7f),
			(short) (data[offset + 6] & 0x7f),
			(short) (data[offset + 7] & 0x7f)};
	}
	
	static byte[] buildPacket(byte type, byte[] data) {
		// Four framing bytes plus the payload. The length byte counts every byte after itself: six
		// payload bytes give a ten-byte packet with length 8.
		int len =  2 + 2 + data.length;
		byte[] packet = new byte[len];
		packet[0] = (byte) 0xff;
		packet[1] = (byte) (packet.length - 2);
		packet[2] = (byte) type;
		for (int i = 0; i < data.length; i++) {
			packet[3 + i] = data[i];
		}

		// Adds every byte from the length through the last payload byte, wrapping in a byte. For
		// the vector below, 08+01+12+04+10+6E+11+07 = 0xB5.
		byte checkSum = 0x00;
		for (int i = 1; i < packet.length - 1; i++) {
			checkSum += packet[i] & 0xff;
		}
		//FF 08 01 12 04 10 6E 11 07 B5
		
		//校验和为0xff时改为0xfe
		if(checkSum == (byte)0xff) {
			// This keeps the trailing byte from equalling the 0xff that opens every packet.
			checkSum  = (byte)0xfe;
		}
		packet[packet.length - 1] = (byte) checkSum;

		return packet;
	}
	
	public static void test(){
		// Builds the payload behind the expected hex logged next, then logs each built byte for
		// comparison.
		byte[] p = buildPacket((byte)0x01, new byte[]{18, 4, 16, 110, 17, 7});
		Log.v("checkSum", "FF 08 01 12 04 10 6E 11 07 B5");
		for(int i = 0; i<p.length; i++){
			Log.v("checkSum", "get:"+i+","+Integer.toHexString(p[i]));
		}
	}
	
	public static void testByte(){		
		// Checks the wrap-around: 3 + 200 + 50 + 30 = 283, and 283 & 0xff = 27.
		byte[] T = new byte[]{(byte) 0xff,0x03,(byte) 0xc8,0x32,0x1e};
		int checkSum = 0x0000;
		for(int i = 1; i<T.length; i++){
			checkSum += T[i] & 0xff;
			Log.v("checkSum", "checkSum:" + i +"," + checkSum);
		}

		Log.v("checkSum", "checkSum:283=" + (checkSum & 0xff) +",byte(283)=27");
	}

	/**
	 * True when data holds at least count bytes starting at offset.
	 */
	private static boolean hasBytes(byte[] data, int offset, int count){
		return data != null && offset >= 0 && count >= 0 && data.length - offset >= count;
	}

	/**
	 * Tests bit i of value. A zero or negative i tests bit 0.
	 */
	static boolean isBitSet(int i, byte value){
		byte flag;
		if(i > 0){
			flag = (byte) (1 << i); 
		}else{
			flag = 1;
		}
		return (value & flag & flag) == flag;
	}

	/**
	 * Bit 4 of the flag byte. getDirection reads bits 4 to 6 and getType reads bits 0 to 1, as
	 * parseDeviceInfo uses them.
	 */
	public static int getAccSample(int flag){
		return (flag >> 4 & 0x01);
	}

	public static int getDirection(int flag){
		return (flag >> 4 & 0x07);
	}

	/**
	 * Low four bits of the flag.
	 */
	public static int getFlash(int flag){
		return (flag & 0x0f);
	}

	public static int getType(int flag){
		return (flag & 0x03);
	}

}
