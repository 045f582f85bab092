/*
 * Controls a device reached over the phone's headset jack, through a single shared controller.
 * Headset plug events start or stop an AudioService byte stream. Socket events and decoded device
 * data are passed on to a caller-supplied Handler and FromDevice. Request/response commands go
 * through tryCommand, which installs a CheckAnswer on the service and spins until it finishes or
 * times out, one command at a time under the command lock. The device type and four SN bytes
 * arrive asynchronously through decodeListener, and the getDeviceInfo, readSn and Command methods
 * poll those fields for up to waitTimeMs after each acknowledged command. After each connection,
 * seviceHandler starts a thread that either reports the preset device info or queries it, then
 * posts an INIT message with the result.
 */
package com.valbedor.audio.protocol;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valbedor.audio.Version;
import com.valbedor.audio.io.AudioSet;
import com.valbedor.audio.io.DeviceFactory;

import java.io.Closeable;
import java.io.IOException;

/**
 * Implements ToDevice through the start and stop commands, and Closeable through close, which
 * stops the stream and unregisters the headset receivers.
 */
public class AudioServiceControler implements ToDevice,Closeable  {
    /**
     * The one AudioService instance: all writes, command-answer hookups and start/stop go through
     * it, and it calls back into mSocketStateListener and decodeListener.
     */
    private AudioService mByteStreamService;
    //单例模式
    private static AudioServiceControler shareAudioServiceControler ;
    //用于控制音量
    private AudioManager am;
    /**
     * Holds the device type (set by addInfo or setDeviceInfo) and the decoded SN; isOk decides
     * fast start and whether the init thread has to query the device.
     */
    private DeviceInfo mDeviceInfo = new DeviceInfo();
    private HeadsetPlug mHeadsetPlug;
    /**
     * When false, seviceHandler ignores connected events, so no device-info query or INIT message
     * follows a connection.
     */
    private boolean isInitOpen = true;
    /**
     * Null until setConnect runs; connect hands it to connectAudioDevice, and updateVolume adds
     * its volume as an offset.
     */
    private AudioSet def = null;
    private Handler mHandler;
    
    /**
     * Lock that makes tryCommand calls run one after another, so only one CheckAnswer is installed
     * on the service at a time.
     */
    private Object command = new Object();
    private FromDevice mFromDevice;
    /**
     * The context from the first call is kept; later calls return the same instance and ignore
     * their argument. The version is logged on every call.
     */
    public static AudioServiceControler getInstence(Context context){
        Log.i("AudioServiceControler", "getInstence  Version:" +Version.getVersion()+",lastEdit:" + Version.getLastEdit());
        if(shareAudioServiceControler == null){
            shareAudioServiceControler = new AudioServiceControler(context);
            return shareAudioServiceControler;
        }else{
            return shareAudioServiceControler;
        }
    }

    /**
     * Receivers are registered last, after the service and both listeners exist, because a plug
     * event calls connect or stopAudioService on mByteStreamService.
     */
    AudioServiceControler(Context context){
        Log.i("AudioServiceControler", "AudioServiceControler    ----    AudioSet.getDefault");
        this.context = context;
        DeviceFactory.init();
        mHeadsetPlug = new HeadsetPlug(context);
        mHeadsetPlug.setmHeadsetPlugListener(mHeadsetPlugListener);
        mByteStreamService = new AudioService();
        mByteStreamService.setmSocketStateListener(mSocketStateListener);
        mByteStreamService.setmFromDevice(decodeListener);
        regHeadsetPlugReceivers();
    }
    
    public Handler getmHandler() {
        return mHandler;
    }

    public void setInitOpen(boolean isInitOpen) {
        this.isInitOpen = isInitOpen;
    }
    
    public boolean isInitOpen() {
        return isInitOpen;
    }

    /**
     * Fills the AudioSet returned by AudioSet.getDefault with the caller's choices; must run
     * before connect for def to be non-null there.
     */
    public void setConnect(boolean inputhigh,boolean outhigh, int volume) {
        def = AudioSet.getDefault();
        Log.i("AudioServiceControler", "setConnect    ----    AudioSet.getDefault  def:"+(def==null));
        def.inputhigh = inputhigh;
        def.outhigh = outhigh;
        def.volume = volume;
    }
    
    /**
     * Lets the caller supply a known type and SN; when that makes the info complete, fast start is
     * enabled and the init thread skips querying the device.
     */
    public void setDeviceInfo(int type,String sn){
        mDeviceInfo.setSn(sn);
        mDeviceInfo.setType(type);
        Log.i(getClass().getSimpleName(), "setFastStart  sn :" +sn +",type="+type);
        mByteStreamService.setFastStart(mDeviceInfo.isOk());
    }

    public boolean hasDeviceInfo() {
        return mDeviceInfo.isOk();
    }
    public String getDeviceInfoSn(){
        return mDeviceInfo.sn;
    }
    public int getDeviceInfoType(){
        return mDeviceInfo.type;
    }
    /**
     * After this, connect passes a null AudioSet and updateVolume uses an offset of 0.
     */
    public void setClear() {
        def = null;
    }
    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }
    
    public boolean isHeadsetPlugIn() {
        return mHeadsetPlug.isConnected();
    }
    public boolean isConnected() {
        return mByteStreamService.isConnected();
    }

    public void setReadSleepTimeMax(long time) {
        mByteStreamService.setReadSleepTimeMax(time);
    }
    /**
     * Records the start time for the latency logs, starts the stream, and sets the music volume
     * before asking the service to connect with def.
     */
    public void connect(){
        connectStartTime = System.currentTimeMillis();
        startAudioService();
        updateVolume();
        mByteStreamService.setFastStart(mDeviceInfo.isOk());
        mByteStreamService.connectAudioDevice(def);
    }
    /**
     * Only stops and unregisters; the static instance is kept, so getInstence still returns this
     * object afterwards.
     */
    @Override
    public void close(){
        stopAudioService();
        unregHeadsetPlugReceivers();
    }

    /**
     * @param mFromDevice the mFromDevice to set
     */
    public void setmFromDevice(FromDevice mFromDevice) {
        this.mFromDevice = mFromDevice;
    }


    /**
     * A plug counts as the device only when both flags are true: the Handler gets CHECK_IN and a
     * connection starts; any other combination stops the stream and then sends CHECK_OUT.
     */
    private final HeadsetPlug.HeadsetPlugListener mHeadsetPlugListener = new HeadsetPlug.HeadsetPlugListener(){

        @Override
        public void headsetPlug(boolean isOn,boolean ishash) {
            if(isOn&ishash){
                //connect
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG.FOUND_DEVICE_MESSAGE_WHAT,MSG.FOUND_DEVICE_MESSAGE_TYPE_CHECK_IN,0).sendToTarget();
                }
                connect();
            }else{
                //close
                stopAudioService();
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG.FOUND_DEVICE_MESSAGE_WHAT,MSG.FOUND_DEVICE_MESSAGE_TYPE_CHECK_OUT,0).sendToTarget();
                }
            }
        }
    };
    
    /**
     * 获得设备响应
     */
    private final SocketStateListener mSocketStateListener = new SocketStateListener() {

        @Override
        public void write() {
        }

        @Override
        public void stateChanged(int state) {
        }

        @Override
        public void read() {
        }

        @Override
        public void synOk() {
        }

        // Only notifies the Handler; the stream is not stopped here.
        @Override
        public void lostConnect() {
            Log.i("AudioServiceControl", "lostConnect");
            if(mHandler!=null){
                mHandler.obtainMessage(MSG.SOCKET_MESSAGE_WHAT,MSG.SOCKET_MESSAGE_TYPE_CONNECT_LOST,0).sendToTarget();
            }
        }

        // The negotiated AudioSet travels as the message object. The empty message to
        // seviceHandler is sent even when mHandler is null, so device-info setup still runs.
        @Override
        public void connected(AudioSet audiofmt) {
            Log.i("AudioServiceControl", "connected");
            if(mHandler!=null){
                Log.i("AudioServiceControler", "连接检测时间："+(System.currentTimeMillis()-connectStartTime)+"(ms)");
                mHandler.obtainMessage(MSG.SOCKET_MESSAGE_WHAT,MSG.SOCKET_MESSAGE_TYPE_CONNECTED,0,audiofmt).sendToTarget();
            }
            seviceHandler.obtainMessage().sendToTarget();
        }

        @Override
        public void connectFailed() {
            Log.i("AudioServiceControl", "connectFailed");
            if(mHandler!=null){
                mHandler.obtainMessage(MSG.SOCKET_MESSAGE_WHAT,MSG.SOCKET_MESSAGE_TYPE_CONNECT_FAILED,0).sendToTarget();
            }
        }
    };

    /**
     * Set in connect and read only by the connected and device-info latency logs.
     */
    long connectStartTime = 0L;
    public void regHeadsetPlugReceivers() {
        mHeadsetPlug.reg();
    }
    private void unregHeadsetPlugReceivers() {
        mHeadsetPlug.unreg();
    }
    /**
     * Sets the music stream to one below its maximum plus def.volume: with a maximum of 15, a
     * def.volume of 0 or a null def gives 14, and 1 gives 15. The current volume is only logged,
     * and flag 0 shows no volume UI.
     */
    public void updateVolume(){
        am = (AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));
        // 获得音量值
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int setVolume = streamMaxVolume-1+(this.def==null?0:this.def.volume);
        Log.i("AudioServiceControler", "updateVolume -- streamMaxVolume="+streamMaxVolume+",setVolume="+setVolume+",volume="+volume);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0);
    }
    //启动服务
    private void startAudioService() {
        mByteStreamService.start();
    }
    
    /**
     * 音频服务是否在运行.
     */
    public boolean audioServiceIsRunning() {
        return mByteStreamService.isRunning();
    }
    //停止服务
    private void stopAudioService() {
        mByteStreamService.stop();
    }
    //清除缓冲区
    public void clearInputBuffer(){
        mByteStreamService.clearInputBuffer();
    }
    /**
     * Volatile because decodeListener sets it on the decoding thread while
     * CommandGet0_5FilterState polls it; it marks that a filter reply arrived, whatever the reply
     * said.
     */
    volatile boolean filterOpen = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the controller; the
     * blocking info queries run on a separate thread named getDeviceInfo instead.
     */
    private Handler seviceHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!isInitOpen){
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Device info given earlier through setDeviceInfo is reported as OK at once,
                    // with no query.
                    if(mDeviceInfo.isOk()){
                        Log.i("AudioServiceControl", "mDeviceInfo.isOk()");
                        //init success!
                        if(mHandler!=null){
                            mHandler.obtainMessage(MSG.INIT_MESSAGE_WHAT,MSG.INIT_MESSAGE_TYPE_OK,0).sendToTarget();
                        }
                    }else{
                        Log.i("AudioServiceControl", "has no DeviceInfo");
                        // Queries type and SN with per-byte retries; the outcome becomes
                        // INIT_MESSAGE_TYPE_OK or INIT_MESSAGE_TYPE_FALSE.
                        if (getDeviceInfo()) {
                        	Log.i("AudioServiceControler", "获得设备参数时间："+(System.currentTimeMillis()-connectStartTime)+"(ms)");
                            if(mHandler!=null){
                                mHandler.obtainMessage(MSG.INIT_MESSAGE_WHAT,MSG.INIT_MESSAGE_TYPE_OK,0).sendToTarget();
                            }
                        }else{
                            if(mHandler!=null){
                                mHandler.obtainMessage(MSG.INIT_MESSAGE_WHAT,MSG.INIT_MESSAGE_TYPE_FALSE,0).sendToTarget();
                            }
                        }
                    }
                }
            },"getDeviceInfo").start();
        }
    };

    /**
     * Both are single attempts with the 1200 ms default timeout.
     */
    @Override
    public boolean start() {
        return tryCommand(ToDevice.START,defaultTimeOut);
    }
    @Override
    public boolean stop() {
        return tryCommand(ToDevice.STOP,defaultTimeOut);
    }
    public DeviceInfo getInfo() {
        return mDeviceInfo;
    }
    /**
     * How long each poll loop waits, after a command is acknowledged, for the decoded reply to
     * update shared state.
     */
    final long waitTimeMs = 200;
    private int defaultTimeOut = 1200;
    /**
     * The write is wrapped in a Runnable and given to a CheckAnswer along with the timeout, and
     * the CheckAnswer is installed on the service. The caller then spins on isFinished while
     * checking the elapsed time, all while holding the command lock.
     */
    private boolean tryCommand(byte[] command,final long timeOutMs){
        boolean ok;
        do{
            synchronized (this.command) {
                //启动计时器
                final long startTime = System.currentTimeMillis();
                //获得执行结果 , 延时
                final byte[] commandByte = command;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(getClass().getSimpleName(), "tryCommand  -----------CheckAnswer write");
                        try {
                            mByteStreamService.write(commandByte);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                //回调
                CheckAnswer mCommandAnswer = new CheckAnswer(runnable,0, timeOutMs);

                //异步获取发送
                mByteStreamService.setmCommandAnswer(mCommandAnswer);
                
                //判断是否完成/耗时/激发
                while(!mCommandAnswer.isFinished()){
                    // With the 1200 ms default, a command started at time t is given up after
                    // t+1200 ms; the answer is uninstalled before it is destroyed, so a later
                    // command never finds it still set.
                    if(System.currentTimeMillis()-startTime>timeOutMs){
                        mByteStreamService.setmCommandAnswer(null);
                        //超时失败
                        mCommandAnswer.destroy();
                        return false;
                    }
                }
                //计算时间
                long costTime = System.currentTimeMillis()-startTime;
                //log cost time
                Log.d(getClass().getSimpleName(), "tryCommand cost:"+costTime+",timeOut="+timeOutMs);
                //回答完毕，清除回调
                mByteStreamService.setmCommandAnswer(null);
                //回调销毁
                mCommandAnswer.destroy();
                // The result is read only after the answer has been uninstalled and destroyed.
                ok = mCommandAnswer.checkOk();
            }
        }while(false);
        return ok;
    }
    /**
     * 重试n次
     * @param i sn序号，用于日志
     * @param n 重试次数
     */
    public boolean tryCommand(int i,int n,byte[] command,final long timeOutMs){
        boolean ok = false;
        do{
            for(int j=0;j<n;j++){
                ok = tryCommand(command,timeOutMs);
                Log.i(getClass().getSimpleName(), "setSn:"+i+",isok:"+ok);
                if(ok){
                    break;
                }
            }
        }while(false);
        return ok;
    }
    /**
     * Attempts per SN segment in setSn.
     */
    int retryCount = 3;
    /**
     * 分4段写入sn，任一段失败即停止
     */
    public boolean setSn(int sn0,int sn1,int sn2,int sn3){
        boolean ok;
        boolean ok0;
        boolean ok1;
        boolean ok2;
        boolean ok3;
        do{
            //生成sn包
            byte[] sn = ByteEncode.getSn(sn0, sn1, sn2, sn3);
            byte[] ask0 = ByteEncode.getSentPackage((byte)4, sn[0]);
            byte[] ask1 = ByteEncode.getSentPackage((byte)5, sn[1]);
            byte[] ask2 = ByteEncode.getSentPackage((byte)6, sn[2]);
            byte[] ask3 = ByteEncode.getSentPackage((byte)7, sn[3]);

            ok0 = tryCommand(0,retryCount,ask0,defaultTimeOut);
            ok1 = ok0 && tryCommand(1,retryCount,ask1,defaultTimeOut);
            ok2 = ok1 && tryCommand(2,retryCount,ask2,defaultTimeOut);
            ok3 = ok2 && tryCommand(3,retryCount,ask3,defaultTimeOut);
            
            ok=ok0&ok1&ok2&ok3;
        }while(false);
        return ok;
    }
    /**
     * @param retry [true - 反复尝试取回设备信息]
     */
    public boolean getDeviceInfo(boolean retry){
        boolean ok3;
        do{
            //删除对象原先接收的sn
            mDeviceInfo.clear();
            
            ok3 = false;

            int n = 3;
            for(int i=0;i<n;i++){
                if(mDeviceInfo.type==-1){
                    //取回设备版本，modetype
                    Log.w("AudioServiceControler", "getDeviceInfo mDeviceInfo.type ----------------------");
                    boolean isSend = tryCommand(ToDevice.INFO,defaultTimeOut);
                    
                    if(isSend){
                        Log.w("AudioServiceControler", "getDeviceInfo mDeviceInfo.type ----------------------tryCommand back");
                        long startTime = System.currentTimeMillis();
                        long sleeptime = waitTimeMs;
                        // Busy-waits; setting sleeptime to 0 ends the loop at its next check.
                        while((System.currentTimeMillis()-startTime)<sleeptime){
                            //获得消息
                            if(mDeviceInfo.type!=-1){
                                //break out
                                sleeptime = 0;
                            }
                        }
                    }
                }
            }
            // A type of -1 means no INFO reply arrived, so the SN is not requested at all.
            if(mDeviceInfo.type==-1){
                //未取得设备类型
                Log.w("AudioServiceControler", "getDeviceInfo mDeviceInfo.type==-1");
                return false;
            }
            // 0xFF marks an SN byte as not received; every checker treats it that way, so a real
            // SN byte of 0xFF never counts as present.
            for(int j=0;j<snBytes.length;j++){
                snBytes[j] = (byte)0xFF;
            }
            //补充读取
            ok3 = readSnByOneCommand();
            //如果ok3不行，逐个确认每一个sn是否都被赋值
            if((!ok3)&&retry){
                //尝试4个分别取得sn
                ok3 = readSnSingleLost();
            }
        }while(false);
        return mDeviceInfo.isOk();
    }
    public boolean getDeviceInfo(){
        return getDeviceInfo(true);
    }

    /**
     * 设置type的情况下才可读sn 
     */
    public boolean readSn(boolean one){
        long startTime = System.currentTimeMillis();
        //删除对象原先接收的sn
        mDeviceInfo.clear();
        //固定type为0
        mDeviceInfo.setType(0);
        boolean ok3;
        for(int j=0;j<snBytes.length;j++){
            snBytes[j] = (byte)0xFF;
        }
        if(one){
            ok3 = readSnByOneCommand();
        }else{
            ok3 = readSnSingleLost();
        }
        Log.w("AudioServiceControler", "startTime ----------------------cost:"+(System.currentTimeMillis()-startTime));
        return ok3;
    }
    /**
     * Up to three rounds. Each round first decodes if all four bytes are already present,
     * including late replies to an earlier round. Otherwise it sends READ_SN and polls for up to
     * waitTimeMs. The return value comes from mDeviceInfo.isOk rather than ok3.
     */
    public boolean readSnByOneCommand(){
        boolean ok3;
        {
            int n = 3;
            for(int i=0;i<n;i++){
                Log.w("AudioServiceControler", "readSnByOneCommand ----------------------");
                if(isAllSnReceived()){
                    //回调接收
                    int[] v = ByteStreamDecoder.decodeSn(snBytes);
                    mDeviceInfo.setSn(v);
                    break;
                }
                boolean isSend = tryCommand(ToDevice.READ_SN,defaultTimeOut);
                if(isSend){
                    Log.w("AudioServiceControler", "readSnByOneCommand =============================  tryCommand back");
                    long startTime = System.currentTimeMillis();
                    long sleeptime = waitTimeMs;
                    ok3 = true;
                    while((System.currentTimeMillis()-startTime)<sleeptime){
                        //获得消息
                        ok3 = isAllSnReceived();
                        if(ok3){
                            //break out
                            sleeptime = 0;
                        }
                    }
                    Log.w("AudioServiceControler", "readSnByOneCommand =============================  ok:"+ok3);
                    if(ok3){
                        //回调接收
                        int[] v = ByteStreamDecoder.decodeSn(snBytes);
                        mDeviceInfo.setSn(v);
                        break;
                    }
                    Log.w("AudioServiceControler", "readSnByOneCommand  failed");
                }
            }
        }
        return mDeviceInfo.isOk();
    }
    /**
     * Asks for bytes in the order 2, 1, 0, 3 and stops at the first one that cannot be obtained;
     * it decodes only when all four are present.
     */
    public boolean readSnSingleLost(){
        boolean ok3;
        {
            //任一个SN获取失败即停止
            ok3 = checkSn(2) && checkSn(1) && checkSn(0) && checkSn(3);
            if(ok3){
                //回调接收
                if(isAllSnReceived()){
                    int[] v = ByteStreamDecoder.decodeSn(snBytes);
                    mDeviceInfo.setSn(v);
                }
            }
        }
        return mDeviceInfo.isOk();
    }
    /**
     * Up to three rounds: if all four bytes are present, it decodes and returns isOk. Byte n is
     * requested only while it is still 0xFF, and the method returns true as soon as it arrives
     * within waitTimeMs. When byte n is already present but others are missing, the rounds pass
     * without sending, and the final check returns true.
     */
    private boolean checkSn(int n){
        {
            //取回设备有关sn
            for(int i=0;i<3;i++){
                Log.w("AudioServiceControler", "checkSn ---------------------- n:"+n+",i="+i);
                if(isAllSnReceived()){
                    //回调接收
                    mDeviceInfo.setSn(ByteStreamDecoder.decodeSn(snBytes));
                    return mDeviceInfo.isOk();
                }
                //只在还没有该sn时发送请求
                if(snByte(n)==(byte)0xFF && tryCommand(ByteEncode.getAskSnCommand(n),defaultTimeOut)){
                    Log.w("AudioServiceControler", "checkSn ---------------------- tryCommand answer n:"+n+",i="+i);
                    long startTime = System.currentTimeMillis();
                    long sleeptime = waitTimeMs;
                    while((System.currentTimeMillis()-startTime)<sleeptime){
                        //获得消息
                        if(snByte(n)!=(byte)0xFF){
                            return true;
                        }
                    }
                }
            }
        }
        if(snByte(n)==(byte)0xFF){
            return false;
        }
        return true;
    }
    /** 记录sn的数组 **/
    byte[] snBytes = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
    /**
     * Guards snBytes between the decoder callbacks (addSn1 to addSn4 fill indexes 0 to 3) and the
     * polling readers.
     */
    Object snLock = new Object();
    /**
     * True only when none of the four bytes is 0xFF; all four are scanned without an early exit.
     */
    boolean isAllSnReceived(){
        boolean ok = true;
        
        synchronized (snLock) {
            for(int j=0;j<snBytes.length;j++){
                if(snBytes[j]==(byte)0xFF){
                    ok = false;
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
     * Kept from the constructor; updateVolume uses it to get the AudioManager.
     */
    Context context;
    /**
     * Volatile because decodeListener writes it on the decoding thread; an empty string means no
     * version reply yet.
     */
    volatile String version = "";
    /**
     * Receives the service's decoded packets: SN and type replies update local state for the
     * pollers, while ECG, battery, version and filter data are passed to mFromDevice when one is
     * set.
     */
    DecodeListener decodeListener = new DecodeListener() {
        @Override
        public void addSn4(byte sn) {
            synchronized (snLock) {
                snBytes[3] = sn;
            }
            Log.i("AudioServiceControler", "addSn4--value="+((int)sn)+",bin="+Integer.toBinaryString(sn&0xFF));
        }
        @Override
        public void addSn3(byte sn) {
            synchronized (snLock) {
                snBytes[2] = sn;
            }
            Log.i("AudioServiceControler", "addSn3--value="+((int)sn)+",bin="+Integer.toBinaryString(sn&0xFF));
        }
        @Override
        public void addSn2(byte sn) {
            synchronized (snLock) {
                snBytes[1] = sn;
            }
            Log.i("AudioServiceControler", "addSn2--value="+((int)sn)+",bin="+Integer.toBinaryString(sn&0xFF));
        }
        @Override
        public void addSn1(byte sn) {
            synchronized (snLock) {
                snBytes[0] = sn;
            }
            Log.i("AudioServiceControler", "addSn1--value="+((int)sn)+",bin="+Integer.toBinaryString(sn&0xFF));
        }
        @Override
        public void addInfo(int type) {
            // Only the low 8 bits are kept as a signed byte, so a reported type of 255 becomes -1
            // and looks the same as no reply.
            mDeviceInfo.type = (byte)(type&0xFF);
            Log.i("AudioServiceControler", "addInfo--type="+type);
        }
        @Override
        public void addEcgPackage(short[] result) {
            if(mFromDevice!=null){
                mFromDevice.addEcgPackage(result);
            }
        }
        @Override
        public void addBattery(int result) {
            if(mFromDevice!=null){
                mFromDevice.addBattery(result);
            }
        }
        @Override
        public void addVersion(String result) {
            version = result;
            if(mFromDevice!=null){
                mFromDevice.addVersion(result);
            }
        }
        @Override
        public void add0_5hzFilter(boolean result) {
            filterOpen = true;
            if(mFromDevice!=null){
                mFromDevice.add0_5hzFilter(result);
            }
        }
    };
    /**
     * Clears version, then makes up to three READ_VERSION requests; after each acknowledged one it
     * polls waitTimeMs for a non-empty version. An empty version reply cannot be told apart from
     * no reply.
     */
    public boolean CommandGetVersion(){
        boolean ok3;
        {
            version = "";
            int n = 3;
            for(int i=0;i<n;i++){
                Log.w("AudioServiceControler", "CommandGetVersion ----------------------");
                boolean isSend = tryCommand(ToDevice.READ_VERSION,this.defaultTimeOut);
                
                if(isSend){
                    long startTime = System.currentTimeMillis();
                    long sleeptime = waitTimeMs;
                    ok3 = false;
                    while((System.currentTimeMillis()-startTime)<sleeptime){
                        //获得消息
                        if(!version.equals("")){
                            //break out
                            sleeptime = 0;
                            ok3 = true;
                        }
                    }
                    if(ok3){
                        return ok3;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Same polling pattern as CommandGetVersion, with filterOpen as the reply flag; true only
     * means a reply arrived, and the filter state itself goes to mFromDevice.add0_5hzFilter.
     */
    public boolean CommandGet0_5FilterState(){
        boolean ok3;
        {
            filterOpen = false;
            int n = 3;
            for(int i=0;i<n;i++){
                Log.w("AudioServiceControler", "CommandGetVersion ----------------------");
                boolean isSend = tryCommand(ToDevice.READ_FILTER_STATE,this.defaultTimeOut);
                
                if(isSend){
                    long startTime = System.currentTimeMillis();
                    long sleeptime = waitTimeMs;
                    ok3 = false;
                    while((System.currentTimeMillis()-startTime)<sleeptime){
                        //获得消息
                        if(filterOpen){
                            //break out
                            sleeptime = 0;
                            ok3 = true;
                        }
                    }
                    if(ok3){
                        return ok3;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Single attempts: success means the CheckAnswer for the command reported checkOk within the
     * default timeout.
     */
    public boolean CommandSet0_5FilterOpen(){
        return tryCommand(ToDevice.SET_FILTER_STATE_OPEN,defaultTimeOut);
    }
    public boolean CommandSet0_5FilterClose(){
        return tryCommand(ToDevice.SET_FILTER_STATE_CLOSE,defaultTimeOut);
    }
}
