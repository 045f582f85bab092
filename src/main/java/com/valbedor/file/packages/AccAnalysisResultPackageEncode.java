/*
 * Appends one accelerometer analysis record, as tag-value fields, to the inherited buffer of a
 * package with id 25. The byte layout matches what AccAnalysisResultPackageDecode reads.
 */
package com.valbedor.file.packages;

import java.io.IOException;

public class AccAnalysisResultPackageEncode extends DataPackageMaker 
{
	public AccAnalysisResultPackageEncode() 
	{
		this.setId((byte) 25);
	}

	public void addAccAnalysisResult(
			int motionState
    		,int intensity
    		,int pacerate
    		,int step
    		,int totalstep
    		)
	{
		// Locks the same buffer that flushBytes locks, so a record is never split across two
		// packages.
		synchronized (buffer) 
		{
			try 
			{
				dataOutput.writeByte(AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_MOTION_STATE);
				// writeByte keeps the low 8 bits and writeShort the low 16, so a pacerate of 70000
				// is stored as 4464.
				dataOutput.writeByte(motionState);
				dataOutput.writeByte(AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_PACERATE);
				dataOutput.writeShort(pacerate);
				dataOutput.writeByte(AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_INTENSITY);
				// Four-byte values go out as two shorts, element 0 first.
				short[] tmp = PackageAble.intTo2Short(intensity);
				dataOutput.writeShort(tmp[0]);	
				dataOutput.writeShort(tmp[1]);
				dataOutput.writeByte(AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_STEP);
				dataOutput.writeByte(step);	
				dataOutput.writeByte(AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_TOTAL_STEP);
				tmp = PackageAble.intTo2Short(totalstep);
				dataOutput.writeShort(tmp[0]);	
				dataOutput.writeShort(tmp[1]);	
									
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

}
