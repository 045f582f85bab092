/*
 * Receives one decoded set of accelerometer analysis values per payload.
 */
package com.valbedor.file.packages;

public interface AccAnalysisResultListener
{
	void addAccAnalysisResult(int motionState
    		,int intensity
    		,int pacerate
    		,int step
    		,int totalstep
    		);
}
