/*
 * A single process-wide helper that callers use to set up and drive an ECG acquisition SDK. It
 * picks a device implementation by a numeric type code, installs it in a controller it creates on
 * first use, and passes connection, debug and filter calls on to the MyDevice that the controller
 * currently holds. Each filter or reverse setter stores its flag and then calls initLpFilter, so
 * the controller rebuilds its filter. The audio defaults must be set before setDevice builds the
 * audio device. getLibsVersion builds a text report and caches the native library versions in
 * static fields.
 */
package com.calnenex.sdk;

import android.content.Context;
import android.util.Log;

import com.calnenex.accelerate.AccDirection;
import com.calnenex.bluetooth.BluetoothClassicDiscovery;
import com.calnenex.bluetooth.BluetoothDiscovery;
import com.calnenex.process.SignalProcessor;
import com.calnenex.process.SignalProcessorEcg;
import com.calnenex.process.SignalProcessorHrv;
import com.valbedor.audio.Version;
import com.valbedor.common.Collector;
import com.valbedor.common.DeviceConnectControler;
import com.valbedor.common.MyDevice;
import com.valbedor.device.EcgAudioDevice;
import com.valbedor.device.EcgBluetoothDevice;
import com.valbedor.device.EcgDemoDevice;
import com.valbedor.device.EcgUsbDevice;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.IOException;
import java.io.InputStream;

import test.com.TestCallEcgActivity;

/**
 * 
 * <b>综合控制 SDK操作入口</b> 
 * <p>
 * 			可做任何配置操作
 * </p>
 */
public class SdkHelper {
	/**是否将加速度模块原始数据写入SD卡*/
	public static boolean WRITE_ACC_RAW_DATA = false;

	/**缓存的心电算法库版本*/
	private static String ecgLibVer;
	/**缓存的HRV算法库版本*/
	private static String hrvLibVer;
	
	//设备型号
	private int deviceType = 200000;
	//版本号
	public static final String ver = "20180504（1.5.4）";
	
	/**默认根目录*/
	private String fileRoot = "";
	
	/**Context 与单例生命周期相同*/
	private Context mContext;

	/**设备控制器*/
	private DeviceConnectControler mDeviceConnectControler;
	/**当前存取数据id*/
	private long uid;

	/**
	 * 是否开启0.5hz高通滤波
	 */
	public boolean open0_5hzFilter = false;

	/**
	 * 是否忽略use0_5hzFilter选项，只进行高通本地判断
	 */
	public boolean ignore0_5hzFilter = true;

	/**
	 * 是否 开启低通滤波-25hz
	 */
	private boolean f_25hz = false;

	/**
	 * 是否 开启低通滤波-35hz
	 */
	private boolean f_35hz = false;

	/**
	 * 是否 开启低通滤波-40hz
	 */
	private boolean f_40hz = false;

	/**
	 * 是否 开启基线重建
	 */
	private boolean baseLineRebuild = true;

	/**
	 * 是否 将数据进行反向
	 */
	private boolean isOpenReverse = false;

	/** 工频滤波(手动选择) */
	private TestCallEcgActivity.POWER_LINE_FILTER plf = TestCallEcgActivity.POWER_LINE_FILTER.NO;

	/**
	 * The one demo device instance. It is reused each time setDevice selects the demo type, so
	 * data loaded through setDemoSourseInAssets or setDemoByteArray stays on this object across
	 * device switches.
	 */
	private EcgDemoDevice edd = new EcgDemoDevice();
	
	private String bluetoothMacAddress = "", sn = "";
	/**
	 * sn and type are read only in getAudioDevice, so set them with setDefaltDeviceInfo or setSn
	 * before calling setDevice(200000).
	 */
	private int type = 0;
	/**
	 * Audio gain flags and volume offset default to true, true and 0. They are handed to the audio
	 * device through setDefault only when getAudioDevice runs.
	 */
	private boolean inputHigh = true;
	private boolean outHigh = true;
	private int volumeOffset = 0;
	
	private byte[] xml;

	/**
	 * 获取存放根目录
	 * 
	 * @return
	 */
	public String getFileRoot() {
		return fileRoot;
	}
	
	/**
	 * 设置存放根目录
	 * 
	 * @param dirPath
	 */
	public void setFileRoot(String dirPath) {
		fileRoot = dirPath;
	}

	/**
	 * 获取当期存取数据id
	 * 
	 * @return
	 */
	public long getUid() {
		return uid;
	}
	
	/**
	 * 设置当期存取数据id
	 * 
	 * @param uid
	 */
	public void setUid(long uid) {
		this.uid = uid;
	}

	/**
	 * 设置debug信息
	 * @param id
	 * @param isDebug
	 */
	public void setDebug(int id, boolean isDebug) {
		getDeviceConnectControler().getMyDevice().setDebug(id, isDebug);
	}

	/**
	 * 得到ecg debug信息
	 * @param id 
	 * @return
	 */
	public float getDebugMessageEcg(int id) {
		return getDeviceConnectControler().getMyDevice().getDebugMessageEcg(id);
	}

	/**
	 * 得到统一debug信息
	 * @return
	 */
	public String getDebugMessage() {
		return getDeviceConnectControler().getMyDevice().getDebugMessage();
	}

	public long getConnectTimeMs() {
		return getDeviceConnectControler().getMyDevice().getConnectTimeMs();
	}

	/**
	 * 获取硬件连接控制器
	 * 
	 * @return
	 */
	public DeviceConnectControler getDeviceConnectControler() {
		// The controller is created on first use, so every forwarding method here goes through
		// this getter and never reads the field directly.
		if (mDeviceConnectControler == null)
			mDeviceConnectControler = new DeviceConnectControler();
		return mDeviceConnectControler;
	}

	/**
	 * 获取是否是开启了波形翻转
	 * @return
	 */
	public boolean isOpenReverse() {
		return isOpenReverse;
	}

	/**
	 * 设置是否将波形翻转
	 * @param b 是否翻转
	 */
	public void setOpenReverse(boolean b){
		isOpenReverse = b;
		// The flag takes effect only once the controller's filter is rebuilt, which is why each
		// filter setter below makes this same call.
		initLpFilter();
	}

	/**返回是否开基线重建标记*/
	public boolean isOpenBaseLineRebuild() {
		return baseLineRebuild;
	}

	/**设置是否开基线重建标记*/
	public void setOpenBaseLineRebuild(boolean openBaseLineRebuild) {
		this.baseLineRebuild = openBaseLineRebuild;
		initLpFilter();
	}

	/**获取f_25hz标记*/
	public boolean isF_25hz() {
		return f_25hz;
	}

	/**设置f_25hz标记*/
	public void setF_25hz(boolean f_25hz) {
		this.f_25hz = f_25hz;
		initLpFilter();
	}

	/**获取f_35hz标记*/
	public boolean isF_35hz() {
		return f_35hz;
	}

	/**设置f_35hz标记*/
	public void setF_35hz(boolean f_35hz) {
		this.f_35hz = f_35hz;
		initLpFilter();
	}

	/**获取f_40hz标记*/
	public boolean isF_40hz() {
		return f_40hz;
	}

	/**设置f_40hz标记*/
	public void setF_40hz(boolean f_40hz) {
		this.f_40hz = f_40hz;
		initLpFilter();
	}

	public TestCallEcgActivity.POWER_LINE_FILTER getPlf() {
		return plf;
	}

	public void setPlf(TestCallEcgActivity.POWER_LINE_FILTER plf) {
		this.plf = plf;
		initLpFilter();
	}

	/**设置加速度方向*/
	public void setAccDirection(int d){
		// The direction is stored in the shared AccDirection object, not in this helper.
		AccDirection.getShareAccDirection().setAccDirection(d);
	}

	/**对滤波器进行初始化*/
	public void initLpFilter(){
		getDeviceConnectControler().getDeviceDataControler().initLpFilter();
	}
	
	/**切换设备*/
	public void changeCollector() throws Exception {
		// The shared Collector's direction is copied into AccDirection before the controller
		// switches collectors, so both shared objects hold the same value at the switch.
		setAccDirection(Collector.getShareCollector().getmDirection());
		getDeviceConnectControler().changeCollector();
	}

	public String getBluetoothMacAddress() {
		return bluetoothMacAddress;
	}

	/**
	 * 设置经典蓝牙mac地址，并直接连接
	 * @param bluetoothMacAddress 蓝牙mac地址
	 * @param mode 连接模式
	 */
	public void connectBluetooth(String bluetoothMacAddress, int mode) {
		// The address is stored even when it is null or empty, or when the current device is not
		// Bluetooth. A connection starts only for a non-empty address when the current device
		// reports type 100000 and is an EcgBluetoothDevice.
		this.bluetoothMacAddress = bluetoothMacAddress;
		 Log.d("SdkHelper","---connectBluetooth--- mac:"+bluetoothMacAddress+",type:"+type);
		if (bluetoothMacAddress != null && !bluetoothMacAddress.equals("")) {
			MyDevice ep = getDeviceConnectControler().getMyDevice();
			int id = ep.getType();
			 Log.d("SdkHelper","---connectBluetooth--- id:"+id);
			// Both the type code and the runtime class must match. A device that reports 100000
			// but has another class is ignored without any message.
			if (id == 100000) {
				if (ep instanceof EcgBluetoothDevice)
					((EcgBluetoothDevice) ep).connectBluetooth(bluetoothMacAddress, mode);
			}
		}
	}

	/**
	 * 在插上USB设备后，调用这个函数，可以直接连接
	 * @return 当前设备是USB设备时返回true
	 */
	public boolean usbAttach() {
		MyDevice ep = getDeviceConnectControler().getMyDevice();
		int id = ep.getType();
		 Log.d("SdkHelper","---usbAttach--- id:"+id);
		// True is returned only when both checks pass and the attach notification has been sent.
		// Any other current device gives false.
		if (id == 400000) {
			if (ep instanceof EcgUsbDevice) {
				((EcgUsbDevice) ep).notifyUSBDeviceAttach();
				return true;
			}
		}
		return false;
	}

	/**
	 * 集合中是否有支持的USB设备<br/> 
	 * 当前设备不是USB设备时也返回true <br/>
	 * 
	 * @return
	 */
	public boolean isSupportUsbDeviceListEmpty() {
		MyDevice ep = getDeviceConnectControler().getMyDevice();
		int id = ep.getType();
		if (id == 400000) {
			if (ep instanceof EcgUsbDevice) {
				return ((EcgUsbDevice) ep).isSupportUsbDeviceListEmpty();
			}
		}
		// A current device that is not USB is reported as having an empty list. Callers therefore
		// cannot use this result alone to tell "no supported USB device" apart from "not a USB
		// device".
		return true;
	}

	public BluetoothDiscovery createBluetoothDiscovery() {
		// Each call builds a new discovery object bound to the stored application Context. If
		// setAppContext has not run yet, it receives null.
		return new BluetoothClassicDiscovery(getAppContext());
	}

	/**
	 * 自定义蓝牙设备名称
	 * @param bluetoothName 蓝牙名称
	 * @return
	 */
	public boolean setBluetoothName(String bluetoothName) {
		MyDevice ep = getDeviceConnectControler().getMyDevice();
		int id = ep.getType();
		Log.d("SdkHelper", "---connectBluetooth--- id:" + id);
		// This uses the same type-and-class gate as connectBluetooth, so false also covers a
		// current device that is not Bluetooth.
		if (id == 100000) {
			if (ep instanceof EcgBluetoothDevice) {
				return ((EcgBluetoothDevice) ep).setBluetoothName(bluetoothName);
			}
		}
		return false;
	}

	public String getSn() {
		return sn;
	}
	
	public byte[] getXml() {
		return xml;
	}

	public void setXml(byte[] xml) {
		this.xml = xml;
	}
	
	public void setSn(String sn) {
		this.sn = sn;
	}
	public void setDefaltDeviceInfo(String sn,int type){
		this.sn = sn;
		this.type = type;
	}
	public void setDefaltAudioParam(boolean inputHigh,boolean outHigh,int offset){
		this.inputHigh = inputHigh;
		this.outHigh = outHigh;
		this.volumeOffset = offset;
	}
	
	private static class SingletonHolder {
		/**
		 * Holder idiom: INSTANCE is created the first time getSdk touches this nested class. JVM
		 * class initialisation ensures only one instance is made, even when several threads make
		 * the first call at once.
		 */
		private static final SdkHelper INSTANCE = new SdkHelper();
	}

	/**
	 * 获取Sdk对象
	 * @return
	 */
	public static SdkHelper getSdk() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 该类实例化的Context;
	 * @param context
	 */
	public void setAppContext(Context context) {
		// The application context is kept instead of the caller's context, so the singleton does
		// not hold on to an Activity. A null argument throws NullPointerException here.
		mContext = context.getApplicationContext();
	}

	/**
	 * 注意：SdkHelper所有方法为用此方法获取的Context，
	 * 所以如果想重置该SdkHelper的Context，需要调用setAppContext重新设置;
	 * @return Context:得到的当目前所处的环境 <br/>
	 * 
	 */
	public Context getAppContext() {
		return mContext;
	}

	/**
	 * Builds a newline-separated block of module version labels. Each native version is probed
	 * once by creating the matching processor, asking for its version, clearing it and caching the
	 * result in a static field, so later calls skip the probe.
	 */
	public static String getLibsVersion() {
		StringBuffer sb = new StringBuffer();
		sb.append("----mhealth365-ECG-SDK-----").append("\n");
		sb.append(ver).append("\n");
		sb.append("----ecg-graphic-----").append("\n");
		sb.append("v1.2-20180824-2").append("\n");
		// A library is probed only when it is reported present. If it is absent, its field stays
		// null and the check runs again on every call.
		if (ecgLibVer == null && SignalProcessor.getInstance().hasEcgLib()) {
			SignalProcessorEcg sp_ecg = new SignalProcessorEcg(200);
			int libVer = sp_ecg.getVersion();
			sp_ecg.clear();
			ecgLibVer = "so:" + libVer;

		}
		if (hrvLibVer == null && SignalProcessor.getInstance().hasHrvLib()) {
			SignalProcessorHrv sp_hrv = new SignalProcessorHrv();
			hrvLibVer = "so:" + sp_hrv.getVersion();
			sp_hrv.clear();
		}
		// The processor header is added only when at least one native version is known. For
		// example, with ECG present and HRV absent the report gets the header and the ecg line but
		// no hrv lines.
		if (ecgLibVer != null || hrvLibVer != null) {
			sb.append("-----SignalProcessor-----").append("\n");
			sb.append("sp:mhealth365(5.0.3)").append("\n");
		}
		if (ecgLibVer != null) {
			sb.append("----ecg-----").append(ecgLibVer).append("\n");
		}
		if (hrvLibVer != null) {
			sb.append("----hrv-----").append("\n");
			sb.append(hrvLibVer).append("\n");
		}

		sb.append("-----file-----").append("\n");
		sb.append("20180621T0949(1.0.4)").append("\n");

		sb.append("-----audio-----").append("\n");
		sb.append(Version.LastEdit + "(" + Version.Version + ")").append("\n");

		sb.append("-----bluetooth-----").append("\n");
		sb.append("DUAL 20180919T0914 v1.01(1.2)").append("\n");

		sb.append("-----usb-----").append("\n");
		sb.append("20171207T1039(3.0)").append("\n");

		sb.append("-----protocol-----").append("\n");
		sb.append("20171202(1.7.1)").append("\n");

		sb.append("-----report-----").append("\n");
		sb.append("20180109（1.2）");

		return sb.toString();
	}

	/**
	 * 设置设备 <br/>
	 * 200000==音频接口设备<br/>
	 * 100000==蓝牙接口设备<br/>
	 * 400000==USB接口设备<br/>
	 * 500000==DEMO设备
	 * @param deviceType :<br/>
	 */
	public void setDevice(int deviceType) {
		// An unknown code is stored but leaves the controller's current device unchanged. Codes
		// 100000, 200000 and 400000 build a new device object on each call, while 500000
		// reinstalls the shared demo device.
		this.deviceType = deviceType;
		switch (this.deviceType) {
		case 200000:
			getAudioDevice();
			break;
		case 100000:
			getBluetooth_dual_Device();
			break;
		case 400000:
			getUsb_Device();
			break;
		case 500000:
			getDemo_Device();
			break;
		default:
			break;
		}
	}

	public MyDevice getMyDevice() {
		return getDeviceConnectControler().getMyDevice();
	}
	
	/**
	 * 设置DEMO文件来自assest的名字
	 * @param assestFileName
	 * @throws IOException
	 * @throws UnknowFileException
	 * @throws UnsupportedVersionException
	 */
	public void setDemoSourseInAssets(String assestFileName) throws IOException, UnknowFileException, UnsupportedVersionException{
		// mContext must already be set by setAppContext. The asset bytes go to the shared demo
		// device, and its file and version exceptions pass up to the caller.
		InputStream in = mContext.getAssets().open(
				assestFileName);
		byte[] xml = new byte[in.available()];
		in.read(xml);
		in.close();
		edd.initDemoByBytes(assestFileName,xml);
	}
	
	/**
	 * 设置DEMO 文件 
	 * @param filename 文件名
	 * @param xml 文件字节
	 * @throws IOException
	 * @throws UnknowFileException
	 * @throws UnsupportedVersionException
	 */
	public void setDemoByteArray(String filename, byte[] xml) throws IOException, UnknowFileException, UnsupportedVersionException{
		// This updates the shared demo device, whether or not it is currently installed in the
		// controller.
		edd.initDemoByBytes(filename, xml);
	}

	private void getBluetooth_dual_Device() {
		getDeviceConnectControler().setConnectDevice(
				new EcgBluetoothDevice());
	}

	private void getDemo_Device() {
		getDeviceConnectControler().setConnectDevice(edd);
	}

	private void getUsb_Device() {
		DeviceConnectControler dcc = getDeviceConnectControler();
		EcgUsbDevice edcp = new EcgUsbDevice();
		// On every selection of the USB type, the device registers its receiver first, is
		// installed second, and receives the attach notification third, which is the same
		// notification usbAttach sends later.
		edcp.registerReceiver();
		dcc.setConnectDevice(edcp);
		edcp.notifyUSBDeviceAttach();
	}

	private void getAudioDevice() {
		DeviceConnectControler dcc = getDeviceConnectControler();
		EcgAudioDevice edcp = new EcgAudioDevice();
		// Defaults are applied before installation, so the device holds the current gain flags and
		// offset by the time the controller receives it.
		edcp.setDefault(inputHigh,outHigh,volumeOffset);
		// Handed to the controller first: setDeviceInfo sends the device's Collector (1004) to
		// the handler the controller gives it, and without one the Collector is dropped.
		dcc.setConnectDevice(edcp);
		edcp.setDeviceInfo(type, sn);
	}

	/**
	 * 关闭该装置;
	 * @throws IOException
	 */
	public void close() throws IOException {
		// 关闭单例控制器
		getDeviceConnectControler().close();
	}
	/**逆转一个点*/
	private static  int Reverse(int value,int X) {
		// Mirrors value about X. For example, value 1200 with X 1000 gives 800. The result stays
		// an int here.
		return 2*X - value;
	}
	/**逆转一组点*/
	public static short[] GetReverseData(short[] data,int X) {
		// Null input gives null output. Otherwise each sample is mirrored into a new array and
		// cast to short, so results outside -32768..32767 wrap: X 20000 with sample -30000 gives
		// 70000, which is stored as 4464.
		if(data==null)
			return null;
		short[] res = new short[data.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = (short) Reverse(data[i], X);
		}
		return res;
	}
}
