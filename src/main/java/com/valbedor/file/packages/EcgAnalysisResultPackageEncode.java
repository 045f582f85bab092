/*
 * Serializes one ECG analysis result into a package tagged PACKAGE_ID_ECG_ANALYSIS_RESULT. The
 * constructor fixes the package id through the inherited setId. Each call to
 * addEcgAnalysisResultData appends one record to the inherited output while holding the buffer
 * lock. A record is a fixed sequence of fields, each a one-byte tag from
 * EcgAnalysisiResultConstant followed by its value as a byte, a short, or a pair of 15-bit shorts.
 * Calls may repeat, adding one record each.
 */
package com.valbedor.file.packages;

import java.io.IOException;

/**
 * 心电分析结果
 * 
 *
 */
public class EcgAnalysisResultPackageEncode extends DataPackageMaker {
	public EcgAnalysisResultPackageEncode() {
		super();
		this.setId(PackageId.PACKAGE_ID_ECG_ANALYSIS_RESULT);
	}
	
	/**
	 * Fields are written in the order below, not in tag-number order: tag 0, then 3, 1, 2, 6, 8,
	 * 11 and onward.
	 */
	public void addEcgAnalysisResultData(EcgAnalysisResultFileData mEcgAnalysisResultFileData) {
		// Locking the inherited buffer keeps this record's bytes from interleaving with other
		// writers that take the same lock.
		synchronized (this.buffer) {
			try {
				
		            
		          short arr[];
		          dataOutput.writeByte(EcgAnalysisiResultConstant.COUNT_R_POS);
		          // The sample index is cut to 30 bits and split by intTo2Short, so 40000 goes out
		          // as the shorts 1 and 7232.
		          arr = PackageAble.intTo2Short(mEcgAnalysisResultFileData.rPositionPoint);
		          dataOutput.writeShort(arr[0]);
		          dataOutput.writeShort(arr[1]);
		          
		          // writeByte keeps only the low 8 bits of its argument, and the same holds for
		          // rhythm and afState below.
		          dataOutput.writeByte(EcgAnalysisiResultConstant.R_TYPE);
		          dataOutput.writeByte(mEcgAnalysisResultFileData.rType);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.HR);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.heartRate);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.RR_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.rr);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.R_AMPLITUDE);
		          // Only an amplitude of exactly -1 is changed, and it is stored as 0; other
		          // values, including other negatives, are written unchanged.
		          if (mEcgAnalysisResultFileData.rAmplitude== -1)// -1 加一个单位长度后写入
		            dataOutput.writeShort(mEcgAnalysisResultFileData.rAmplitude + 1);
		          else
		            dataOutput.writeShort(mEcgAnalysisResultFileData.rAmplitude);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.ST_VAL);			              
		          dataOutput.writeShort(mEcgAnalysisResultFileData.stAmplitude);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.P_TOP);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.pAmplitude);
		           
		          dataOutput.writeByte(EcgAnalysisiResultConstant.Q_TOP);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.qAmplitude);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.S_TOP);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.sAmplitude);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.T_TOP);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.tAmplitude);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.PR_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Ptop_Rtop_Intv);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.QR_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Qtop_Rtop_Intv);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.RS_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Rtop_Stop_Intv);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.RT_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Rtop_Ttop_Intv);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.PLR_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Pstart_Rtop_Intv);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.QLR_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Qstart_Rtop_Intv);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.RSR_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Rtop_Send_Intv);

		          dataOutput.writeByte(EcgAnalysisiResultConstant.RTR_INTV);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.Rtop_Tend_Intv);

		          // ECG_RHYTHM_TYPE is declared int, and its value 24 fits in the tag byte.
		          dataOutput.writeByte(EcgAnalysisiResultConstant.ECG_RHYTHM_TYPE);
		          dataOutput.writeByte(mEcgAnalysisResultFileData.rhythm);

			        // 添加心律失常分析结果
			        // 分析结果毫秒单位
		          dataOutput.writeByte(EcgAnalysisiResultConstant.QRS_INTV_MS);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.QRS_Intv_ms);
		          
		          // The PR_Intv field is written under the tag PLR_QLR_INTV_MS.
		          dataOutput.writeByte(EcgAnalysisiResultConstant.PLR_QLR_INTV_MS);
		          dataOutput.writeShort(mEcgAnalysisResultFileData.PR_Intv);
		          
		          // This uses the same 30-bit split as the sample position at the start of the
		          // record.
		          dataOutput.writeByte(EcgAnalysisiResultConstant.COUNT_R_POS_MS);
		          arr = PackageAble.intTo2Short(mEcgAnalysisResultFileData.rPositionMs);
		          dataOutput.writeShort(arr[0]);
		          dataOutput.writeShort(arr[1]);
		          
		          dataOutput.writeByte(EcgAnalysisiResultConstant.AF_STATE);
		          dataOutput.writeByte(mEcgAnalysisResultFileData.afState);
			        // end 心律失常
			      

					           
			} catch (IOException e) {
				// The failure is only printed, so the caller gets no signal, and any fields
				// already written stay in the output.
				e.printStackTrace();
			}
		}
	}

}
