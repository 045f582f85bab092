/*
 * Wraps a USB-serial ECG device behind the common MyDevice interface. The constructor builds an
 * EcgUsbSerialControlCenter and gives it listeners. The control center reports connection events
 * to socketStateListener and decoded packets to deviceInput. deviceInput corrects samples with
 * mFactoryCoefficient and forwards them to dataInput, or records version, device info, filter
 * state and calibration. After a connection, deviceInit sends commands on a worker thread, reads
 * the fields those callbacks fill, and reports the outcome to the handler. askSn, askDeviceInfo
 * and readVersion rely on the reply callback arriving within a short sleep after each command.
 */
package com.valbedor.device;

import android.os.Handler;
import android.util.Log;

import com.calnenex.sdk.SdkHelper;
import com.calnenex.usbserial.UsbSerial;
import com.valbedor.common.Collector;
import com.valbedor.common.CollectorFactory;
import com.valbedor.common.MyDevice;
import com.valbedor.protocol.bytestream.FlashManageListener;
import com.valbedor.protocol.connect.DeviceInput;
import com.valbedor.protocol.connect.FactoryCoefficient;
import com.valbedor.protocol.connect.SocketStateListener;

public class EcgUsbDevice extends MyDevice {
	public static final String tag=EcgUsbDevice.class.getSimpleName();
	private static final int ID_LEN=12;
	EcgUsbSerialControlCenter controlCenter;
		
	public static final int MESSAGE_SOCKET=1001;
	public static final int MESSAGE_INIT=1003;
	public static final int MESSAGE_INIT_OK=1;
	public static final int MESSAGE_INIT_FALSE=0;
		
	private String mSN = null;
	
	/**
	 * Filled with calibration data and the serial number through setRejust. askSn clears it before
	 * reading, and ECG and temperature values are corrected with it.
	 */
	private FactoryCoefficient mFactoryCoefficient =new FactoryCoefficient();
	private String ver="";
	/**
	 * Set by the add0_5hzFilter callback. readFilterState resets it before querying, so a missing
	 * reply leaves it false.
	 */
	private boolean isOpen0_5hzFilter=false;
	private long connectStartTime;
		
	public EcgUsbDevice(){
		super();
		this.deviceType=400000;
		initControlCenter();
	}
	@Override public void setHandler(Handler handler) {
		super.setHandler(handler);
	}
	boolean running=false;
	@Override
	public boolean play() {
		Log.i(tag, "play");
		return controlCenter.CommandStart();
	}

	@Override
	public boolean stop() {
		return controlCenter.CommandStop();
	}
	@Override
	public void clearSn() {mFactoryCoefficient.clear();
		
	}

	/**
	 * Connection outcomes go to the handler as MESSAGE_SOCKET, with arg1 set to 2 on connect, 3 on
	 * lost connection and 4 on failed connection.
	 */
	SocketStateListener socketStateListener=new SocketStateListener() {

		@Override
		public void read() {
			
		}

		@Override
		public void stateChanged(int state) {
			
		}

		@Override
		public void lostConnect() {
			stopService();
			
			if(handler!=null)
				handler.obtainMessage(MESSAGE_SOCKET,3,0).sendToTarget();
			
		}

		@Override
		public void connectFailed() {
			
			stopService();
			
			if(handler!=null)
				handler.obtainMessage(MESSAGE_SOCKET,4,0).sendToTarget();
			
		}

		@Override
		public void connected() {
			
			startService();
			
			if(handler!=null)
				handler.obtainMessage(MESSAGE_SOCKET,2,0).sendToTarget();
			
			// Runs after the connected message is posted; the command exchange happens on its own
			// thread, so this callback returns at once.
			deviceInit();
		}

		@Override
		public void write() {
			
		}
		
	};
	
	FlashManageListener flashManageListener=new FlashManageListener() {
		
		@Override
		public void timeOver() {
			
		}
		
		@Override
		public void deviceClearMsgOk() {

		}
		
		@Override
		public void deviceClearMsgFailed() {
			
		}

		@Override
		public void dataCancel() {
			
		}
		
		@Override
		public void dataByteNum(int num) {
			
		}
		
		@Override
		public void dataEnd() {
			
		}

		
		@Override
		public void deviceFlashInUsedSize(int usedSize) {
			
		}

		@Override
		public void deviceFlashDataIds(int id, int sum) {
			
		}
		
	};
	/**
	 * Assigned only by the deviceInfo callback, and only while it is null; askDeviceInfo resets it
	 * before each query so an earlier instance is not returned.
	 */
	Collector collector=null;
	DeviceInput deviceInput=new DeviceInput() {
		
		@Override
		public void setRejust(short[] rejustArray) {
			Log.v(EcgUsbDevice.tag, "setRejust-----------------------");
			mFactoryCoefficient.init(rejustArray);
		}
		
		@Override
		public void leadOff(boolean leadOff) {
			if(dataInput!=null){
				dataInput.leadOff(leadOff);
			}
		}
		
		@Override
		public void finished() {
			
		}
		
		@Override
		public void deviceTouchMarkEvent() {
			if(dataInput!=null){
				dataInput.touchEvent();
			}
		}
		
		@Override
		public void deviceTime(short[] data) {
			
		}
		
		@Override
		public void deviceInfo(short[] data) {
			//设备版本号--设备类型
			if(data!=null&&collector==null){
				// The first non-null info after a reset is kept, and later replies are ignored
				// until askDeviceInfo sets collector back to null.
				collector=CollectorFactory.makeCollector(data);
				
				Log.w(EcgUsbDevice.class.getSimpleName(), "deviceInfo --- Collector="+collector.toString());
			}
		}
		
		@Override
		public void deviceFlashInUsedSize(int usedSize) {
			Collector.getShareCollector().getUsedPercent(usedSize);
		}
		
		@Override
		public void deviceClearMsg(int type) {
			
		}
		
		@Override
		public void deviceFlashDataIds(int a, int b) {
			
		}
				
				
		@Override
		public void commandAnswerOk(int commandType) {
			
		}
		
		@Override
		public void commandAnswer(int commandType, int failID) {
			
		}
		
		@Override
		public void bluetoothInterrupt() {
			
		}
		
		@Override
		public void addVersion(String version) {
			ver=version;
			
		}
		
		@Override
		public void addTimePackage(long time) {
			
		}
		
		@Override
		public void addMarkBlockStart(int startBlock) {
			
		}
		
		@Override
		public void addMarkBlockEnd() {
			
		}
		
		@Override
		public void addEcgPackage(short[] ecg) {
			// Each raw ECG packet is corrected with the factory coefficients before it is
			// forwarded.
			short[] dataEcg=mFactoryCoefficient.rejustEcg(ecg);
			
			if(dataInput!=null)
				dataInput.addEcgData(dataEcg);
			
		}
		
		@Override
		public void addExtPackage(int type, short[] data) {
			// The type selects the layout of data: 6 holds battery, temperature and three
			// acceleration axes; 5 holds battery and three axes; 4 holds battery and temperature;
			// 3 holds battery only; 14 holds three axes only. Any other type is dropped.
			switch(type){
			case 6:
				dispatchBattery(data[0]);
				dispatchTemperature(data[1]);
				dispatchAccelerate(data[2],data[3],data[4]);
				break;
			case 5:
				dispatchBattery(data[0]);
				dispatchAccelerate(data[1],data[2],data[3]);
				break;
			case 4:
				dispatchBattery(data[0]);
				dispatchTemperature(data[1]);
				break;
			case 3:
				dispatchBattery(data[0]);
				break;
			case 14:
				dispatchAccelerate(data[0],data[1],data[2]);
				break;
			}
			
		}
		
		@Override
		public void add0_5hzFilter(boolean on) {
			isOpen0_5hzFilter=on;
			
		}
		
		@Override
		public long getRunTime() {

			return 0 ;
		}
		
		@Override
		public void addDataByteNum(int byteNum) {
				
		}

		@Override
		public void dataCancel() {

		}

		@Override
		public void dataEnd() {

		}
		
	};
	
	public void registerReceiver(){
		this.controlCenter.registerReceiver();
	}
	public void notifyUSBDeviceAttach(){
		this.controlCenter.notifyUSBDeviceAttach();
	}
	
	void initControlCenter(){
		controlCenter=new EcgUsbSerialControlCenter(SdkHelper.getSdk().getAppContext());
		controlCenter.setmDeviceInput(deviceInput);
		
		controlCenter.setmBluetoothStateListener(socketStateListener);
		controlCenter.setmFlashManageListener(flashManageListener);
		
		controlCenter.setUsbPlugListener(usbPlugListener);
		running=false;
		
	}

	// Stops the stream, reads version, device info, filter and SN on a worker thread after connecting
	private void deviceInit(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				connectStartTime=System.currentTimeMillis();
				boolean stop=false;
				// Makes up to three stop attempts. Once one succeeds, the remaining iterations
				// skip the command, so the stream is stopped before query replies are expected.
				for(int n=0;n<3;n++){
					if(!stop)
						stop=controlCenter.CommandStop();
				}
				readVersion();
				Log.i(tag, "get DeviceInfo--  stop="+stop);
				Log.i(tag, "get DeviceInfo");
				Collector deviceCollector=askDeviceInfo();
				// Without device info, init is reported as failed (MESSAGE_INIT with
				// MESSAGE_INIT_FALSE), and the filter and SN steps are skipped.
				if(deviceCollector==null){
					if(handler!=null)
						handler.obtainMessage(MESSAGE_INIT,MESSAGE_INIT_FALSE,0).sendToTarget();
					Log.e(tag, "has no DeviceInfo");
					return;
				}
				if(controlCenter.CommandSet0_5FilterClose()){
					Log.d(EcgBluetoothDevice.class.getSimpleName(), "setFilterClose");
				}
				String sn=askSn();
				if(sn!=null){
					mSN=sn;
				}else{
					Log.w(EcgBluetoothDevice.class.getSimpleName(), "getDeviceInfo no sn");
				}
				long time=System.currentTimeMillis()-connectStartTime;
				Log.d(tag, "获得设备参数时间："+time+"(ms)");
				// Posts the collector as message 1004, then MESSAGE_INIT with MESSAGE_INIT_OK and
				// the SN as obj, which is null when askSn found none.
				if(handler!=null){
					handler.obtainMessage(1004,deviceCollector).sendToTarget();
					handler.obtainMessage(MESSAGE_INIT,MESSAGE_INIT_OK,0,sn).sendToTarget();
				}
			}
		}, tag+" getDeviceInfo").start();
	}

	/**
	 * Tries up to three times, and each accepted GetDeviceInfo command is followed by a 20 ms wait
	 * for the deviceInfo callback. Returns null at once if the link drops, or after three tries
	 * with no reply.
	 */
	public Collector askDeviceInfo(){
		collector=null;
		for(int i=0;i<3;i++){
			if(!controlCenter.isConnected())
				return null;
			if(controlCenter.CommandGetDeviceInfo()){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Read into a local so the value that is checked is the same one returned, even if
				// the callback thread changes collector in between.
				Collector current=collector;
				if(current!=null)
					return current;
			}
		}
		return null;
	}

	@Override
	public void close() {
		
		closed=true;
		running=false;
		Log.i(tag, "close");
		boolean stop=false;
		// Uses the same three-try stop as deviceInit, then breaks the link whether or not a stop
		// succeeded.
		for(int n=0;n<3;n++){
			if(!stop)
				stop=controlCenter.CommandStop();
		}
		Log.i(tag, "close "+" stop="+stop);
		controlCenter.connectBreak();
	}
	@Override
	public boolean isConnected() {
		
		return controlCenter.isConnected() ;
	}
	public boolean isSupportUsbDeviceListEmpty() {
		
		return controlCenter.isSupportUsbDeviceListEmpty();
	}

	@Override
	public void setFoundDeviceMsg(int countFound, int ble_found_time,
			int ble_found_type) {
	
		
	}
	@Override
	public void setInitMsg(int initNum,int init_action,int init_state) {

		
	}
	
	@Override
	public void setSocketMsg(int num, int count, int total, int socket_state,
			int socket_error_num) {

		
	}
	@Override
	public long getConnectTimeMs() {
		return controlCenter.getConnectTime();
	}
	/**
	 * Plug events go to the handler as message 1002, with arg1 set to 1 for plug in and 2 for plug
	 * out.
	 */
	private UsbSerial.UsbPlugListener usbPlugListener=new UsbSerial.UsbPlugListener() {
		
		@Override
		public void usbPlugOut() {
			if(handler!=null)
				handler.obtainMessage(1002,2,0).sendToTarget();
		}
		
		@Override
		public void usbPlugIn() {
			if(handler!=null)
				handler.obtainMessage(1002,1,0).sendToTarget();
		}
	};
	@Override
	public void setDebug(int index, boolean isDebug) {
		controlCenter.setDebug(index, isDebug);
	}
	@Override
	public float getDebugMessageEcg(int index) {
		
		return controlCenter.getDebugMessageEcg(index);
	}
	@Override
	public String getDebugMessage() {
		
		return controlCenter.getDebugMessage();
	}
	
	@Override
	public String getSn() {
		
		return mSN;
	}
	/**
	 * Clears the coefficients first so an SN from an earlier read can't be returned. Each of up to
	 * three accepted read commands is followed by a 20 ms wait for setRejust, and a null or empty
	 * SN counts as no answer.
	 */
	@Override
	public String askSn() {
		mFactoryCoefficient.clear();
		for(int i=0;i<3;i++){
			if(!controlCenter.isConnected())
				return null;
			boolean success=controlCenter.CommandReadAdjustCoefficient();
			if(success){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String SN=mFactoryCoefficient.getSN();
				if(SN!=null&&!SN.equals(""))
					return SN;
			}
			
		}
		return null;
	}
	/**
	 * Returns -2 when sn is not exactly 12 characters, and 0 when the device already reports an
	 * SN, in which case nothing is written. Returns 1 when the write was confirmed by reading it
	 * back, and -1 when three writes never read back the same value.
	 */
	@Override
	public int writeNewSn(String sn) {
		if(sn.length() != 12){
			return -2;
		}else{
			return askSn()!=null?0:(writeSn(sn)?1 : -1);
		}
	}
	@Override
	public boolean readFilterState() {
		// Returns whether the query command was accepted. The reported state is in
		// isOpen0_5hzFilter only if the reply arrived within 20 ms; otherwise it stays false.
		isOpen0_5hzFilter=false;
		if(this.controlCenter.CommandGet0_5FilterState()){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(EcgUsbDevice.class.getSimpleName(), "readFilterState:"+isOpen0_5hzFilter);
			return true;
		}else{
			Log.d(EcgUsbDevice.class.getSimpleName(), "readFilterState no answer");
			return false;
		}
	}
	@Override
	public void setFilterOpen(boolean open) {
		if(open){
			if(controlCenter.CommandSet0_5FilterOpen()){
				Log.i(EcgUsbDevice.class.getSimpleName(), "setFilterOpen");
			}
		}else{
			if(controlCenter.CommandSet0_5FilterClose()){
				Log.i(EcgUsbDevice.class.getSimpleName(), "setFilterClose");
			}
		}
	}
	
	/**
	 * Sends the packed SN up to three times. After each accepted write it waits 50 ms, reads the
	 * SN back through askSn and succeeds only on an exact match.
	 */
	private boolean writeSn(String sn){
		
		byte[] array=getBytes(sn);
		
		for(int i=0;i<3;i++){
			boolean b=this.controlCenter.CommandSetAdjustCoefficient(array);
			if(b){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String real=askSn();
				if(sn.equals(real))
					return true;
			}
		}
		return false;
	}
	
	public String readVersion(){
		ver="";
		if(this.controlCenter.CommandGetVersion()){
			// The wait is skipped when addVersion already set ver during the command. An empty
			// string is returned if no version arrived.
			if(ver.equals("")){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i(EcgUsbDevice.class.getSimpleName(), "get version:"+ver);
		}else{
			Log.i(EcgUsbDevice.class.getSimpleName(), "get no version");
			
		}
		return ver;
		
	}
	@Override
	public String getDeviceProtocolVerion() {
		
		return ver;
	}
	boolean closed=false;
	
	void dispatchBattery(int battery){
		if(dataInput!=null)
			dataInput.addBattery(battery);
	}
	void dispatchAccelerate(short x,short y,short z){
		if(dataInput!=null)
			dataInput.addAccelerate(x, y, z);
	}
	void dispatchTemperature(short temperature){
		// Temperature is corrected with the factory coefficients and narrowed to short; battery
		// and acceleration values pass through unchanged.
		short dataTemp=(short)mFactoryCoefficient.rejustTemp(temperature);
		if(dataInput!=null)
			dataInput.addTemperature(dataTemp);
	}
	@Override
	public boolean getIsOpen0_5Filter() {
		
		return isOpen0_5hzFilter;
	}
	/**
	 * Does nothing when the SDK says to ignore the filter or the state query gets no answer.
	 * Otherwise it sends an open or close command only when the device state differs from the
	 * SDK's open0_5hzFilter setting.
	 */
	public void checkFilter(){
		
		if(SdkHelper.getSdk().ignore0_5hzFilter)
			return;
		
		if(readFilterState()){
			if(SdkHelper.getSdk().open0_5hzFilter){
				if(!isOpen0_5hzFilter){
					setFilterOpen(true);
				}
			}else{
				if(isOpen0_5hzFilter){
					setFilterOpen(false);
				}
			}
		}
	}
	/**
	 * Builds a 35-byte payload in which byte 0 is 1 and bytes 1 to 22 are zero. Bytes 23 to 34
	 * take the first 12 bytes of sn encoded in the platform default charset.
	 */
	private byte[] getBytes(String sn){
		
		byte[] ret=new byte[35];
		ret[0]=1;
		ret[1]=0;
		ret[2]=0;
		ret[3]=0;
		ret[4]=0;
		ret[5]=0;
		ret[6]=0;
		ret[7]=0;
		ret[8]=0;
		ret[9]=0;
		ret[10]=0;
		ret[11]=0;
		ret[12]=0;
		ret[13]=0;
		ret[14]=0;
		ret[15]=0;
		ret[16]=0;
		ret[17]=0;
		ret[18]=0;
		ret[19]=0;
		ret[20]=0;
		ret[21]=0;
		ret[22]=0;
		
		byte[] snByte=sn.getBytes();
		for(int i=0;i<12;i++){
			ret[23+i]=snByte[i];
		}
		
	
		return ret;
	}
	
}
