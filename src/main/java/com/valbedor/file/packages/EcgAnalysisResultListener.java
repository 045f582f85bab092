/*
 * Receives one decoded ECG analysis record per payload.
 */
package com.valbedor.file.packages;

public interface EcgAnalysisResultListener 
{
	void addEcgAnalysisResultData(EcgAnalysisResultFileData data);
}
