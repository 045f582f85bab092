package com.valbedor.param.ecg;

/**
 * Ecg模块功能常量，保存通道数据中Tag类型值的定义等
 */
public class EcgConstant {
	public static final byte ECG_1 = (byte)0x00;
	public static final byte ECG_3 = (byte)0x01;
	public static final byte ECG_8 = (byte)0x02;
	public static final byte ECG_4 = (byte)0x03;
	/**
	 * BAT has the same value, 0x03, as ECG_4.
	 */
	public static final byte BAT = (byte)0x03;
	public static final byte BAT_TEMP = (byte)0x04; 
	public static final byte BAT_ACC = (byte)0x05;
	public static final byte BAT_TEMP_ACC = (byte)0x06;
	public static final byte TIMER = (byte)0x07;
	public static final byte ECG_1_LONG = (byte)0x08;
	public static final byte DEVICE_TOUCH_MARK_EVENT = (byte)0x09;
	public static final byte STREAM_MSG = (byte)0x0A;
	public static final byte RECORD_ID = (byte)0x0B;
	public static final short ECG_BASELINE = 2048;
	public static final int HR = 0x10;
	public static enum BTA_DATA_TYPE{
		NO(-1),BAT(EcgConstant.BAT),BAT_TEMP(EcgConstant.BAT_TEMP),BAT_ACC(EcgConstant.BAT_ACC),BAT_TEMP_ACC(EcgConstant.BAT_TEMP_ACC);    
		public final int nativeInt;
		BTA_DATA_TYPE(int i){ nativeInt = i;}
	};
	public static enum ECG_TYPE{
		/**
		 * Each constant's code is also its row in LeadString: ECG_1 uses row 0, ECG_3 row 1, ECG_8
		 * row 2 and ECG_4 row 3.
		 */
		ECG_1(EcgConstant.ECG_1),ECG_3(EcgConstant.ECG_3),ECG_4(EcgConstant.ECG_4),ECG_8(EcgConstant.ECG_8);
		final int leadIndex;
		private ECG_TYPE(int i) { 
	        leadIndex = i;
	    }  
		public int getType(){
			return leadIndex;
		}
		
		/**
		 * Returns the displayed channel count, not the code. ECG_4 gives 8 and ECG_8 gives 12,
		 * which match the result lengths of ecg4to8 and ecg8to12.
		 */
		public static int getChannelNum(ECG_TYPE type){
			switch (type) {
			case ECG_1:
				return 1;
			case ECG_3:
				return 3;
			case ECG_4:
				return 8;
			case ECG_8:
				return 12;
			default:
				return -1;
			}
		}
		
		public static String[] getEcgTypeLeadTitle(ECG_TYPE type){
			return LeadString[type.getType()];
		}
	};
	
	public static short[] ecg8to12(short[] data){
		short[]result = new short[12];
		short va = data[0];
		short vb = data[1];
		result[0] = data[0];
		result[1] = data[1];
		result[6] = data[2];
		result[7] = data[3];
		result[8] = data[4];
		result[9] = data[5];
		result[10] = data[6];
		result[11] = data[7];
		result[2] = (short)(vb-va);//3
		result[3] = (short)( -(va+vb)/2);
		result[4] = (short)( va - vb/2);
		result[5] = (short)( vb - va/2);		
		return result;
	}
	
	/**
	 * Uses the same derivation, with the two chest leads placed at indexes 6 and 7.
	 */
	public static short[] ecg4to8(short[] data){
		short[]result = new short[8];
		short va = data[0];
		short vb = data[1];
		result[0] = data[0];
		result[1] = data[1];
		result[6] = data[2];
		result[7] = data[3];
		result[2] = (short)(vb-va);//3
		result[3] = (short)( -(va+vb)/2);
		result[4] = (short)( va - vb/2);
		result[5] = (short)( vb - va/2);
		return result;
	}
	public static short[] ecg8to12(short[] data,short baseLine){
		short[]result = new short[12];
		int va = data[0]-baseLine;
		int vb = data[1]-baseLine;
		result[0] = data[0];
		result[1] = data[1];
		result[6] = data[2];
		result[7] = data[3];
		result[8] = data[4];
		result[9] = data[5];
		result[10] = data[6];
		result[11] = data[7];
		result[2] = (short)(vb-va + baseLine);//3
		result[3] = (short)( -(va+vb)/2 + baseLine);
		result[4] = (short)( va - vb/2 + baseLine);
		result[5] = (short)( vb - va/2 + baseLine);
		return result;
	}
	public static final String[][]LeadString = new String[][]{
		{"ECG"},{"II","V1","V5"},
		{"I","II","III","aVR","aVL","aVF","V1","V2","V3","V4","V5","V6"}
		,{"I","II","III","aVR","aVL","aVF","V1","V5"}};
}
