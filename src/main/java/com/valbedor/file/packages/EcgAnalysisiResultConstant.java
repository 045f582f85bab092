/*
 * Holds the one-byte tags that EcgAnalysisResultPackageEncode writes before each field of an
 * analysis record. It also holds two lookup tables that turn R-wave type codes and rhythm codes
 * into display strings. Every tag value in this class is distinct.
 */
package com.valbedor.file.packages;

/**
 * 数据常量
 * 
 */
public class EcgAnalysisiResultConstant {

	  /**
	   * A new tag must not reuse any value already in this class, because the tag value alone
	   * marks which field follows it.
	   */
	  public static final byte COUNT_R_POS = 0;               //记录心电文件R的位置
      public static final byte HR = 1;	                     //心电率
      public static final byte RR_INTV = 2;               //记录心电文件左右R波点的时间间隔
    
      
      /**
       * This tag is declared int, unlike the others; writeByte takes an int, so the encoder needs
       * no cast.
       */
      public static final int ECG_RHYTHM_TYPE=24;
      public static final byte R_TYPE	= 3; // r波形态

      public static final byte ST_LEVEL_F = 5;
    

      public static final byte R_POS = 4;	                 //记录心电文件R的位置
      public static final byte R_AMPLITUDE = 6;	                 //R波幅值
      public static final byte ST_VAL=8;                 //ST电平值

      public static final byte R_TOP = 7;
      public static final byte P_TOP = 11;
      public static final byte Q_TOP = 12;
      public static final byte S_TOP = 13;
      public static final byte T_TOP = 14;
      public static final byte PR_INTV = 15;
      public static final byte QR_INTV = 16;
      public static final byte RS_INTV = 17;
      public static final byte RT_INTV = 18;
      public static final byte PLR_INTV = 19;
      public static final byte QLR_INTV = 20;
      public static final byte RSR_INTV = 21;
      public static final byte RTR_INTV = 22;

      /**
       * Tags 32 to 34 mark the millisecond fields that the encoder appends after the rhythm byte.
       */
      public static final byte QRS_INTV_MS = 32;
      public static final byte PLR_QLR_INTV_MS = 33;
      public static final byte COUNT_R_POS_MS = 34;
      public static final byte WAVE_LONG_COUNT = 9;
    

      
      public static final byte AF_STATE = 36;              //心律失常分析结果
      public static final byte BASE = 10;
      public static final byte QRS_INTV = 23;             //记录QRS波时间间隔
	    
	  
	  /* R 波型态 */
	  final static String[] R_WAVE_TYPES = {
	          " " ,  "", "", "", "", 
	          "", "", "" };  

	  /**
	   * Valid codes are 0 to 7. The assert runs only when assertions are enabled; otherwise an
	   * out-of-range code throws ArrayIndexOutOfBoundsException.
	   */
	  public static String getRwaveType(int type) {
	    assert(type >= 0 && type <= 7);
	    return R_WAVE_TYPES[type];
	  }
	  
	  /* 心律失常分析结果 */
	  final static String[] RHYTHM_TYPES = {
	          "", "", "", "",
	          "", "", "", "", "",
	          "", "", "", "",
	          "", "", "",  "" };

	  /**
	   * Codes 0 to 16 index the 17 entries, and out-of-range codes behave as in getRwaveType.
	   */
	  public static String getRhythmType(int type) {
	    assert(type >= 0 && type <= 16);
	    return RHYTHM_TYPES[type];
	  }
	  
	  
	  
	  
}
