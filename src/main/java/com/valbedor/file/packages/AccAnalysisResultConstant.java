/*
 * Holds the field tags that prefix each value in an accelerometer analysis payload, together with
 * the motion-state codes and their display names.
 */
package com.valbedor.file.packages;

public class AccAnalysisResultConstant {
	// 1Hz
	// 运动状态 类型看下面
	public static final byte ACC_ANALYSIS_TYPE_MOTION_STATE = 0x00;
	// 强度 无需解码，直接使用short2int
	public static final byte ACC_ANALYSIS_TYPE_INTENSITY = 0x01;
	// 步频(步/分钟)
	public static final byte ACC_ANALYSIS_TYPE_PACERATE = 0x02;
	// 该秒内的步数
	public static final byte ACC_ANALYSIS_TYPE_STEP = 0x03;
	// 该终端该天到目前计步数
	public static final byte ACC_ANALYSIS_TYPE_TOTAL_STEP = 0x04;

	public static final byte ACC_ANALYSIS_TYPE_SAMPLE_RATE_1HZ = 0x00;
	
	
	
	public static final int TYPE_WALK = 1;
	public static final int TYPE_STAND_SIT = 2;
	public static final int TYPE_RUN = 3;
	public static final int TYPE_LIE = 4;
	public static final int TYPE_FALL_DOWN = 5;
	
	/**
	 * Indexed by the TYPE_ codes; slot 0 is an empty placeholder.
	 */
	public final static String typename[]={"" ,"走", "站/坐", "跑", "躺", "摔倒"};

	
	/**
	 * Only codes 1 through 5 map to a name; 0, negatives and larger codes give an empty string.
	 */
	public static String  getTypeName(int type){
		int l = typename.length;
		if(type>0 && type<l)
			return typename[type];
		return "";
	}
}
