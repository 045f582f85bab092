/*
 * Receives device ECG packages, battery, temperature, acceleration, touch and lead-off events,
 * plus analysis callbacks from an EcgAndActivitySignalProcessor, and writes each as a typed entry
 * into one 60000-slot DataStructBuffer tagged with the current packageNum. ECG packages are
 * filtered, optionally baseline-rebuilt and inverted, stored, and one sample of each is fed to the
 * signal processor, whose results come back through ecgCallback. packageNum advances only on ECG
 * packages, so other entries share the number of the next ECG package. While recording, init arms
 * a file-start marker that the next ECG package writes and reports through DataWriterCallback;
 * this re-arms after each hour of ECG.
 */
package com.valbedor.common.buffer;

import android.util.Log;

import com.calnenex.accelerate.AccDirection;
import com.calnenex.process.SignalProcessorBaseLineS;
import com.calnenex.sdk.SdkHelper;
import com.callalio.ucarerg.process.EcgAndActivitySignalProcessor;
import com.valbedor.common.Collector;
import com.valbedor.common.FileParametersTools;
import com.valbedor.file.FileRecord;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;
import com.valbedor.param.ecg.EcgConstant;

import test.com.TestCallEcg;
import test.com.TestCallEcgActivity;

public class DataWriter implements EcgAndActivitySignalProcessor.EcgAndActivityCallback, DataListener.DeviceDataInput {
	private WriteAble writer;
	private Collector collector;

	private TestCallEcg mTestCallEcgActivity = null;
	/**
	 * Package type used for ECG entries, derived from the collector's ECG type.
	 */
	private byte ecgPackageId = -1;
	private long ecgcount = 0;
	private long accCount = 0;
	private boolean init = false;
	private boolean startRecord = false;

	private long startTime = 0;

	/**
	 * Incremented once per stored ECG package; every other entry is tagged with its current value.
	 */
	private long packageNum = 0;
	private long lastEcgAnalysisResultArriveTime = 0;

	/**
	 * Seconds of ECG since the last file start, counted from packageNum.
	 */
	private int fileSeconds = 0;
	private DataWriterCallback ecgAnalysisStartCallback;
	private boolean f_25hz = false;
	private boolean f_35hz = false;
	private boolean f_40hz = false;
	private boolean isOpenBaseLineRebuild = false;
	private boolean isOpenReverse = false;
	private TestCallEcgActivity.POWER_LINE_FILTER plf = TestCallEcgActivity.POWER_LINE_FILTER.NO;

	private DataStructBuffer mDataObjectBuffer;
	private EcgAndActivitySignalProcessor mSignalProcessor = new EcgAndActivitySignalProcessor();
	private SignalProcessorBaseLineS mSignalProcessorBaseLineS = new SignalProcessorBaseLineS();

	private FileRecord record;
	private long lastWriteOneEcgData = 0;

	public DataWriter() {
		super();
		// Registering this routes processor results back into accCallback, ecgCallback,
		// noiseCallback and rangeCallback.
		mSignalProcessor.setEcgAndActivityCallback(this);

		collector = Collector.getShareCollector();
		mSignalProcessorBaseLineS.set(collector.getmEcgSamplingFrequency(), getChannelNum(collector.getmEcgType()));

		ecgPackageId = FileParametersTools.getEcgPackageId(collector.getmEcgType());

		mDataObjectBuffer = new DataStructBuffer(60000);
		writer = mDataObjectBuffer;

		mTestCallEcgActivity = TestCallEcg.get();
		mTestCallEcgActivity.init(collector.getmEcgSamplingFrequency());

		initLpFilter();
	}

	/**
	 * Types not listed, including ECG_1, give 1 channel.
	 */
	private int getChannelNum(EcgConstant.ECG_TYPE ecgType) {
		int channelNum = 1;
		switch (ecgType) {
		case ECG_1:
			break;
		case ECG_3:
			channelNum = 3;
			break;
		case ECG_4:
			channelNum = 4;
			break;
		case ECG_8:
			channelNum = 8;
			break;
		}
		return channelNum;
	}

	/**
	 * Re-reads the shared collector and reapplies sampling rates, package type and channel count;
	 * call after the collector's settings change.
	 */
	public void changeCollector() throws Exception {
		collector = Collector.getShareCollector();
		mTestCallEcgActivity.init(collector.getmEcgSamplingFrequency());
		mSignalProcessor.setEcgSample(collector.getmEcgSamplingFrequency());
		mSignalProcessor.setAccSample(collector.getmExtSamplingFrequency());
		ecgPackageId = FileParametersTools.getEcgPackageId(collector.getmEcgType());
		mSignalProcessorBaseLineS.set(collector.getmEcgSamplingFrequency(), getChannelNum(collector.getmEcgType()));
	}

	public void setThreshoid(int velleyweight) {
		mSignalProcessor.setThreshoid(velleyweight);
	}

	/**
	 * Empties the buffer, which also disables reads on it until readOpen, and resets both signal
	 * processors.
	 */
	public void clear() {
		initEcgAnalysis();
		mDataObjectBuffer.clear();
		mSignalProcessor.clear();
		mSignalProcessorBaseLineS.clear();
	}

	public void setDataWriterCallback(DataWriterCallback callback) {
		ecgAnalysisStartCallback = callback;
	}

	/**
	 * startRecord must be set before initAnalysis, which returns early when not recording; init is
	 * then armed so the next ECG package writes the file-start marker carrying the new FileRecord.
	 */
	public void startRecord(long isBackground, String path) {
		startRecord = true;
		startTime = System.currentTimeMillis();
		lastAccReportTime = 0;
		record = new FileRecord(isBackground, path);
		initAnalysis();
	}
	public void stopRecord() {
		startTime = 0;
		accCount = 0;
		lastAccReportTime = 0;
		startRecord = false;
		record = null;
	}
	public synchronized void initAnalysis() {
		if (!startRecord)
			return;
		fileSeconds = 0;
		if (!init)
			init = true;
	}
	
	public void initEcgAnalysis() {

	}
	/**
	 * Runs at the end of every ECG package but acts only when init is armed; it resets the sample
	 * counters, writes the record as a marker entry, passes its package number and slot to
	 * newFileStart, then disarms.
	 */
	synchronized void writeFileStartPackage() {
		if (!init)
			return;
		mTestCallEcgActivity.init(collector.getmEcgSamplingFrequency());
		LastPackage lp = new LastPackage();
		ecgcount = 0;
		accCount = 0;
		int position = mDataObjectBuffer.write(packageNum, - 16777215, record);
		lp.lastPackageNum = packageNum;
		lp.position = position;

		if (ecgAnalysisStartCallback != null) {
			ecgAnalysisStartCallback.newFileStart(lp);
			Log.d(getClass().getSimpleName(), "addEcgAnalysisStartPackage---newFileStart");
		}

		init = false;
	}

	public ReadAble getReadAble() {
		return mDataObjectBuffer;
	}

	/**
	 * Filter and rebuild switches are cached here from the SDK and are only refreshed by calling
	 * this again.
	 */
	public void initLpFilter() {
		SdkHelper sdk = SdkHelper.getSdk();
		f_25hz = sdk.isF_25hz();
		f_35hz = sdk.isF_35hz();
		f_40hz = sdk.isF_40hz();
		plf = sdk.getPlf();
		isOpenBaseLineRebuild = sdk.isOpenBaseLineRebuild();
		isOpenReverse = sdk.isOpenReverse();
	}

	public void writeOneEcgData(final short[] ecgs) {
		// The mains notch and low-pass settings read by initLpFilter apply to every sample.
		short[] data = TestCallEcg.call_runtime_filter(ecgs, plf, f_25hz, f_35hz, f_40hz);
		boolean isOpenBaseLine = false;
		if (isOpenBaseLineRebuild) {
			// The copy keeps the filter output unchanged, since rebuildBaseline shifts values in
			// place.
			short[] temp = new short[data.length];
			System.arraycopy(data, 0, temp, 0, data.length);
			data = rebuildBaseline(temp);
			isOpenBaseLine = true;
		}
		// A null from the baseline rebuild drops the whole package: nothing is stored and
		// packageNum does not advance.
		if (data == null)
			return;
		if (isOpenReverse) {
			if (!isOpenBaseLine) {
				short[] temp = new short[data.length];
				System.arraycopy(data, 0, temp, 0, data.length);
			}
			data = reverseEcgWave(data);
		}
		mDataObjectBuffer.write(packageNum, ecgPackageId, data);
		// Only one sample per package reaches the analyzer, the second channel when there are at
		// least two, offset by 2048.
		int mECG1 = data.length > 1 ? (int) (data[1]) : (int) (data[0]);
		mSignalProcessor.addEcgData((short) (mECG1 + 2048));	
		++packageNum;
		++ecgcount;
		// At a sampling frequency of 250, fileSeconds increases when packageNum reaches 250, 500
		// and so on; at 3600 it resets and initAnalysis re-arms init, so writeFileStartPackage
		// below writes a new file marker in this same call.
		if (packageNum % collector.getmEcgSamplingFrequency() == 0) {
			fileSeconds++;
			if (fileSeconds >= 60 * 60) {
				fileSeconds = 0;
				initAnalysis();
			}
		}
		checkNoRR();
		writeFileStartPackage();
	}

	private void checkEcgResult(EcgAnalysisSimpleResult mEcgAnalysisSimpleResult) {
		// Any non-null result refreshes the timestamp that checkNoRR watches.
		if (mEcgAnalysisSimpleResult != null) {
			lastEcgAnalysisResultArriveTime = System.currentTimeMillis();
			addEcgAnalysisResult(mEcgAnalysisSimpleResult);
		}
		lastWriteOneEcgData = System.currentTimeMillis();
	}

	/**
	 * If no analysis result arrived for over 5 seconds, the analyzer is reset, its R-wave history
	 * cleared up to ecgcount and a null result passed on, which sets heartRate to 0; the first
	 * call only starts the clock.
	 */
	private void checkNoRR() {
		if (lastEcgAnalysisResultArriveTime == 0) {
			lastEcgAnalysisResultArriveTime = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - lastEcgAnalysisResultArriveTime > 5
				* 1000) {// 心电分析结果历史
			mTestCallEcgActivity.init(collector.getmEcgSamplingFrequency());
			mTestCallEcgActivity.clearRwaveLong(ecgcount);
			addEcgAnalysisResult(null);
			lastEcgAnalysisResultArriveTime = System.currentTimeMillis();
		}
	}

	@Override
	public void addEcgData(short[] fecgData) {
		writeOneEcgData(fecgData);
	}

	@Override
	public void addBattery(final int value) {
		mDataObjectBuffer.write(packageNum, -16777216, new Short((short) value));
	}

	/**
	 * The RR interval is converted to milliseconds using the ECG sampling frequency before
	 * storing; a null result is passed to the buffer with null data under the same type 23.
	 */
	public void addEcgAnalysisResult(EcgAnalysisSimpleResult mEcgAnalysisSimpleResult) {
		if (mEcgAnalysisSimpleResult != null) {
			short mEcgAnalysisResultRR = (short) (TestCallEcg.rr2ms(mEcgAnalysisSimpleResult.rr,
					collector.getmEcgSamplingFrequency()));
			heartRate = mEcgAnalysisSimpleResult.heartRate;
			mEcgAnalysisSimpleResult.setRRms(mEcgAnalysisResultRR);
			mDataObjectBuffer.write(packageNum, 23, mEcgAnalysisSimpleResult);
		} else {
			Log.d(getClass().getSimpleName(), "addEcgAnalysisResult--  null   packageNum=" + packageNum);
			mDataObjectBuffer.write(packageNum, 23, null);

			heartRate = 0;
		}
	}

	@Override
	public void addTemperature(short mTemperature) {
		mDataObjectBuffer.write(packageNum, 21, new Short(mTemperature));
	}

	@Override
	public void addAccelerate(short accX, short accY, short accZ) {
		// Oriented values from AccDirection go to the buffer while the raw axes go to the signal
		// processor.
		short[] acc = AccDirection.getShareAccDirection().data(accX, accY, accZ);
		mDataObjectBuffer.write(packageNum, 22, acc);
		mSignalProcessor.addAccData(accX, accY, accZ);
		accCount++;
		long currentTime = System.currentTimeMillis();
		if (startTime == 0) {
			startTime = currentTime;
		}
		if (currentTime - lastAccReportTime > 1000) {
			lastAccReportTime = currentTime;

		}
	}

	@Override
	public void touchEvent() {
		mDataObjectBuffer.write(packageNum, -16777214, null);
	}

	private short[] reverseEcgWave(short[] ecg) {
		if (ecg == null) {
			return null;
		}
		for (int i = 0; i < ecg.length; i++) {
			ecg[i] = (short) reverseEcg(ecg[i]);
		}
		return ecg;
	}

	/**
	 * Shifts samples up by 2048 for the baseline processor and back down afterwards; returns null
	 * when the first processed sample is not positive.
	 */
	private short[] rebuildBaseline(short[] ecg) {
		for (int i = 0; i < ecg.length; i++) {
			ecg[i] = (short) (ecg[i] + 2048);
		}
		ecg = mSignalProcessorBaseLineS.deletBastline(ecg);
		if (ecg[0] <= 0) {
			return null;
		}
		for (int i = 0; i < ecg.length; i++) {
			ecg[i] = (short) (ecg[i] - 2048);
		}
		return ecg;
	}

	int[] resultHolder = new int[1];

	/**
	 * Same 2048 offset per sample; a non-positive result yields 32767 instead of null.
	 */
	private short rebuildBaseline(short ecg) {
		int rebuilt = mSignalProcessor.deletBastline(ecg + 2048, delet);
		if (rebuilt > 0) {
			ecg = (short) (rebuilt - 2048);
		} else {
			ecg = 32767;
		}
		return ecg;
	}

	private int reverseEcg(short ecg) {

		return -ecg;
	}

	private int heartRate = 0;
	private int motionState = 0;
	private int motionIntensity = 0;
	private int motionHeartRate = 0;
	private int motionRR = 0;

	public void callback(int[] ecgData, double[] eccData, int[] accData, double accOriginX, double accOriginY,
			double accOriginZ, double accRotationX, double accRotationY) {
	}

	private int[] delet = new int[2];

	/**
	 * Filters each channel row separately into a new outer array.
	 */
	public static short[][] call_runtime_filter(short[][] ecg, TestCallEcgActivity.POWER_LINE_FILTER plf, boolean f_40hz, boolean f_35hz,
			boolean f_25hz) {
		short[][] temp = new short[ecg.length][];
		for (int i = 0; i < ecg.length; i++) {
			temp[i] = TestCallEcg.call_runtime_filter(ecg[i], plf, f_25hz, f_35hz, f_40hz);
		}
		return temp;
	}

	/**
	 * Runs each row through the analyzer and keeps the last non-null result; returns null if no
	 * row produced one.
	 */
	public EcgAnalysisSimpleResult EcgAnalysisResult(final short[][] fecgData) {
		EcgAnalysisSimpleResult mEcgAnalysisSimpleResult = null;
		for (int i = 0; i < fecgData.length; i++) {
			EcgAnalysisSimpleResult temp = mTestCallEcgActivity.EcgAnalysisResult(fecgData[i]);
			if (temp != null) {
				mEcgAnalysisSimpleResult = temp;
			}
		}
		return mEcgAnalysisSimpleResult;
	}

	private boolean isLeadOff = false;

	@Override
	public void leadOff(boolean isLeadOff) {
		// Only state changes are written, so repeated reports of the same lead state add no
		// entries.
		if (this.isLeadOff != isLeadOff) {
			this.isLeadOff = isLeadOff;
			mDataObjectBuffer.write(packageNum, - 16777213, isLeadOff);
		}
	}

	private long lastAccReportTime = 0;

	@Override
	public void accCallback(double[] acc) {
		mDataObjectBuffer.write(packageNum, 25, acc);
	}

	@Override
	public void ecgCallback(EcgAnalysisSimpleResult mEcgAnalysisSimpleResult, int[] params, int[] spo2) {
		checkEcgResult(mEcgAnalysisSimpleResult);

		// The SpO2 pair is stored only when its first value is positive; spo2 then needs at least
		// two elements.
		if (spo2[0] > 0) {
			mDataObjectBuffer.write(packageNum, 251, new int[] { spo2[0], spo2[1] });
		}
	}

	@Override
	public void noiseCallback(int noise) {
		mDataObjectBuffer.write(packageNum, 252, new int[] { noise });
	}

	@Override
	public void noise(int noise) {

	}

	@Override
	public void rangeCallback(int range) {
		mDataObjectBuffer.write(packageNum, 253, new int[] { range });
	}

	@Override
	public void range(int range) {

	}


	/**
	 * newFileStart receives the package number and slot of the file-start marker, so readers can
	 * locate it in the buffer.
	 */
	public static interface DataWriterCallback {

		void newFileStart(LastPackage lp);

		void changeFile();
	}
}
