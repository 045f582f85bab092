/*
 * Decodes and checks packet bodies, and converts the decoded values. Each decode method takes the
 * buffer and the offset of a packet's length byte; the type byte follows it, then the data, and
 * the checksum sits at offset plus length. A method returns null when the length byte differs from
 * the size it expects or when checkSum fails, and otherwise returns a short array of the fields.
 * Static helpers rebuild record ids, scale temperature, ECG and acceleration values, and derive
 * twelve ECG leads from eight.
 */
package com.valbedor.protocol.bytestream;

import android.util.Log;

/**
 * 解码
 */
public class ByteStreamDecoder {
	public static final byte PU0					=0x00; //Pace Unfiltered, single		
	public static final byte PU1					=0x04; //Pace Unfilterer, duplex  
	public static final byte LL0  					  = 3; //ECG Limb Lead, single 	          
	public static final byte LL1  					  =  7; //ECG Limb Lead, duplex 	
	public static final byte LR0  					  =  1; //ECG Lead Right, single 	       
	public static final byte LR1  					  =  5; //ECG Lead Right, duplex 	
	public static final byte PD0  					  =  2; //Pace Diffrential, single		 
	public static final byte PD1  					  =  6; //Pace Diffrential, duplex 	
	public static final byte BAT 					  =  3; //Battery 					 
	public static final byte TIMER 					  =  7; //Timer 					
	public static final byte BAT_TEMP 				  =  4; //Temperature 				
	public static final byte ACC 					  = 14; //Accelerometer 			
	public static final byte BAT_ACC  				  =  5; //Battery + Accelerometry 
	public static final byte BAT_TEMP_ACC 			  =  6; //Temperature + Accelerometry	
	public static final byte RECORD_ID 				  = 11; //Current Record ID 		 
	public static final byte ECG_1 					  =  0; //Single 12-bit ECG Channel
	public static final byte ECG_1_LONG 			  =  8; //Single 12-bit ECG Channel
	public static final byte ECG_3 					  =  1; //Three 12-bit ECG Channels
	public static final byte ECG_8 					  =  2; //Eight 12-bit ECG Channels
	public static final byte ECG_4 					  = 12; //Four Channels 12-bit Data
	public static final byte ECG_1_8 				  = 15; //The data of one channel with the source of one ECG_8. 
	public static final byte STREAM_MSG  				= 10; //stream msg to present device'
	public static final byte DEVICE_TOUCH_MARK_EVENT  				=9 ; //touch with human 
	
	public static final int HR						  = 16 ; //heart rate
 
	/**
	 * Midpoint of the 12-bit range 0..4095; int8to12 uses it as the default zero level.
	 */
	public static final short ECG_BASELINE = 2048 ; // 12 bit 
	
	
	
	/**
	 * Accepts only length 3 (length, type, one data byte, then the checksum) and returns {1} on a
	 * good checksum without reading the data byte.
	 */
	protected static short[] decodeSingleFlag(byte[] buff,int offset){
		if(!checkPackageLens(buff, offset,3)){ // 如果数据长度不对， 返回空的
			return null ;
		}
		if(checkSum(buff, offset)){
			short[] values = new short[1] ;
			values[0] = 1 ;
			return values ;
		}
		return null ;
	}
	

	
	/**
	 * Same length-3 layout; returns the data byte as unsigned, 0..255.
	 */
	protected static short[] decodeSingleByte(byte[] buff,int offset){
		if(!checkPackageLens(buff, offset,3)){ // 如果数据长度不对， 返回空的
			return null ;
		}
		if(checkSum(buff, offset)){
			short[] values = new short[1] ;
			values[0] = (short)(buff[(2 + offset)] & 0x00FF) ;
			return values ;
		}
		return null ;
	}
	
	/**
	 * Length 5: three data bytes, each kept to its low 7 bits, so each value is 0..127.
	 */
	protected static short[] decodeThreeSevenBit(byte[] buff,int offset){
		if(!checkPackageLens(buff, offset,5)){ // 如果数据长度不对， 返回空的
			return null ;
		}
		short[] values = null ;
		if(checkSum(buff, offset)){
			values = new short[3] ;
			values[0] = (short)(buff[(2 + offset)] & 0x7F) ;
			values[1] = (short)(buff[(3 + offset)] & 0x7F) ;
			values[2] = (short)(buff[(4 + offset)] & 0x7F) ;
		}
		return values ;
		
	}

	/**
	 * Length 5: the first data byte as a signed value, then a 14-bit unsigned value built from the
	 * next two bytes.
	 */
	protected static short[] decodeByteAndPair(byte[] buff,int offset){
		if(!checkPackageLens(buff, offset,5)){ // 如果数据长度不对， 返回空的
			return null ;
		}
		if(checkSum(buff, offset)){
			short[] values = new short[2] ;
			values[0] = buff[(2 + offset)] ;
			values[1] = (short)decodeUnsigned14(buff[(3+ offset)],buff[(4 + offset)]) ; 
			return values ;
		}
		return null ;
	}
	
	/**
	 * The length byte must equal 2 per channel plus 2, so 8 channels need 18. Pair i sits at
	 * offset+2+2i and offset+3+2i and becomes a signed ECG value.
	 */
	protected static short[] decodeTwelveBitArray(byte[] buff,int offset,int channelNum){
		int dataLen = channelNum*2 + 2 ;
		if(!checkPackageLens(buff, offset,dataLen)){
			return null ;
		}
		if(checkSum(buff, offset)){
			short[] values = new short[channelNum] ;
			for(int i= 0; i<values.length; i++){
				values[i] = (short)decodeEcgValue(buff[(i*2 + 1+ offset +1)],buff[(i*2 + 1+ offset + 2)]);
			}
			return values ;
		}
		return null ;
	}
	
	/**
	 * True if the high byte of any channel has bit 5 set; decodeEcgValue masks that bit out, so it
	 * is read only here. No length or checksum check is made.
	 */
	protected static boolean hasFlaggedValue(byte[] buff,int offset,int channelNum){
		for(int i= 0; i<channelNum; i++){
			byte flag = buff[(i*2 + 1+ offset +1)];
			if (isFlagBitSet(flag)) {
				return true ;
			}
		}
		return false ;
	}


	/**
	 * Compares the unsigned length byte with the expected count.
	 */
	public static boolean checkPackageLens(byte[] buff,int offset,int packageLen){
		int lenth = (buff[offset] & 0x00FF) ;
		if(lenth == packageLen){
			return true ; 
		}
		return false ;
	}
	
	/**
	 * Sums the length byte and each byte after it up to the checksum, wrapping modulo 256 in a
	 * byte, and fails at once on any 0xFF. A sum of 0xFF becomes 0xFE, so a valid checksum byte is
	 * never 0xFF either. Example: 03 10 05 sums to 0x18, which must equal the next byte.
	 */
	public static boolean checkSum(byte[] buff,int offset){
		int length = (buff[offset] & 0x00FF) ;
		byte inputSum = buff[(length + offset)];
		byte checkSum = 0;
		for (int i = 0; i < length; i++) {
			if(buff[(i + offset)] == (byte) 0xFF){ // 包内出现包头， 直接退出
				Log.v("ByteStreamDecoder", "checkSum data["+(i + offset)+"]="+(buff[(i + offset)] & 0x00FF));
				return false ; 
			}
			checkSum += (buff[(i + offset)] & 0x00FF);
		}
		if(checkSum == -1){
			checkSum = -2 ;
		}
		if (checkSum == inputSum) {
			return true;
		} 
		Log.v("ByteStreamDecoder", "checkSum checkSum="+(checkSum & 0x00FF)+",inputSum="+(inputSum & 0x00FF));
		for (int i = 0; i < length; i++) {
			Log.v("ByteStreamDecoder", "checkSum data["+i+"]="+(buff[(i + offset)] & 0x00FF));
		}
		return false;
	}
	
	/**
	 * Length 8: six data bytes copied as signed values.
	 */
	protected static short[] decodeSixRawValues(byte[] buff,int offset){
		if(!checkPackageLens(buff, offset,8)){
			return null ;
		}
		if(checkSum(buff, offset)){
			short[] values = new short[6] ;
			int dataStart = 2 + offset ;
			for(int i= 0; i<values.length; i++){
				values[i] = buff[i+dataStart];
			}
			return values ;
		}
		return null ;
	}
	
	/**
	 * Length 11: after the type byte come one signed byte, a 14-bit value from data bytes 1 and 2,
	 * then three 10-bit values from the byte pairs 3-4, 5-6 and 7-8.
	 */
	protected static short[] decodeMixedRecord(byte[] buff,int offset){
		if(!checkPackageLens(buff, offset,11)){
			return null ;
		}
		if(checkSum(buff, offset)){
			short[] values = new short[5] ;
			int dataStart = 2 + offset ;
			values[0] = buff[dataStart + 0] ;
			values[1] = (short)decodeUnsigned14(buff[(dataStart + 1)],buff[(2 + dataStart)]);
			for(int i= 0; i<3; i++){
				values[i+2] = (short)decodeUnsigned10(buff[(i*2 + 3+ dataStart )], buff[(i*2 + 4 + dataStart)]) ;
			}
			return values ;
		}
		return null ;
	}
	
	/**
	 * Length 8: three 10-bit values (3 high bits, 7 low bits) from the byte pairs that start two
	 * bytes past offset.
	 */
	protected static short[] decodeThreeTwelveBit(byte[] buff,int offset){
		if(!checkPackageLens(buff, offset,8)){
			return null ;
		}
		if(checkSum(buff, offset)){
			short[] values = new short[3] ;
			int dataStart = 2+0;
			for(int i= 0; i<values.length; i++){
				values[i] = (short)ByteStreamDecoder.decodeUnsigned10(
						buff[(i * 2 + dataStart + offset)],
						buff[(i * 2 + dataStart + offset + 1)]);
			}
			return values ;
		}
		return null ;
	}
	
	/**
	 * Masks each id to 21 bits and writes it as three 7-bit bytes, high byte first; 300 becomes 0,
	 * 2, 44.
	 */
	public static byte[] encodeRecordIdData(int startID, int endID) {
		byte[] data = new byte[6];
		startID = startID & 2097151;
		endID = endID & 2097151;
		data[0] = (byte) (startID >> 14 & 127);
		data[1] = (byte) (startID >> 7 & 127);
		data[2] = (byte) (startID & 127);
		data[3] = (byte) (endID >> 14 & 127);
		data[4] = (byte) (endID >> 7 & 127);
		data[5] = (byte) (endID >> 0 & 127);
		
		StringBuffer sbuff = new StringBuffer() ;
		sbuff.append("ids:");
		for(int i= 0;i<data.length;i++){
			sbuff.append(i+","+data[i]+";");
		}

		return data;
	}
	
	public static float vectorSum(float x, float y, float z) {
		return (float)Math.sqrt(x * x + y * y + z * z);
	}
	
	/**
	 * 由三个 7 位字节组合成 record id
	 * @param highByte
	 * @param baseByte
	 * @param lowByte
	 * @return record id
	 */
	public static int rebuildRecordIdData(short highByte,short baseByte,short lowByte){
		// Reverses encodeRecordIdData: 0, 2, 44 gives 2<<7 plus 44, which is 300. Each part keeps
		// only its low 7 bits.
		return ((int)(highByte & 127) << 14)& 0xFFFFFFFF | ((int)(baseByte & 127) << 7)& 0xFFFFFFFF | ((int)(lowByte & 127) << 0)& 0xFFFFFFFF;
	}
	
	/**
	 * 
	 * @param temp .1 degrees
	 * @param lowCalibation0c
	 * @param hightCalibation0c
	 * @return
	 */
	public static int rejustTemp(int temp, short[] lowCalibation0c,short[] hightCalibation0c){		
		// 501 is returned unchanged, and it is also the result for any reading outside both
		// calibrated bands, such as 452 to 3498.
		if(temp == 501){
			return 501 ;
		}
		// The edge readings 3499 and 3801 are pulled in to 3500 and 3800. The table index is
		// temp/10 - 350, so 3657 uses entry 15 and the table needs 31 entries.
		if(temp >= 3499 && temp <=3801){// high temperature
			if(temp == 3499 ){
				temp = 3500 ;
			}
			if(temp == 3801 ){
				temp = 3800 ;
			}
			if(temp >= 3500 && temp <=3800){
				int offsetIndex = temp/ 10 - 350;
				if(hightCalibation0c != null){
					temp = (short)(temp + hightCalibation0c[offsetIndex]) ;
				}
			}
		}else{// 低温
			// Low band: 249 and 451 are pulled in to 250 and 450, and only 250..449 are adjusted,
			// with index temp/10 - 25. So 372 uses entry 12 and the table needs 20 entries.
			if(temp < 249 || temp > 451){
				return 501 ;
			}
			if(temp == 249 ){
				temp = 250 ;
			}
			if(temp == 451 ){
				temp = 450 ;
			}
			if(temp >= 250 && temp <450){
				int offsetIndex = temp/ 10 - 25;
				if(lowCalibation0c != null){
					temp = (short)(temp + lowCalibation0c[offsetIndex]) ;
				}
			}
		}
		return temp ;
	}
	
	static float toFahrenheit(float temp) {
		return temp * 9.0F / 5.0F + 32.0F;
	}
	

	/**
	 * 6 high bits and 7 low bits give 0..16383; decodeUnsigned10 keeps 3 high bits and gives
	 * 0..1023.
	 */
	static int decodeUnsigned14(byte b0, byte b1) {
		return (b0 & 63) << 7 | b1 & 127;
	}

	static int decodeUnsigned10(byte b0, byte b1) {
		return (b0 & 7) << 7 | b1 & 127;
	}
	

	
	
	/**
	 * Readings 0..999 are read as tenths and 1000..5010 as hundredths, so 365 and 3650 both give
	 * 36.5; any other value gives 0. In Fahrenheit, 36.5 becomes 97.7.
	 */
	public static float floatTemp(int temp,boolean isCelsius){ 
		float ftemp = 0 ;
		if(temp >= 0 && temp <1000){
			ftemp =  temp/10f ;
		}else if(temp >=1000 && temp <=5010){ // Special 0C 
			ftemp = temp/100f ;
		}else{
			ftemp = 0 ;  
		}
		if(isCelsius){
			return ftemp ;
		}
		return toFahrenheit(ftemp) ;
	}
	
	
	/**
	 * 5 high bits and 7 low bits give 0..4095, shifted by 2048 to -2048..2047; the bytes 0x10 and
	 * 0x00 give 0.
	 */
	static int decodeEcgValue(byte b0, byte b1) {
		int value = ((b0 & 31) << 7 | b1 & 127) - 2048;
		return value ;
	}
	
	/**
	 * 1050 gives 1.05.
	 */
	public static float floatEcgAdjustCoefficient(short adjust){  //校准系数
		return adjust/1000f ;
	}
	
	/**
	 * @param s ecg 数据 
	 * @param rate 校准系数
	 * @return 校准后的数据
	 */
	public static short[] ecgDataReadjust(short[] s ,float rate){
		short[] outputs = new short[s.length] ;
		for(int i= 0; i< outputs.length ;i++){
			// Each sample is scaled and rounded into a new array; the cast to short wraps any
			// result beyond the short range.
			outputs[i] = (short) Math.round(s[i]*rate) ;
		}
		return outputs ;
	}
	
	static boolean isFlagBitSet(byte b) {
		return (b >> 5 & 1) == 1;
	}
	
	public static final float DEFALUT_BIT_ACC_VALUE = 0.0039f ;
	/**
	 * 
	 * @param acc
	 * @param BIT_ACC_VALUE
	 * @return value 
	 */
	public static float floatAcc(int acc,float BIT_ACC_VALUE){
		// With the default 0.0039 per step, 256 gives about 1.0.
		return acc * BIT_ACC_VALUE ;
	} 
	
	public static short[] int8to12(short[] inputs){
		return int8to12(inputs,ByteStreamDecoder.ECG_BASELINE) ;
	}
	

	
	/**
	 * Needs at least 8 inputs. The first two are copied and, minus the baseline, give outputs 2 to
	 * 5; inputs 2..7 move to outputs 6..11. With baseline 2048, inputs 2148 and 2248 give 2148,
	 * 1898, 2048 and 2198, and each halving truncates toward zero.
	 */
	public static short[] int8to12(short[] inputs,short baseline){
		short[] outputs = new short[12] ;
		int lead2 = (int) (inputs[0]-baseline) ; ; //lead I
		int lead3 = (int) (inputs[1]-baseline) ; ;//lead II
		outputs[0] = inputs[0] ;
		outputs[1] = inputs[1] ;
		//------------------------
		outputs[6] = inputs[2] ;
		outputs[7] = inputs[3] ;
		outputs[8] = inputs[4] ;
		outputs[9] = inputs[5] ;
		outputs[10] = inputs[6] ;
		outputs[11] = inputs[7] ;
		//------------------------
		outputs[2] =(short)( (lead3-lead2)+baseline) ; //lead III
		outputs[3] = (short)( -((lead2+lead3)/2)+baseline) ; //aVR
		outputs[4] = (short)( (lead2-(lead3/2))+baseline) ; //aVL
		outputs[5] = (short)( (lead3-(lead2/2))+baseline); //aVF
		return outputs ;
	}
	
	public static void test(){
	}
}
