/*
 * Wraps a SignalProcessorHelper that it registers itself with as SignalProcessorOutput: ECG
 * samples and accelerometer readings go in, and the helper's results come back through the
 * callback methods. In ecgCallback, each beat is turned into an EcgAnalysisSimpleResult by
 * getResult, with R amplitude tracked by RAmplitude. That result, the noise, range and activity
 * values are then passed to a single optional EcgAndActivityCallback. Accelerometer readings may
 * pass through a moving average, then through AccDirection, before the helper receives them. The
 * sampling settings are kept in fields so that initSP can rebuild the helper with the same
 * configuration.
 */
package com.callalio.ucarerg.process;

import android.util.Log;

import com.calnenex.accelerate.AccDirection;
import com.calnenex.accelerate.AccRawDataMovingAverage;
import com.calnenex.process.SignalProcessorEcg;
import com.calnenex.process.SignalProcessorHelper;
import com.calnenex.process.SignalProcessorOutput;
import com.valbedor.common.Collector;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;

import test.com.RAmplitude;
import test.com.TestCallEcg;

public class EcgAndActivitySignalProcessor implements SignalProcessorOutput {	
	
	/** ECG处理器 **/	
	private com.calnenex.process.SignalProcessorHelper mSignalProcessor ;
    
	/**
	 * Counts every ECG sample added since construction or clear(); getResult treats it as the
	 * current sample position and subtracts a beat's bias from it to place the beat.
	 */
	private long countEcgInput;
	
	/** 加速度数据有效 **/
	private boolean hasAccData = false;
	/**
	 * When true, addAccData sends the axes to the helper without the AccDirection result; when
	 * false, the direction output is used.
	 */
	private boolean noChange = false;
	private AccRawDataMovingAverage mAccMovingAverage;
	/**
	 * When true, each reading is first replaced by the moving average kept in mAccMovingAverage.
	 */
	private boolean averageAcc = false;
	/**
	 * height, weight and age reach the helper only inside setAccSample for rates 25 or 50, so
	 * changing them has no effect until that call.
	 */
	private int height=175;
	private int weight=60;
	private int age=60;
	private int ecgSample=200;
	private int accSample=50;
	private RAmplitude mRAmplitude;
	private EcgAndActivityCallback callback;

	/**
	 * The helper's output is set before any data arrives so its callbacks reach this object; acc
	 * rate 0 starts with accelerometer input disabled.
	 */
	public EcgAndActivitySignalProcessor() {
		mAccMovingAverage = new AccRawDataMovingAverage();
		mSignalProcessor =new SignalProcessorHelper();
		mSignalProcessor.setOutput(this);
		countEcgInput = 0;
		mRAmplitude = new RAmplitude();
		mRAmplitude.init();
		try {
			setEcgSample(200);
			setAccSample(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setEcgAndActivityCallback(EcgAndActivityCallback callback){
		this.callback = callback;
	}
	
	public int getVersion(){
		return mSignalProcessor.getVersion();
	}
	
	public void addEcgData(short ecgData){
		mSignalProcessor.addEcgData(ecgData);
		countEcgInput++;
	}
	
	/**
	 * Returns the same three axes that are given to the helper, each shifted into the 0..1023
	 * range by accTo512.
	 */
	public short[] addAccData(short x,short y,short z) {
		if (averageAcc) {
			mAccMovingAverage.addAcc(x, y, z);		
			short[] v = mAccMovingAverage.getAcc();
			x = v[0];
			y = v[1];
			z = v[2];
		}
		short[] direction =  AccDirection.getShareAccDirection().data(x, y, z);
		short[] acc = new short[3];
		if(noChange){
			acc[0] = accTo512(x);
			acc[1] = accTo512(y);
			acc[2] = accTo512(z);		
			fillAccData(x, y, z);
		}else{
			acc[0] = accTo512(direction[0]);
			acc[1] = accTo512(direction[1]);
			acc[2] = accTo512(direction[2]);
			
			fillAccData(direction[0], direction[1], direction[2]);
		}
		return acc;
	}

	/**
	 * Adds 512 and keeps the low 10 bits, so values wrap into 0..1023: -512 gives 0, 0 gives 512,
	 * and 600 gives 1112 & 0x3ff = 88.
	 */
	public short accTo512(short v) {
		return (short)((v+512) & 0x3ff);
	}
	private void fillAccData(short x, short y, short z) {
		 mSignalProcessor.addAccData(x, y, z);		
	}
	
	public void setThreshoid(int max){
		 mSignalProcessor.setThreshoid(max);
	}
	
	public void setEcgSample(int sample) throws Exception {
		Log.d("EcgAndActivitySignalProcessor", "---setEcgSample--- sample:" + sample);
		// Any rate other than 200 or 500 is ignored without error, and the previous rate stays in
		// effect.
		if (sample == 200 || sample == 500) {
			ecgSample = sample;
			mSignalProcessor.setEcgSample(ecgSample);
		}
	}
	
	public void setAccParam(int height, int weight, int age){
		this.height=height;
		this.weight=weight;
		this.age=age;
	}

	/**
	 * Rates 25 and 50 enable accelerometer input and push the stored body parameters before the
	 * rate; 0, 1 and 5 disable it; any other value throws.
	 */
	public void setAccSample(int sample) throws Exception {
		switch (sample) {
		case 0: // 无加速度

			hasAccData = false;
			accSample = 0;
			break;
		case 25: // 25采样率/s
		case 50: // 50采样率/s
			accSample = sample;
			hasAccData = true;
			mSignalProcessor.setAccParam(height, weight, age);
			mSignalProcessor.setAccSample(accSample);
			break;
		case 1:
			hasAccData = false;
			accSample = 0;
			break;
		case 5:

			hasAccData = false;
			accSample = 0;
			break;
		default:
			throw (new Exception("accSampleSetError  unknow param accSample="
					+ sample));
		}
		Log.d("EcgAndActivitySignalProcessor", "---setAccSample--- sample:" + sample);
	}
	
	/**
	 * Clears only the helper; unlike clear(), it keeps the ECG sample count and the moving-average
	 * history.
	 */
	public void recycle(){
		mSignalProcessor.clear();
	}
	
	public void clear(){
		mSignalProcessor.clear();
		countEcgInput =0;
		mAccMovingAverage.clear();
	}
	
	/**
	 * Clears the old helper, replaces it with a fresh one and reapplies the stored ECG and acc
	 * rates; countEcgInput is not reset here.
	 */
	public void initSP(){
		mSignalProcessor.clear();
		mSignalProcessor = new  SignalProcessorHelper();
		mSignalProcessor.setOutput(this);
		mRAmplitude.init();
		try {
			setEcgSample(ecgSample);
			setAccSample(accSample);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the library version from a temporary 200 Hz SignalProcessorEcg, which is cleared
	 * afterwards, and returns it as "so:" followed by the number.
	 */
	public static String Version(){
		StringBuffer sb = new StringBuffer();
		SignalProcessorEcg ecgSignalProcessor = new SignalProcessorEcg(200);
		int v = ecgSignalProcessor.getVersion();
		ecgSignalProcessor.clear();
		sb.append("so:");
		sb.append( ""+v );  
		
		return sb.toString();
	}
	public int ver(){
		return mSignalProcessor.getVersion();
	}


	@Override
	public void accCallback(long timestamp, double[] d) {
		fillActivity(d);
	}
	private void fillActivity(double[] v){
		if(callback!=null){
			callback.accCallback(v);
		}
	}

	@Override
	public void ecgCallback(long timestamp, int[] samples,int[] info) {
		// info[0] is the quality, but a value of 1 is replaced by info[1].
		int quality = info[0];
		if (quality == 1) {
			quality = info[1];
		}
		EcgAnalysisSimpleResult result = getResult(samples,countEcgInput,quality);
		if(callback!=null){
			callback.ecgCallback(result,samples,info);
		}
	}
	
	
	/**
	 * Reads a beat from samples: 0 type, 1 RR in samples, 2 R bias, 3 R value, 4 ar, 5 apbs, 6 ap.
	 * It returns null when RR is not positive. samples[1] is rewritten in place to milliseconds,
	 * so at 200 Hz an RR of 160 becomes 800. The result and data[2] keep the raw sample count held
	 * in rr. The beat position is sample minus the bias. R amplitude is rValue times the
	 * collector's bit range divided by 1000.
	 */
	public EcgAnalysisSimpleResult getResult(int[] samples,long sample,int quality){
		int type = samples[0];
		int rr = samples[1];
		int rbias = samples[2];
		int rValue = samples[3]; 
		int ar = samples[4];
		int ap = samples[6];
		int apbs = samples[5];			
		if (rr > 0) {
			samples[1] =(int)(rr*(1000.0f/ecgSample));
			EcgAnalysisSimpleResult curResult = new EcgAnalysisSimpleResult(sample-rbias,countEcgInput,(short)type,(short)rr,(short)apbs,(short)ap);	
			float mBit = Collector.getShareCollector().getmBitRange();
			mRAmplitude.addRAmplitude((float) (rValue*mBit / 1000), (short)rr);
			boolean wrongR = mRAmplitude.isWrongR();
			curResult.isAmplitudeLow =  mRAmplitude.isAmplitudeLow();
			curResult.isWrongR = wrongR ;
			// Only slots 1, 2, 3, 6, 21 and 24 of this 25-slot array are filled; the rest stay
			// zero.
			short[] data = new short[25];
			data[6] = (short)rValue;
			data[21] = (short)ar;
			data[2] = (short)rr;
			data[1]  = (short)type;
			data[3] = (short)apbs;
			data[24] = (short)ap;
			curResult.setData(data,mBit,ecgSample);
			curResult.earfd.rPositionPoint = rbias;
			curResult.earfd.afState = (short)quality;
			TestCallEcg.setEcgAnalysisSimpleResult(curResult,mBit,ecgSample);
			
			return curResult;
		} else {	
			return null;
		}
	}
	public int deletBastline(int d, int[] e ){
		return mSignalProcessor.deletBastline(d,e);
	}
	
	public void clearStep( ){
	}

	/**
	 * HRV output from the helper is not forwarded to the callback.
	 */
	@Override
	public void hrvCallback(long timestamp, double[] d) {
		
	}

	@Override
	public void noiseCallback(long timestamp,int noise) {
		if(callback!=null){
			callback.noiseCallback(noise);
		}
	}
	
	@Override
	public void rangeCallback(long timestamp, int range) {
		if(callback!=null){
			callback.rangeCallback(range);
		}
	}	
	
	
	public interface EcgAndActivityCallback {
		
		public void ecgCallback(EcgAnalysisSimpleResult result,int[] samples,int[] info);
		public void accCallback(double[] value);
		public void rangeCallback(int range);
		public void noiseCallback(int noise);
	}


	
}
