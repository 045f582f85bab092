/*
 * Wraps the native ECG analysis library for per-sample processing. init sets up the native
 * analyser and filters and resets the counters. EcgAnalysisResult then takes one sample frame per
 * call, runs it through ECG_main_proc, and builds an EcgAnalysisSimpleResult whenever an R wave is
 * flagged. The raw native array is converted into millisecond intervals and scaled amplitudes, and
 * the RAmplitude detector adds its two flags. The static helpers filter channels, derive heart
 * rate from RR lists, map type indices to labels and format a result as CSV.
 */
package test.com;

import android.util.Log;

import com.valbedor.common.Collector;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;

import java.util.LinkedList;

public class TestCallEcg {
	public static final boolean DEBUG_ECG_ANALYSIS_RESULTE = false;
	/**
	 * The constants are indices into the short array returned by ECG_main_proc. BASE (10) is also
	 * read as the baseline sample for amplitudes.
	 */
	public final static int BASE = 10;
	public final static int R_FLAG = 0;
	public final static int HR = 1;
	public final static int RR_INTV = 2;
	public final static int R_TYPE = 3;
	public final static int R_POS = 4;
	public final static int ST_LEVEL_F = 5;
	public final static int R_AMPLITUDE = 6;
	public final static int R_TOP = 7;
	public final static int ST_VAL = 8;
	public final static int WAVE_LONG_COUNT = 9;

	public final static int P_TOP = 11;
	public final static int Q_TOP = 12;
	public final static int S_TOP = 13;
	public final static int T_TOP = 14;

	public final static int PR_INTV = 15;
	public final static int QR_INTV = 16;
	public final static int RS_INTV = 17;
	public final static int RT_INTV = 18;
	public final static int PLR_INTV = 19;
	public final static int QLR_INTV = 20;
	public final static int RSR_INTV = 21;
	public final static int RTR_INTV = 22;
	public final static int QRS_INTV = 23;
	public final static int ECG_RHYTHM_TYPE = 24;
	
	public final static int CHECK_ECG_TIME_OUT = 5000;
	/**
	 * Indexed by R-wave type 0 to 7, where 0 maps to an empty label.
	 */
	static final String[] rwaveTypeNames = {
		"",
		"N", // Normal QRS
		"V", // Premature Ventricular Complex
		"S", // Premature Supraventricular Complex
		"L", // Left Bundle Branch Block
		"E", // Escape Beat
		"T", // T wave Max
		"U", // Unknown
	};

	/**
	 * Indexed by rhythm type 0 to 16 through getRhythmType.
	 */
	static final String[] rhythmTypeNames = {		
		"不是联律",
		"单发室早",
		"室早成对",
		"室速",
		"室性二联律",
		"室性三联律",
		"单发室上早",
		"室上早成对",    
		"室上速",  
		"室上性二联律",    
		"室上性三联律",     
		"停搏", 
		"房颤", 
		"室颤", 
		"心律不齐", 
		"心动过速", 
		"心动过缓", 
	};
	int sampleRate = 0;
	int filterQ = 2;
	RAmplitude rAmplitudeDetector = new RAmplitude();
	int rrCount = 0;
	boolean started = true;
	long rwaveCount = 0;
	float rPositionOffset=0;
	/**
	 * This stays false until warmupMs has elapsed since the first detected R wave. Until then,
	 * results carry a heart rate of 0 and both amplitude flags false.
	 */
	boolean warmedUp =false;
	
	boolean initialized=false;
	
	long warmupMs = 10000L;
	long startTimeMs = 0;

	/**
	 * Created on the first get() call and reused after that.
	 */
	static TestCallEcg instance = null;

	/**
	 * addRR keeps at most the 30 most recent RR values here and averages them.
	 */
	LinkedList<Short> rrList = new LinkedList<Short>();
	LinkedList<Short> pendingList = new LinkedList<Short>();
	public static TestCallEcg get() {
		if (instance == null) {
			instance = new TestCallEcg();	
		}
		return instance;
	}
	
	String version;
	//记录ecg数据的文件
	WriteByteToFile fileWriter = null;

	/**
	 * When the native library is missing, version stays null and ECG_getVersion returns null.
	 */
	public TestCallEcg() {
		if (!TestCallEcgActivity.libraryIsLoad()) {
			return;
		}
		version = ""+TestCallEcgActivity.ECG_getVersion();
		Log.d("TestCallEcgActivity", "ver:"+version);
	}
	public String ECG_getVersion(){
		return version;
	}
	
	/**
	 * The native filter is re-initialised right away, so a new Q takes effect without calling
	 * init.
	 */
	public void setFilterQ(int q){
		filterQ = q;
		ECG_Filter_init();
	}
	
	/**
	 * Native setup runs only when the library loaded, but the Java-side state is reset either way.
	 * startTimeMs returns to 0, and started set to true makes the next detected R restart the
	 * warm-up clock.
	 */
	public void init(int framerate){
		if (TestCallEcgActivity.libraryIsLoad()) {
			TestCallEcgActivity.ECG_init(framerate);
			TestCallEcgActivity.ECG_Ana_init();
			
			ECG_Filter_init();
		}
				
		
		initialized = true;
		warmedUp = false;
		this.sampleRate = framerate;
		started = true;
		rwaveCount= 0;
		// At 250 Hz the offset is 250/10*2 + 12 = 62 samples.
		rPositionOffset = getRpositionOffset(framerate);
		startTimeMs = 0;
		rAmplitudeDetector.init();
		synchronized (rrList) {
			rrList.clear();
			rrCount = 0;
		}
		synchronized (pendingList) {
			pendingList.clear();
		}
	}

	private void ECG_Filter_init(){
		TestCallEcgActivity.ECG_Filter_init(filterQ);
	}
	
	/**
	 * The selected leads are shifted by 2048 before the native call. rwaveCount rises on every
	 * call, including frames where no R wave is flagged, so it counts samples.
	 */
	public EcgAnalysisSimpleResult EcgAnalysisResult(short[] data_0) {
		if (!TestCallEcgActivity.libraryIsLoad()) {
			return null;
		}
		
		short ecgRaw[] = selectLeads(data_0);
		
		for(int i=0; i<ecgRaw.length; i++){
			ecgRaw[i] += 2048;
		}
		
		ecgRaw = TestCallEcgActivity.ECG_main_proc(ecgRaw);
		rwaveCount++;	

		// No R wave in this frame gives a null result.
		if(ecgRaw[R_FLAG] <= 0) return null;
		
		if(started){
			started = false;	
			startTimeMs = System.currentTimeMillis();
		}		
		if(!warmedUp){
			if(System.currentTimeMillis() - startTimeMs >= warmupMs){
				warmedUp = true;				
			}
		}
		
		// The cast truncates: rwaveCount 1000 with offset 62.0 gives a position of 938.
		long posCount= (long) (rwaveCount - rPositionOffset);
		
		short rhythm = ecgRaw[ECG_RHYTHM_TYPE];		
		
		short ramp_raw = ecgRaw[R_AMPLITUDE];
		float bitRange = Collector.getShareCollector().getmBitRange();
		// bitRange scales the raw amplitude and the result is divided by 1000: raw 400 with
		// bitRange 2.5 gives 1.0.
		float ramp_mV = bitRange * ramp_raw / 1000f;
		rAmplitudeDetector.addRAmplitude(ramp_mV, ecgRaw[RR_INTV]);
		
		boolean isT = false ;
		boolean isAmplitudeLow = false;
		
		short heartRate = 0;
		// The detector is fed before this check, so its buffers are already full by the end of
		// warm-up.
		if(warmedUp)
		{
			heartRate = ecgRaw[HR];
			isT = rAmplitudeDetector.isWrongR();
			isAmplitudeLow = rAmplitudeDetector.isAmplitudeLow();
		}
		
		EcgAnalysisSimpleResult result = new EcgAnalysisSimpleResult(posCount, 
				rwaveCount, 
				heartRate, 
				ecgRaw[RR_INTV], 
				ecgRaw[R_TYPE],
				ecgRaw[ECG_RHYTHM_TYPE]);
		
		result.setData(ecgRaw, bitRange, sampleRate);
		// bitRange is passed in as the amplitude scale factor k used by computeAmplitude.
		setEcgAnalysisSimpleResult(result, bitRange, sampleRate);
		result.isAmplitudeLow = isAmplitudeLow;
		result.isWrongR = isT;
		
		return result;
	}
	
	
	public static void setEcgAnalysisSimpleResult(EcgAnalysisSimpleResult result, float ramp_mV, int sampleRate){
		if(result == null) return;
		
		computeIntv(result,sampleRate);
		computeAmplitude(result, ramp_mV);	
	}
	
	private static void computeIntv(EcgAnalysisSimpleResult result,int samplerate){
		// Milliseconds per sample: at 250 Hz, acur is 4, so a native interval of 50 samples
		// becomes 200 ms.
		float acur = 1000f/samplerate;
		short[] arr = result.data;
		
		EcgAnalysisResultFileData earfd = result.earfd;
		earfd.Ptop_Rtop_Intv = (short)(arr[PR_INTV] * acur);
		earfd.Qtop_Rtop_Intv = (short)(arr[QR_INTV] * acur);
		earfd.Rtop_Stop_Intv = (short)(arr[RS_INTV] * acur);
		earfd.Rtop_Ttop_Intv = (short)(arr[RT_INTV] * acur);
		earfd.Pstart_Rtop_Intv = (short)(arr[PLR_INTV] * acur);
		earfd.Qstart_Rtop_Intv = (short)(arr[QLR_INTV] * acur);
		earfd.Rtop_Send_Intv = (short)(arr[RSR_INTV] * acur);
		earfd.Rtop_Tend_Intv = (short) (arr[RTR_INTV] * acur);
		//calculation
		earfd.QRS_Intv_ms = (short)(earfd.Qstart_Rtop_Intv+earfd.Rtop_Send_Intv);
		earfd.PR_Intv = (short)(earfd.Pstart_Rtop_Intv - earfd.Qstart_Rtop_Intv );
		earfd.rPositionMs = (short) (acur * result.packageIndex);
		earfd.rr = (short)(acur * result.rr);
	}
	
	private static void computeAmplitude(EcgAnalysisSimpleResult result, float floatPeakPosition_R){
		short[] arr = result.data;
		
		EcgAnalysisResultFileData earfd = result.earfd;
		// Slot 10 serves as the baseline. Each amplitude is its wave's value minus that baseline,
		// multiplied by k and truncated to short.
		short temp = arr[BASE * 1];
		earfd.rAmplitude = getAmplitude(amplitude(arr[BASE * 0 + R_AMPLITUDE], temp), floatPeakPosition_R);
		earfd.pAmplitude = getAmplitude(amplitude(arr[P_TOP], temp), floatPeakPosition_R);
		earfd.qAmplitude = getAmplitude(amplitude(arr[Q_TOP], temp), floatPeakPosition_R);
		earfd.sAmplitude = getAmplitude(amplitude(arr[S_TOP], temp), floatPeakPosition_R);
		earfd.tAmplitude = getAmplitude(amplitude(arr[T_TOP], temp), floatPeakPosition_R);
		earfd.stAmplitude = getAmplitude(amplitude(arr[BASE * 0 + ST_VAL], temp), floatPeakPosition_R);	
	}	
	

	/**
	 * Synchronized with init's clear. poll drops the oldest value once the list grows past 30.
	 */
	public int addRR(short rr){		
		synchronized (rrList) {
			rrList.add(rr);
			if(rrList.size() > 30){
				rrList.poll();
			}
			return calcHeartRate(rrList);
		}
	}

	public void clearRwaveLong(long len)		
	{
		rwaveCount = len; 
	}
	public long getCountRwaveLong()			
	{
		return rwaveCount;
	}
	

	/**
	 * One lead is copied into all three slots, and three leads are used as given. Eight leads give
	 * slots 0, 1 and 6. Any other length leaves all three as 0.
	 */
	static short[] selectLeads(short[] data){
		short[] ecgRaw = new short[3];
		if(data.length == 1){
			for(int i=0; i<ecgRaw.length; i++){
				ecgRaw[i] = data[0];
			}
		}else if(data.length == 3){
			for(int i=0; i<ecgRaw.length; i++){
				ecgRaw[i] = data[i];
			}			
		}else if(data.length == 8){
			ecgRaw[0] = data[0];
			ecgRaw[1] = data[1];
			ecgRaw[2] = data[6];
		}
		
		return ecgRaw;	
	}
	
	/**
	 * Returns the input untouched when the library is absent. Otherwise the notch filter runs
	 * first, then each enabled low-pass in the order 25, 35, 40, each working on the previous
	 * output.
	 */
	public static short[] call_runtime_filter(short[] data_filter,
			TestCallEcgActivity.POWER_LINE_FILTER filter, boolean enable_lp25,
			boolean enable_lp35, boolean enable_lp40) {
		if (!TestCallEcgActivity.libraryIsLoad()) {
			return data_filter;
		}
		if(filter != null){
			switch(filter){
			case _50HZ:				
				data_filter = TestCallEcgActivity.ECG_Sink_Filter(data_filter);
				break;
			case _60HZ:
				data_filter = TestCallEcgActivity.ECG_Filter_Notch_60Hz(data_filter);
				break;
			case NO:
				break;
			}
		}		
		
		if(enable_lp25)
			data_filter = TestCallEcgActivity.ECG_Lp_25Hz_Filter(data_filter);
		if(enable_lp35)
			data_filter = TestCallEcgActivity.ECG_Lp_35Hz_Filter(data_filter);
		if(enable_lp40)
			data_filter = TestCallEcgActivity.ECG_Lp_40Hz_Filter(data_filter);	
		
		return data_filter;
	}	


	/**
	 * RR values are treated as milliseconds: a mean of 800 gives 60000/800 = 75. An empty list, or
	 * one whose sum is at most zero, returns 0.
	 */
	static int calcHeartRate(LinkedList<Short> rrList){		
		int length = rrList.size();
		float mean = 0;
		for(short rr: rrList){
			mean += rr;
		}
		if(mean <= 0) return 0;
		
		mean /= length;
		return (int)(1000f / mean * 60f);
	}
	
	public static String getRwaveType(int index){
		assert index >= 0 && index <= 7; 	
		return rwaveTypeNames[index];
	}
	
	public static String getRhythmType(int index){
		assert index >= 0 && index <= 16; 	
		return rhythmTypeNames[index];
	}

	
	/**
	 * This changes the caller's list. It drops the first two entries and then keeps only the last
	 * ten, so 15 entries become 13 and then 10.
	 */
	public static int countHr(LinkedList<Short> rrList){
		if(rrList == null) return 0;
		
		//移除最前面两个
		rrList.poll();
		rrList.poll();
		
		if(rrList.isEmpty()){
			return 0;
		}
		
		int rm = rrList.size() - 10;
		if(rm < 0) rm = 0;
		for(int i=0; i<rm; i++){
			rrList.poll();
		}
		
		return calcHeartRate(rrList);
	}

	/**
	 * Writes 22 fields, each followed by a comma, so the line ends with a trailing comma.
	 */
	String formatResult(EcgAnalysisResultFileData earfd){
		if (earfd == null) {
			return null;
		}
		String ret = new StringBuffer()
		.append(earfd.rPositionPoint).append(",")
		.append(earfd.heartRate).append(",")
		.append(earfd.rr).append(",")
		.append(earfd.rType).append(",")
		.append(earfd.rAmplitude).append(",")
		.append(earfd.stAmplitude).append(",")
		
		.append(earfd.pAmplitude).append(",")
		.append(earfd.qAmplitude).append(",")
		.append(earfd.sAmplitude).append(",")
		.append(earfd.tAmplitude).append(",")
		
		.append(earfd.Ptop_Rtop_Intv).append(",")
		.append(earfd.Qtop_Rtop_Intv).append(",")
		.append(earfd.Rtop_Stop_Intv).append(",")
		.append(earfd.Rtop_Ttop_Intv).append(",")
		
		.append(earfd.Pstart_Rtop_Intv).append(",")
		.append(earfd.Qstart_Rtop_Intv).append(",")
		.append(earfd.Rtop_Send_Intv).append(",")
		.append(earfd.Rtop_Tend_Intv).append(",")
		
		.append(earfd.rhythm).append(",")
		.append(earfd.QRS_Intv_ms).append(",")
		.append(earfd.PR_Intv).append(",")
		.append(earfd.rPositionMs).append(",")
		.append("").toString();	

		
		return ret;
	}
	
	
	public void createFile(String filename){
	}
	
	public void fileClose(){
		if(fileWriter!= null){
			fileWriter.close();
		}
	}

	public void writeECG_ANALYSIS_RESULT(EcgAnalysisSimpleResult ecgRaw){
	}
	
	public static short amplitude(short r, short base){
		return (short) (r - base);
	}
	
	public static short getAmplitude(short signal, float k) {
		return (short) (signal * k);
	}	
	
	private float getRpositionOffset(int frequency)
	{
		// Two samples per tenth of the rate plus 12, matching the offset example for 250 Hz.
		float result = frequency / 10f * 2f + 12f;
		return result;
	}
	
	public static int rr2ms(int rr, int sampleRate)
	{
		// 50 samples at 250 Hz give 200 ms. The result is truncated to int.
		float result = rr * (1000f / sampleRate);
		return (int) result;
	}
}
