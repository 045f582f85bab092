/*
 * Tracks R-wave amplitudes and RR intervals, one beat per addRAmplitude call, in two ring buffers.
 * It flags low amplitude when the latest values stay under 0.6 or when the five-beat mean does.
 * Only while amplitude is low does it test the RR pattern for a long/short alternation. The
 * results are read through isAmplitudeLow and isWrongR after each call, and init resets every
 * counter and buffer.
 */
package test.com;

import android.util.Log;

public class RAmplitude {
	private boolean amplitudeLow = false;
	private boolean isWrongR=false;
	//用来设置阀值，大于这个数值的r波幅值认为是正常的
	private float threshold =0.6f;
	//连续3次R波幅值小于某一值
	private int count = 0;



	private float ploidy =1.5f;
	private short[]  rrBuffer;
	private int rrBufferPoint = 0;
	private int rrNum =0 ;

	//相邻RR比值的阈值
	private float pairValue = 0.3f;

	// 5个连续R波的峰值
	private float[] amplitudeBuffer;
	private int countSum = 0;
	private int amplitudeBufferPoint = 0;
	public boolean isAmplitudeLow() {
		return amplitudeLow;
	}
	public boolean isWrongR() {
		return isWrongR;
	}
	public RAmplitude() {
		init();
	}



	public void init(){
		amplitudeLow = false;
		isWrongR=false;
		amplitudeBuffer = new float[5];
		countSum = 0;
		amplitudeBufferPoint = 0;
		rrBufferPoint = 0;
		rrNum =0 ;
		rrBuffer = new short[8];
		count = 0;
	}
	/**
	 * The amplitude is stored before the checks run, so check5AverageRAmplitude already includes
	 * the current value.
	 */
	public void addRAmplitude(float value,short rr){
		//记录R波幅值
		fillAmplitudebuffer(value);
		//记录RR间期
		fillRrbuffer(rr);
		if(check3ContinueAmplitude(value)||check5AverageRAmplitude()){
			amplitudeLow = true;
		}else{
			amplitudeLow =false;
		}
		if(amplitudeLow){
			isWrongR=checkRr();
		}else{
			isWrongR=false;
		}

	}
	/**
	 * 填充缓冲区
	 * @param rr
	 */
	private void fillRrbuffer(short rr){
		// rrNum saturates at 8, which lets checkRrPair know when all eight slots hold real data.
		if(rrNum<rrBuffer.length){
			rrNum++;
		}else{
			rrNum = rrBuffer.length;
		}
		rrBuffer[rrBufferPoint] = rr;
		rrBufferPoint++;
		if(rrBufferPoint>rrBuffer.length-1){
			rrBufferPoint =0;
		}

	}
	private boolean checkRr(){// 判断T波
		boolean isT =false;
		boolean isEqual =false;
		isEqual = checkRrPair();
		if(isEqual){
		isT = isT();
		}
		return isT;
	}
	private boolean isT(){
		float last = 0;
		float before = 0;
		// Even slots are summed against odd slots. Because the buffer length is even, each parity
		// gets every other beat. Four 300s against four 700s give 2800/1200 ≈ 2.33, which is above
		// 1.5, so the result is true.
		int arrayLength = rrBuffer.length/2;
		for(int i=0;i<arrayLength;i++){
			last =last+(float)rrBuffer[2*i];
			before =before+(float)rrBuffer[2*i+1];
		}
		if(last<before){
			return before/last>ploidy;
		}else if(last>before){
			return last/before>ploidy;
		}else{
			return false;
		}
		
	}
	/**
	 * 判断缓冲区里面的rr是否两两比值大于0.3
	 * @return
	 */
	private boolean checkRrPair(){
		// The check fails until eight RR values have arrived. Each slot pair (2i, 2i+1) must
		// differ by at least 30%, and all four pairs must lean the same way.
		int arrayNum = rrBuffer.length/2;
		if(rrNum<rrBuffer.length){
			return false;
		}
		int[] compareResult = new int[arrayNum];

		for(int i=0;i<arrayNum;i++){
			compareResult[i] = compareRr(rrBuffer[i*2],rrBuffer[i*2+1]);
			//两两之间比值不满足条件
			if(compareResult[i] ==0){
				return false;
			}
		}

		for(int i =1;i<arrayNum;i++){
			if(compareResult[i]!=compareResult[0]){
				return false;
			}
		}
		return true;
	}

	/**
	 * 比较rr1和rr2是否差值
	 * @param rr1
	 * @param rr2
	 * @return 1 代表length1大 <br/>
	 * 0 代表没有适合的比值 <br/>
	 * -1 代表length2大
	 */
	int compareRr(int rr1,int rr2){
		// The difference is taken relative to the larger value: 700 and 300 give 400/700 ≈ 0.57,
		// which is at least 0.3, so the result is 1. Swapped, they give -1.
		int ret =0;
		if(rr1>rr2){
			float value = ((float)(rr1-rr2))/((float)rr1);
			ret =value >=pairValue?1:0;
		}else if(rr1<rr2){
			float value = ((float)(rr2-rr1))/((float)rr2);
			ret =value >=pairValue?-1:0;
		}else{
			ret = 0;
		}
		return ret;
	}
	/**
	 * 判断5个连续r去幅值的平均值是否小于阀值
	 * @return
	 */
	private boolean check5AverageRAmplitude(){
		boolean ret =false;
		// The average is only taken once all five slots have been filled since init.
		if(countSum<amplitudeBuffer.length){
			return false;
		}
		float average = average(amplitudeBuffer);
		ret = average<threshold;
		return ret;
	}
	/**
	 * 填充缓冲区
	 * @param value
	 */
	private void fillAmplitudebuffer(float value){
		// countSum stops at 5, the buffer length.
		if(countSum<amplitudeBuffer.length){
			countSum++;
		}else{
			countSum = amplitudeBuffer.length;
		}
		
		amplitudeBuffer[amplitudeBufferPoint] = value;
		amplitudeBufferPoint++;
		
		if(amplitudeBufferPoint>amplitudeBuffer.length-1){
			amplitudeBufferPoint =0;
		}
		
	}
	/**
	 * 计算输入数组的平均值
	 * @param value 输入的数组
	 * @return
	 */
	private float average(float[] value){
		if (value == null) return 0f;
		float m = 0;
		for(int i = 0; i < value.length; i++){
			m += value[i];
		}
		m /= value.length;
		return m;
	}
	/**
	 * 判断连续r波小于阈值的数据个数是否大于3
	 * @param value
	 * @return
	 */
	private boolean check3ContinueAmplitude(float value){
		// count resets on any value at or above the threshold. The result turns true from the
		// fourth consecutive low value onward.
		boolean ret = false;
		if(value <threshold){
			count ++;
		}else{
			count =0;
		}
		ret = count>3;
		return ret;
	}
	
	/**
	 * Feeds alternating 300/700 RR values with amplitudes mostly 0.5 and logs both flags for every
	 * beat.
	 */
	public static void test(){
		short[] smprr = {300,300,700,700,700,300,700,300,700,300,700,300,700,300,700,300,700,300,700,300,700,300,700,300,};
		float[] smpAmplitude ={0.7f,0.3f,0.3f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,};
		
		RAmplitude ra  = new RAmplitude();
		for(int i = 0;i<smprr.length;i++){
			ra.addRAmplitude(smpAmplitude[i], smprr[i]);
			boolean isT =ra.isWrongR;
			boolean isAmplitudelow = ra.amplitudeLow;
			Log.i(RAmplitude.class.getSimpleName(), "RAmplitude ---  isLow="+isAmplitudelow+"isT="+isT+",i="+i);
		}
		
	}
}
