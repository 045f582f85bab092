/*
 * Loads the native ECG library once when the class is first used and records whether it loaded.
 * Callers check libraryIsLoad before any native filter or analysis call. The type-name lookups
 * pass through to TestCallEcg, and the enum maps a numeric setting to a power-line filter choice.
 */
package test.com;

import android.util.Log;

import com.calnenex.process.SignalProcessorEcg;

public class TestCallEcgActivity {
	private static boolean libraryIsLoad = false;

	static {
		// A failed load is caught and only logged, so callers must test libraryIsLoad() before
		// calling any native method.
		try {
			Log.i("JNI", "loadLibrary libTestCallEcg.so");
			System.loadLibrary("TestCallEcg");
			libraryIsLoad = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e("JNI", "WARNING: Could not load libTestCallEcg.so");
			libraryIsLoad = false;
		}
	}
	
	public static boolean libraryIsLoad(){
		return libraryIsLoad;
	}	
	
	/*return Version number*/
	public static int ECG_getVersion() {
		// A temporary processor at 200 is created only to read its version, then cleared.
		SignalProcessorEcg spe = new SignalProcessorEcg(200);
		int ret = spe.getVersion();	
		spe.clear();
		return ret;		
	}

	public static String getRhythmType(int TYPE) {		
		return TestCallEcg.getRhythmType(TYPE);
	}

	public static String getRwaveType(int RTYPE) {
		return TestCallEcg.getRwaveType(RTYPE);
	}

	public static native void ECG_Filter_init(int q);
	
	public static  native short[] ECG_Lp_25Hz_Filter(short[] temp) ;
	
	public static native short[] ECG_Lp_35Hz_Filter(short[] temp) ;
	
	public static native short[] ECG_Lp_40Hz_Filter(short[] temp) ;
	
	public static native short[] ECG_Sink_Filter(short[] ecgRaw) ;
	
	public static native short[] ECG_Filter_Notch_60Hz(short[] temp);
	
	
	//ECG Ana
	public static native void ECG_init(int ecg_init);
	public static native short[]  ECG_main_proc(short[] mData);	
	public static native void ECG_Ana_init();
	
	
	public enum POWER_LINE_FILTER{
		_50HZ(50),_60HZ(60),
		NO(0);

		/**
		 * Holds the mains frequency in Hz, with 0 for no notch filter.
		 */
		public final int nativeInt;
		POWER_LINE_FILTER(int nativeInt) {
			this.nativeInt = nativeInt;
		}
		/**
		 * 
		 * @param txUP    0=50HZ,1=60HZ, other =none
		 * @return
		 */
		public static POWER_LINE_FILTER get(int txUP){
			// 0 selects 50 Hz and 1 selects 60 Hz. Every other value, 2 included, selects NO.
			switch(txUP){
			case 0:return _50HZ;
			case 1:return _60HZ;
			case 2:return NO;
			default:return NO;
			}
		}
	}
	

}
