/*
 * Combines the six package listener interfaces (acc analysis, acc data, ECG analysis, ECG data,
 * event and temperature) so one object can receive every decoded callback.
 */
package com.valbedor.file;

import com.valbedor.file.packages.AccAnalysisResultListener;
import com.valbedor.file.packages.AccDataListener;
import com.valbedor.file.packages.EcgAnalysisResultListener;
import com.valbedor.file.packages.EcgDataListener;
import com.valbedor.file.packages.EventListener;
import com.valbedor.file.packages.TempDataListener;

public interface FileListener extends AccAnalysisResultListener,
		AccDataListener, EcgAnalysisResultListener,
		EcgDataListener , EventListener,
		TempDataListener {

}
