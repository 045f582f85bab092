/*
 * Drives a command-and-reply protocol over a byte stream. Outgoing commands go through the
 * abstract sentCommand. Incoming bytes enter through input, are split into packages by
 * BytePackageSplit, are decoded by ByteStreamDecoder, and are then dispatched by
 * packageSplitListener to decodeListener. Each request runs in tryCommand, which holds the command
 * lock, registers a CheckAnswer that resends until an ANSWER package arrives or time runs out, and
 * then unregisters it. Query methods such as getDeviceInfo, readSn and CommandGetVersion first
 * need that acknowledgement, then poll shared fields (mDeviceInfo, snBytes, version, filterOpen)
 * that the reader thread fills in.
 */
package com.valbedor.audio.protocol;

import android.content.Context;
import android.util.Log;

import com.valbedor.audio.bytestream.BytePackageSplit;
import com.valbedor.audio.bytestream.ByteStreamListener;
import com.valbedor.audio.bytestream.PackageSplitLitsener;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 *         1)开始读数据 2）读sn
 * 
 */
public abstract class AudioServiceControlerForUsb implements ByteStreamListener,ToDevice,Closeable{

	/**
	 * Created in the constructor around mByteStreamDecoder; every package it splits out is
	 * reported to packageSplitListener.splitedOne.
	 */
	private BytePackageSplit mBytePackageSplit;
	private ByteStreamDecoder mByteStreamDecoder = new ByteStreamDecoder();//byte转化负责类
	/**
	 * Type and SN are written from the reader thread through addInfo and the SN path, and read by
	 * the polling loops in getDeviceInfo and readSn.
	 */
	private DeviceInfo mDeviceInfo = new DeviceInfo();//返回的设备信息，类型和sn；
	private FromDevice mFromDevice;//用于将读取到的ecg数据等返回给应用层
	
	/**
	 * The pending command, or null between commands; tryCommand writes it and splitedOne reads it
	 * on the reader thread, both under answerLock.
	 */
	private CommandAnswer mCommandAnswer = null;//处理设备返回的应答信息的类
	/**
	 * Lock that serializes tryCommand, so only one CheckAnswer is registered and resending at a
	 * time.
	 */
	private Object command = new Object();

	long lastActiveTime = 0;

	/**
	 * Milliseconds each command may take; with CheckAnswer's 400 ms resend interval, 1200 gives
	 * sends at about 0, 400 and 800 ms before the timeout.
	 */
	private int defaultTimeOut = 1200;
	Object answerLock = new Object();
	/**
	 * Attempts per SN byte in setSn.
	 */
	int retryCount = 3;
	
	/**
	 * Milliseconds to poll for a data reply after the command itself has been acknowledged.
	 */
	final long answerWaitMillis = 200;//等待另外三个sn的时间
	/**
	 * SN bytes in order; -1 marks a byte not yet received, which isAllSnReceived and snByte test,
	 * and the reader thread writes them under snLock.
	 */
	byte[] snBytes = new byte[]{-1,-1,-1,-1};//用于读取四个sn；
	Object snLock = new Object();
	
	/**
	 * 发送数据的接口，由各个子类继承实现
	 * @param command
	 */
	public abstract void sentCommand(byte[] command);

	public boolean hasDeviceInfo(){
		return mDeviceInfo.isOk();
	}

	public String getDeviceInfoSn(){
		return mDeviceInfo.sn;
	}

	public int getDeviceInfoType(){
		return mDeviceInfo.type;
	}

	public void setIoWriter(OutputStream mIoWriter) {
		this.mIoWriter = mIoWriter;
	}

	private OutputStream mIoWriter;
	/**
	 * Wires the splitter to the decoder and to the package listener; no command is sent here.
	 */
	public AudioServiceControlerForUsb(Context context) {
		Log.i("AudioServiceControler","AudioServiceControler    ----    AudioSet.getDefault");
		mBytePackageSplit = new BytePackageSplit(10240, mByteStreamDecoder);
		mBytePackageSplit.setmPackageSplitLitsener(packageSplitListener );
	}
	/**
	 * Receiver for ECG, battery, version and filter data; when null, that data is decoded and
	 * dropped, though version and filterOpen still update.
	 */
	public void setmFromDevice(FromDevice mFromDevice) {
		this.mFromDevice = mFromDevice;
	}
	/**
	 * 开始ecg波形数据的读取
	 */
	@Override
	public boolean start() {
		// The result is only the acknowledgement; ECG packages then arrive through input and
		// addEcgPackage.
		boolean ok = tryCommand(ToDevice.START, defaultTimeOut);
		return ok;
	}

	/**
	 * 关闭读取
	 */
	@Override
	public boolean stop() {
		boolean ok = false;
		ok = tryCommand(ToDevice.STOP, defaultTimeOut);
		return ok;
	}

	public DeviceInfo getInfo() {
		return mDeviceInfo;
	}

	/**
	 * 发送指令的集合方法；
	 * @param commandByte
	 * @param timeOut
	 * @return
	 */
	private boolean tryCommand(final byte[] commandByte, long timeOut){
		// Holding the command lock across the whole exchange keeps concurrent callers from
		// replacing mCommandAnswer while this answer is pending.
		synchronized (command) {
			final long nowTime = System.currentTimeMillis();
			// The CheckAnswer thread starts at once and calls sentCommand every 400 ms until it is
			// answered or reaches timeOut; id 0 only labels logs.
			CheckAnswer answer = new CheckAnswer(new Runnable() {
				public void run() {
					Log.d(getClass().getSimpleName(),"tryCommand  -----------CheckAnswer write");
					sentCommand(commandByte);
				}
			}, 0, timeOut);
			// Registering makes the next ANSWER package decoded in splitedOne call
			// answer.commandAnswer.
			setCommandAnswer(answer);

			boolean ok = false;
			// Busy-polls until the CheckAnswer finishes, by an answer or by its own timeout, or
			// until timeOut has elapsed here.
			while(true){
				if(answer.isFinished()){
					ok = true;
					long cost = System.currentTimeMillis() - nowTime;
					Log.d(getClass().getSimpleName(),"tryCommand cost:"+cost+",timeOut="+timeOut);
					break;
				}
				long now = System.currentTimeMillis();
				long time = now - nowTime;
				if(time > timeOut){
					break;
				}
			}
			// Unregister first so a late ANSWER cannot reach this CheckAnswer, then stop its
			// resend thread.
			setCommandAnswer(null);
			answer.destroy();
			// Finished does not mean success: CheckAnswer also finishes on timeout with succeeded
			// false, and checkOk tells the two apart.
			if(ok){
				ok = answer.checkOk();
			}
			return ok;
		}
	}

	void setCommandAnswer(CheckAnswer answer){
		synchronized (answerLock) {
			mCommandAnswer = answer;
		}
	}

	/**
	 * Encodes the SN into four bytes (see ByteEncode.getSn) and writes each with its own command
	 * code 4 to 7; the && chain stops at the first byte not acknowledged after retryCount tries.
	 */
	public boolean setSn(int type, int year, int month, final int number) {
		final byte[] bytes = ByteEncode.getSn(type, year, month, number);

		byte[] commandByte0 = ByteEncode.getSentPackage((byte) 4, bytes[0]);
		byte[] commandByte1 = ByteEncode.getSentPackage((byte) 5, bytes[1]);
		byte[] commandByte2 = ByteEncode.getSentPackage((byte) 6, bytes[2]);
		byte[] commandByte3 = ByteEncode.getSentPackage((byte) 7, bytes[3]);

		return tryCommand(0,retryCount, commandByte0, defaultTimeOut)
				&& tryCommand(1,retryCount, commandByte1, defaultTimeOut)
				&& tryCommand(2,retryCount, commandByte2, defaultTimeOut)
				&& tryCommand(3,retryCount, commandByte3, defaultTimeOut);
	}
	/**
	 * Repeats the single exchange up to count times and stops at the first acknowledgement;
	 * snIndex appears only in the log, and with count 0 nothing is sent and false is returned.
	 */
	public boolean tryCommand(int snIndex, int count,
							  byte[] commandByte, final long timeOut) {
		boolean ok = false;
		for (int i = 0; i < count; i++) {
			ok = tryCommand(commandByte, timeOut);
			Log.i(getClass().getSimpleName(), "setSn:"+snIndex+",isok:" + ok);
			if(ok){
				break;
			}
		}
		return ok;
	}

	public boolean getDeviceInfo(boolean checkall) {
		mDeviceInfo.clear();
		// Up to three INFO requests; the loop treats type -1 as not yet reported and stops asking
		// once addInfo has set a type.
		for (int i = 0; i < 3; i++) {
			if(mDeviceInfo.type!=-1){
				break;
			}
			Log.w("AudioServiceControler", "getDeviceInfo mDeviceInfo.type ----------------------");
			if(tryCommand(ToDevice.INFO,defaultTimeOut)){
				Log.w("AudioServiceControler", "getDeviceInfo mDeviceInfo.type ----------------------tryCommand back");
				long startTime = System.currentTimeMillis();
				// After the acknowledgement, poll up to answerWaitMillis for the INFO package;
				// setting detalTime to 0 once the type appears ends the loop on its next pass.
				long detalTime = answerWaitMillis;
				while (true) {
					long now = System.currentTimeMillis();
					long time = now - startTime;
					if(time<detalTime){
						if(mDeviceInfo.type!=-1){
							detalTime = 0;
						}
					}else{
						break;
					}
				}
			}
		}

		if (mDeviceInfo.type == -1) {
			Log.w("AudioServiceControler", "getDeviceInfo mDeviceInfo.type==-1");
			return false;
		}
		//读取sn
		for (int i = 0; i < snBytes.length; i++) {
			snBytes[i] = -1;
		}
		// Try all four bytes with one READ_SN request; only if that fails and checkall is set,
		// fall back to asking for each missing byte separately.
		if(!readSnByOneCommand() && checkall){
			return readSnSingleLost();
		}
		return mDeviceInfo.isOk();
	}
	public boolean getDeviceInfo() {
		return getDeviceInfo(true);
	}
	public boolean readSn(boolean justone)
	{
		long star = System.currentTimeMillis();
		boolean ok = false;
		mDeviceInfo.clear();
		mDeviceInfo.setType(0);//不检测设备信息
		for (int i = 0; i < snBytes.length; i++) {
			snBytes[i] = -1;
		}

		// justone uses only the single READ_SN request; otherwise each byte is requested
		// separately through readSnSingleLost.
		if(justone){
			ok = readSnByOneCommand();
		}else{
			ok = readSnSingleLost();
		}
		long now = System.currentTimeMillis();
		long cost = now - star;
		Log.w("AudioServiceControler", "startTime ----------------------cost:"+cost);
		return ok;
	}

	public boolean readSnByOneCommand(){
		boolean ok = false;
		// Up to three READ_SN rounds; the check at the top catches bytes that arrived after a
		// previous round's wait had ended.
		for (int i = 0; i < 3; i++) {
			Log.w("AudioServiceControler", "readSnByOneCommand ----------------------");
			if(isAllSnReceived()){
				int[] snInts = ByteStreamDecoder.decodeSn(snBytes);
				mDeviceInfo.setSn(snInts);
				ok = true;
				break;
			}
			if(tryCommand(ToDevice.READ_SN,defaultTimeOut)){
				Log.w("AudioServiceControler", "readSnByOneCommand =============================  tryCommand back");
				long startTime = System.currentTimeMillis();
				long detalTime = answerWaitMillis;
				while (true) {
					long now = System.currentTimeMillis();
					long time = now - startTime;
					// Poll until all four SN packages are in or answerWaitMillis has passed since
					// the acknowledgement.
					if(time<detalTime){
						boolean isfinished = isAllSnReceived();
						if(isfinished){
							ok = isfinished;
							detalTime = 0;
						}
					}else{
						break;
					}
				}
				Log.w("AudioServiceControler", "readSnByOneCommand =============================  ok:"+ok);
				if(ok){
					int[] snInts = ByteStreamDecoder.decodeSn(snBytes);
					mDeviceInfo.setSn(snInts);
					ok = mDeviceInfo.isOk();
					break;
				}
				Log.w("AudioServiceControler", "readSnByOneCommand  failed");
			}
		}
		// The result comes from mDeviceInfo.isOk rather than from ok, so it reflects what setSn
		// stored.
		return mDeviceInfo.isOk();
	}

	public boolean readSnSingleLost(){
		// Asks for bytes in the order 2, 1, 0, 3; && stops at the first byte still missing after
		// three tries, and checkSn itself stores the decoded SN once all four are present.
		boolean ok = checkSn(2) && checkSn(1) && checkSn(0) && checkSn(3);
		if(ok){
			ok = isAllSnReceived();
		}
		if(ok){
			//把字节数组转化成数字数组
			int[] snInts = ByteStreamDecoder.decodeSn(snBytes);
			mDeviceInfo.setSn(snInts);
		}
		return mDeviceInfo.isOk();
	}

	/**
	 * Gets SN byte n with up to three single-byte requests and sends none while byte n is already
	 * known; returns early with the decoded result once all four are present, otherwise true only
	 * when byte n has arrived.
	 */
	private boolean checkSn(int n){
		boolean test = false;
		final DeviceInfo deviceInfo = mDeviceInfo;
		for (int i = 0; i < 3; i++) {
			Log.w("AudioServiceControler", "checkSn ----------------------" +
					" n:"+n+",i="+i );
			if(isAllSnReceived()){
				deviceInfo.setSn(ByteStreamDecoder.decodeSn(snBytes));
				return deviceInfo.isOk();
			}
			// A byte already received needs no request; later passes then only recheck
			// isAllSnReceived.
			if(snByte(n)!=-1)
				continue;

			byte[] command = ByteEncode.getAskSnCommand(n);
			if(tryCommand(command,defaultTimeOut)){
				Log.w("AudioServiceControler", "checkSn ----------------------" +
						" tryCommand answer n:"+n+",i="+i );
				// After the acknowledgement, wait up to answerWaitMillis for the reader thread to
				// store byte n.
				long nowTime = System.currentTimeMillis();
				while (true) {
					if(System.currentTimeMillis() - nowTime >=answerWaitMillis){
						break;
					}
					if(snByte(n)!=-1)
						break;
				}
				if(snByte(n)!=-1){
					test = true;
					break;
				}
			}
		}

		if (!test) {
			if (snByte(n) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Empty means no version reply yet; addVersion sets it from the reader thread, hence volatile.
	 */
	volatile String version = "";
	/**
	 * Clears version, then for up to three acknowledged READ_VERSION requests polls
	 * answerWaitMillis for a non-empty string; true means version now holds the reply.
	 */
	public boolean CommandGetVersion(){
		version = "";
		for (int i = 0; i < 3; i++) {
			Log.w("AudioServiceControler", "CommandGetVersion ----------------------");
			if(tryCommand(ToDevice.READ_VERSION,defaultTimeOut)){
				long nowTime = System.currentTimeMillis();
				while(true){
					if(System.currentTimeMillis()-nowTime>=answerWaitMillis){
						break;
					}
					if(!version.equals(""))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * add0_5hzFilter sets this true for any filter-state reply, whatever its value, so it marks
	 * that a reply arrived; the state itself reaches the app only through FromDevice.
	 */
	volatile boolean filterOpen = false;
	public boolean CommandGet0_5FilterState(){
		filterOpen = false;
		for (int i = 0; i < 3; i++) {
			Log.w("AudioServiceControler", "CommandGetVersion ----------------------");
			if(tryCommand(ToDevice.READ_FILTER_STATE,defaultTimeOut)){
				long nowTime = System.currentTimeMillis();
				while(true){
					if(System.currentTimeMillis()-nowTime>=answerWaitMillis){
						break;
					}
					if(filterOpen)
					{
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * These return only whether the device acknowledged the set command.
	 */
	public boolean CommandSet0_5FilterOpen(){
		return tryCommand(ToDevice.SET_FILTER_STATE_OPEN,defaultTimeOut);
	}
	public boolean CommandSet0_5FilterClose(){
		return tryCommand(ToDevice.SET_FILTER_STATE_CLOSE,defaultTimeOut);
	}

	/**
	 * True once none of the bytes is the -1 marker; reading under snLock makes the reader thread's
	 * writes visible.
	 */
	boolean isAllSnReceived(){
		boolean ok = true;
		synchronized (snLock) {
			for (int i = 0; i < snBytes.length; i++) {
				if(snBytes[i]==-1){
					ok = false;
					break;
				}
			}
		}
		return ok;
	}
	private byte snByte(int n){
		synchronized (snLock) {
			return snBytes[n];
		}
	}

	/**
	 * 作为ByteStreamListener的接口函数
	 * 外部数据读入接口，由底层读取线程将数据
	 * 分包处理后再读入相应方法
	 */
	@Override
	public void input(byte[] bytes, int size) {
		// Raw bytes and their count go to the splitter, which reports each complete package to
		// packageSplitListener.splitedOne.
		mBytePackageSplit.split(bytes,size);
	}

	int counter = 0;
	/**
	 * 底层解析方法的回调接口
	 */
	private DecodeListener decodeListener = new DecodeListener() {

		//下面四个方法会在在readSnByOneCommand方法中被调用，
		//readSnByOneCommand通过发送给设备读取sn命令，被动等待，；
		@Override
		public void addSn4(byte snByte) {
			// Each addSnK stores into snBytes[K-1] under snLock, which is what the polling loops
			// in readSnByOneCommand and checkSn wait for.
			synchronized (snLock) { snBytes[3] = snByte; }
			Log.i("AudioServiceControler", "addSn4--value=" + snByte+",bin="+ Integer.toBinaryString(0xff & snByte));
		}
		@Override
		public void addSn3(byte snByte) {
			synchronized (snLock) { snBytes[2] = snByte; }
			Log.i("AudioServiceControler", "addSn3--value="+ snByte+",bin="+ Integer.toBinaryString(0xff & snByte));
		}
		@Override
		public void addSn2(byte snByte) {
			synchronized (snLock) { snBytes[1] = snByte; }
			Log.i("AudioServiceControler", "addSn2--value="+ snByte+",bin="+ Integer.toBinaryString(0xff & snByte));
		}
		@Override
		public void addSn1(byte snByte) {
			synchronized (snLock) { snBytes[0] = snByte; }
			Log.i("AudioServiceControler", "addSn1--value="+ snByte+",bin="+ Integer.toBinaryString(0xff & snByte));
		}

		/**
		 * 在getDeviceInfo中被调用，通过这个回调来判断设备的类型；
		 */
		@Override
		public void addInfo(int data) {
			// Keeps the low eight bits; any stored value other than -1 ends the wait in
			// getDeviceInfo.
			int type = 0xff & data;
			mDeviceInfo.type = (byte)type;
			Log.i("AudioServiceControler", "addInfo--type="+data);
		}
		/**
		 * 设备返回的波形数据
		 */
		@Override
		public void addEcgPackage(short[] pack) {
			if (mFromDevice != null) {
				mFromDevice.addEcgPackage(pack);
			}
		}

		/**
		 * 设备返回的电池电量的数据
		 */
		@Override
		public void addBattery(int data) {
			if (mFromDevice != null) {
				mFromDevice.addBattery(data);
			}
		}

		@Override
		public void addVersion(String v) {
			// A non-empty version ends the poll in CommandGetVersion.
			version = v;

			if (mFromDevice != null) {
				mFromDevice.addVersion(v);
			}
		}

		@Override
		public void add0_5hzFilter(boolean open) {
			filterOpen = true;

			if (mFromDevice != null) {
				mFromDevice.add0_5hzFilter(open);
			}
		}
	};

	PackageSplitLitsener packageSplitListener = new PackageSplitLitsener() {
		@Override
		public void splitedOne(int type, short[] datas, int len) {
			if(type==DecodeListener.ANSWER){
				Log.e("AudioService", "splitedOne -- type=" + type);
			}
			// Null data is ignored; the decoder returns null for a bad checksum or a type it does
			// not handle.
			if (datas == null) {
				return;
			}
			if (decodeListener != null) {
				switch (type) {
					case DecodeListener.ECG_1:
						decodeListener.addEcgPackage(datas);
						break;
					case DecodeListener.INFO:
						decodeListener.addInfo(datas[0]);
						break;
					case DecodeListener.ANSWER:
					{
						// Copy the registered answer under answerLock, then call it outside the
						// lock; with none registered the ANSWER is dropped.
						CommandAnswer commandAnswer = null;
						synchronized(answerLock){
							commandAnswer = mCommandAnswer;
						}
						if (commandAnswer != null) {
							commandAnswer.commandAnswer(datas[0]);
						}
						Log.w("AudioService", "splitedOne ----------------------ANSWER");
						break;
					}
					case DecodeListener.BATTERY:
						decodeListener.addBattery(datas[0]);
						break;
					case DecodeListener.SN_1:
						// The decoded value is narrowed back to one byte for snBytes.
						decodeListener.addSn1((byte)(0xff&datas[0]));
						break;
					case DecodeListener.SN_2:
						decodeListener.addSn2((byte)(0xff&datas[0]));
						break;
					case DecodeListener.SN_3:
						decodeListener.addSn3((byte)(0xff&datas[0]));
						break;
					case DecodeListener.SN_4:
						decodeListener.addSn4((byte)(0xff&datas[0]));
						break;
					case DecodeListener.VERSION_BACK:
						// main is main_v % 10 and sub is its low nibble % 10; for main_v 0x23
						// (35), main is 5 and sub is 3, giving "3.5".
						int main_v = datas[0]&0xff;
						int main = main_v % 10;
						int sub = (main_v&0xf) % 10;
						String v = sub + "." + main;
						decodeListener.addVersion(v);
						break;
					case DecodeListener.FILTER_STATE_BACK:
						boolean open;
						// A reply value of 0 means open; any other value means closed.
						if((0xff&datas[0])==0){
							open = true;
						}else{
							open = false;
						}
						decodeListener.add0_5hzFilter(open);
						break;
				}
			}
		}
		@Override
		public void stop() {
		}
	};

	/**
	 * Has an empty body, so closing releases nothing.
	 */
	@Override
	public void close() throws IOException {
	}
}
