/*
 * Holds the report-type codes, the lead labels and static helpers that derive extra lead values
 * from the first two channels. ECG_REPORT_TYPE wraps the byte codes 0 to 3, which are also the row
 * indexes into LeadString, so getEcgTypeLeadTitle and EcgLayout.getTags depend on that order
 * staying aligned. The conversion helpers copy the input channels into fixed output slots and fill
 * slots 2 to 5 from a difference and halved combinations of channels 0 and 1, cast back to short.
 */
package com.valbedor.paper.layout;

public class EcgReportConstant {

	/**
	 * Each code equals the index of the matching LeadString row.
	 */
	public static final byte ECG_1 = 0X00;
	public static final byte ECG_3 = 0X01;
	public static final byte ECG_4 = 0X02;
	public static final byte ECG_8 = 0X03;


	/**
	 * 通道布局
	 */
	public enum CHANNEL_LAYOUT{
		/**
		 * 均等分布
		 */
		UniformDistribution,
		/**
		 * 自定布局
		 */
		Custom

	}
	
	
	
	
	public enum ECG_REPORT_TYPE{
		ECG_1(EcgReportConstant.ECG_1),ECG_3(EcgReportConstant.ECG_3),ECG_4(EcgReportConstant.ECG_4),ECG_8(EcgReportConstant.ECG_8),;
		final int type ;
		ECG_REPORT_TYPE(int _tmp){
			type = _tmp;
		}
		public int getType(){
			return type;
		}
		
		/**
		 * These counts equal the lengths of the LeadString rows: 1, 7, 8 and 12.
		 */
		public static int getChannelNum(ECG_REPORT_TYPE type){
			
			switch (type) {
			case ECG_1:
				return 1;
			case ECG_3:
				return 7;
			case ECG_4:
				return 8;
			case ECG_8:
				return 12;
			}
			// No current constant reaches this, since all four have a case above.
			return -1;
		}
		
		public static String[] getEcgTypeLeadTitle(ECG_REPORT_TYPE type){
			return LeadString[type.getType()];
		}
	}

	/**
	 * 各种类型心电的标签值
	 */
	public static final String[][] LeadString = {
		{"ECG"},
		{"I","II","III","aVR","aVL","aVF","V1"},
		{"I","II","III","aVR","aVL","aVF","V1","V5"},
		{"I","II","III","aVR","aVL","aVF","V1","V2","V3","V4","V5","V6"}
	};

	/**
	 * The same values as the local offset array in EcgLayout.init8Static, used as cumulative y
	 * steps.
	 */
	public static float[] offsetarray_12 = {28,16,10,3,15,15,5,11,19,18,16,15};
	
	public static short[] getOtherLead(short Lead_1, short Lead_2) {

		// Worked example with 100 and 300: Lead_3 = 200, AVR = -400 / 2 = -200, AVL = 100 - 150 =
		// -50, AVF = 300 - 50 = 250. Division truncates toward zero, and the short cast wraps
		// values outside the short range.
		short Lead_3 = (short) (Lead_2 - Lead_1);
		short AVR = (short) (-(Lead_1 + Lead_2) / 2);
		short AVL = (short) (Lead_1 - Lead_2 / 2);
		short AVF = (short) (Lead_2 - Lead_1 / 2);
		return new short[] { Lead_3, AVR, AVL, AVF };
	}
	
	/**
	 * 3通道转换为7通道
	 * @param ecg3Data
	 * @return
	 */
	public static short[]  ecg3to7(short[] ecg3Data) {
		// Output layout: slots 0 and 1 copy inputs 0 and 1, slot 6 takes input 2, and slots 2 to 5
		// are derived. The input needs at least 3 entries.
		short[] ecg7 = new short[7];
		short Lead_1 = ecg3Data[0];
		short Lead_2 = ecg3Data[1];
		ecg7[0]=ecg3Data[0];
		ecg7[1]=ecg3Data[1];
		ecg7[6]=ecg3Data[2];
		short Lead_3 = (short) (Lead_2 - Lead_1);
		ecg7[2]=Lead_3;
		short AVR = (short) (-(Lead_1 + Lead_2) / 2);
		ecg7[3]=AVR;
		short AVL = (short) (Lead_1 - Lead_2 / 2);
		ecg7[4]=AVL;
		short AVF = (short) (Lead_2 - Lead_1 / 2);
		ecg7[5]=AVF;
		
		return ecg7;
	}
	
	/**
	 * 4通道转换为8通道
	 * @param ecg4Data
	 * @return
	 */
	public static short[]  ecg4to8(short[] ecg4Data) {
		// Same as ecg3to7, except inputs 2 and 3 go to slots 6 and 7, so the input needs at least
		// 4 entries.
		short[] ecg8 = new short[8];
		short Lead_1 = ecg4Data[0];
		short Lead_2 = ecg4Data[1];
		ecg8[0]=ecg4Data[0];
		ecg8[1]=ecg4Data[1];
		ecg8[6]=ecg4Data[2];
		ecg8[7]=ecg4Data[3];
		short Lead_3 = (short) (Lead_2 - Lead_1);
		ecg8[2]=Lead_3;
		short AVR = (short) (-(Lead_1 + Lead_2) / 2);
		ecg8[3]=AVR;
		short AVL = (short) (Lead_1 - Lead_2 / 2);
		ecg8[4]=AVL;
		short AVF = (short) (Lead_2 - Lead_1 / 2);
		ecg8[5]=AVF;
		
		return ecg8;
	}
	
	/**
	 * 8通道转换为12通道
	 * @param ecg8Data
	 * @return
	 */
	public static short[] ecg8to12(short[] ecg8Data,short baseline) {
		short[] ecg12=new short[12];
		
		// The baseline is removed before deriving and added back after, while copied channels keep
		// it. With baseline 2048 and inputs 2148 and 2348: Lead_3 = 2248, AVR = 1848, AVL = 1998,
		// AVF = 2298.
		int Lead_1 = ecg8Data[0]-baseline;
		int Lead_2 = ecg8Data[1]-baseline;
		ecg12[0]=ecg8Data[0];
		ecg12[1]=ecg8Data[1];
		ecg12[6]=ecg8Data[2];
		ecg12[7]=ecg8Data[3];
		ecg12[8]=ecg8Data[4];
		ecg12[9]=ecg8Data[5];
		ecg12[10]=ecg8Data[6];
		ecg12[11]=ecg8Data[7];
		
		short  Lead_3=(short)((Lead_2-Lead_1)+baseline);
		ecg12[2] = Lead_3;

		short AVR=(short)(-(Lead_1+Lead_2)/2+baseline);
		ecg12[3]= AVR;

		short AVL = (short)(Lead_1-Lead_2/2+baseline);
		ecg12[4]= AVL;
		
		short AVF = (short)(Lead_2 - Lead_1/2+baseline);
		ecg12[5]= AVF;

		return ecg12;
	}
	
	/**
	 * 8通道转换为12通道
	 * @param ecg8Data
	 * @return
	 */
	public static short[] ecg8to12(short[] ecg8Data) {
		// Gives the same results as the baseline overload with baseline 0; inputs 2 to 7 fill
		// slots 6 to 11, so the input needs 8 entries.
		short[] ecg12=new short[12];
		
		short Lead_1 = ecg8Data[0];
		short Lead_2 = ecg8Data[1];
		ecg12[0]=ecg8Data[0];
		ecg12[1]=ecg8Data[1];
		ecg12[6]=ecg8Data[2];
		ecg12[7]=ecg8Data[3];
		ecg12[8]=ecg8Data[4];
		ecg12[9]=ecg8Data[5];
		ecg12[10]=ecg8Data[6];
		ecg12[11]=ecg8Data[7];
		
		short  Lead_3=(short)(Lead_2-Lead_1);
		ecg12[2] = Lead_3;

		short AVR=(short)(-(Lead_1+Lead_2)/2);
		ecg12[3]= AVR;

		short AVL = (short)(Lead_1-Lead_2/2);
		ecg12[4]= AVL;
		
		short AVF = (short)(Lead_2 - Lead_1/2);
		ecg12[5]= AVF;

		return ecg12;
	}
	
	
	

}
