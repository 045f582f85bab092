/*
 * Drives an ECG device over Bluetooth. connectBluetooth stores the target address and starts a
 * BluetoothReconnect, whose callback asks the control center to connect and reports progress to
 * the caller's handler as MESSAGE_SOCKET messages. A successful connection sends MESSAGE_INIT to
 * discoveryHandler, which runs deviceInit on a worker thread to poll version, device info and
 * serial number, then posts the result. Device replies arrive asynchronously through mDeviceInput,
 * which fills shared fields (copyCollector, mFactoryCoefficient, ver, isOpen0_5hzFilter) that the
 * polling methods check after short sleeps. Streamed ECG, battery, temperature and acceleration
 * samples are corrected with factory coefficients and forwarded to dataInput.
 */
package com.valbedor.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnenex.accelerate.AccDirection;
import com.calnenex.bluetooth.BluetoothReconnect;
import com.calnenex.bluetooth.BluetoothType;
import com.calnenex.sdk.SdkHelper;
import com.calnenex.sdk.bluetooth.BluetoothDeviceControl;
import com.valbedor.common.Collector;
import com.valbedor.common.CollectorFactory;
import com.valbedor.protocol.ControlCenter;
import com.valbedor.protocol.bytestream.DeviceModelInfo;
import com.valbedor.protocol.bytestream.FlashManageListener;
import com.valbedor.protocol.connect.DeviceInput;
import com.valbedor.protocol.connect.FactoryCoefficient;
import com.valbedor.protocol.connect.SocketStateListener;

import java.util.HashSet;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class EcgBluetoothDevice extends BluetoothDeviceControl {
    // MESSAGE_INIT_FALSE and MESSAGE_INIT_OK are arg1 values of the MESSAGE_INIT message that
    // deviceInit posts to the caller's handler.
    static public final int MESSAGE_INIT_FALSE = 0;
    static public final int MESSAGE_INIT_OK = 1;
    // MESSAGE_SOCKET carries arg1 1 on each connect attempt (arg2 is the tries left), 2 when
    // connectFinished(true), 3 when connectFinished(false) and 4 on connectFailed.
    static public final int MESSAGE_SOCKET = 1001;
    // Used in two places: internally on discoveryHandler to start deviceInit, and outward on
    // handler to report the init result.
    static public final int MESSAGE_INIT = 1003;
    private static final int ID_LEN = 12;

    private EcgBluetoothControlCenter mControlCenter;

    private String mSN;
    private BluetoothReconnect mBtReconnect = null;
    // Filled by mDeviceInput.setRejust from device replies; askSn reads the serial from it, and
    // temperature and ECG samples are corrected through it.
    private FactoryCoefficient mFactoryCoefficient = new FactoryCoefficient();

    // Applied to mBtReconnect again on every connectBluetooth call, so a value set before
    // connecting still takes effect.
    private int tryCountMax = 10;

    public EcgBluetoothDevice() {
        init();
    }

    // Also pushes the limit to the existing reconnect object, so a change reaches an attempt
    // sequence that is already running.
    public void setTryMax(int max) {
        tryCountMax = max;
        if (mBtReconnect != null) {
            mBtReconnect.setTryMax(tryCountMax);
        }
    }

    // A Handler built with no Looper binds to the thread that constructs the device;
    // connectFinished(true) posts here so deviceInit starts from that thread and not inside the
    // reconnect callback.
    private final Handler discoveryHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_INIT) {
                deviceInit();
            }
        }

    };
    private long connectStartTime;// 开始连接的时间

    // Runs on its own thread because readVersion, askDeviceInfo and askSn all sleep while waiting
    // for listener callbacks. mSN is cleared first, so getSn returns null during init and after a
    // failure. Device info alone decides success; the serial is read either way but stored only on
    // success. On failure it posts MESSAGE_INIT_FALSE and drops a connection that is still open.
    private void deviceInit() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 获取设备的版本
                readVersion();

                Collector collector = askDeviceInfo();
                boolean flag = (collector != null);
                mSN = null;
                String sn = askSn();
                if (flag) {
                    mSN = sn;
                    // Every successful init switches the device's 0.5 Hz filter off.
                    if (mControlCenter.CommandSet0_5FilterClose()) {
                        Log.d(EcgBluetoothDevice.class.getSimpleName(), "setFilterClose");
                    }
                    Log.d("EcgBluetoothDevice", "获得设备参数时间：" + (System.currentTimeMillis() - connectStartTime) + "(ms)");
                    if (handler != null) {
                        Log.d(EcgBluetoothDevice.class.getSimpleName(), "deviceInfo --- Collector=" + collector.toString());
                        // The collector (what 1004) is posted before the MESSAGE_INIT OK message
                        // carrying the serial, so receivers get device info before the init
                        // result.
                        handler.obtainMessage(1004, collector).sendToTarget();
                        handler.obtainMessage(EcgBluetoothDevice.MESSAGE_INIT, MESSAGE_INIT_OK, 0, sn).sendToTarget();
                    }
                } else {
                    if (handler != null) {
                        handler.obtainMessage(EcgBluetoothDevice.MESSAGE_INIT, MESSAGE_INIT_FALSE, 0).sendToTarget();
                    }
                    if (isConnected()) {
                        close();
                    }
                }
            }
        }, "EcgBluetoothDevice  getDeviceInfo").start();
    }

    @Override
    public String getSn() {
        return mSN;
    }

    // Clears the coefficients, then makes up to 3 rounds of request, 50 ms sleep and check of
    // isInit. It returns the first non-empty serial, or null on disconnect, interruption or after
    // the third round (about 150 ms at worst).
    @Override
    public String askSn() {
        mFactoryCoefficient.clear();
        for (int i = 0; i < 3; i++) {
            if (!mControlCenter.isConnected()) {
                return null;
            }
            mControlCenter.CommandReadAdjustCoefficient();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            if (mFactoryCoefficient.isInit) {
                String result = mFactoryCoefficient.getSN();
                if (result != null && !result.equals("")) {
                    return result;
                }
            }
        }
        return null;
    }

    // Up to 3 tries; a try counts only when the command is accepted and a following askSn reads
    // back the same serial. Because askSn clears mFactoryCoefficient, the read-back reflects only
    // the newest reply.
    private boolean writeSn(String sn) {
        byte[] sn_byte = getBytes(sn);
        for (int i = 0; i < 3; i++) {
            if (mControlCenter.CommandSetAdjustCoefficient(sn_byte)) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (sn.equals(askSn())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Builds a 35-byte payload: byte 0 is 1, bytes 1 to 22 are zero, and bytes 23 to 34 hold the
    // first 12 bytes of sn in the platform default charset. A 12-character ASCII serial fills
    // exactly bytes 23 to 34. sn must encode to at least 12 bytes or the copy throws
    // ArrayIndexOutOfBoundsException.
    private byte[] getBytes(String sn) {
        byte[] sn_byte = new byte[35];
        sn_byte[0] = 1;
        for (int j = 1; j < 23; j++) {
            sn_byte[j] = 0;
        }
        byte[] snbys = sn.getBytes();
        for (int j = 0; j < 12; j++) {
            sn_byte[j + 23] = snbys[j];
        }
        return sn_byte;
    }

    // Returns -2 when sn is not 12 characters, 0 when the device already reports a serial (nothing
    // is overwritten), 1 when the write is read back intact and -1 otherwise.
    @Override
    public int writeNewSn(String sn) {
        if (sn.length() != 12) {
            return -2;
        }
        String check = askSn();
        if (check != null) {
            return 0;
        }
        boolean ok = writeSn(sn);
        if (ok) {
            return 1;
        } else {
            return -1;
        }
    }

    // Written by the deviceInfo callback on the listener's thread and polled by askDeviceInfo;
    // reset to null at the start of each request so an earlier reply is not returned again.
    private Collector copyCollector = null;

    // Same polling pattern as askSn: up to 3 rounds of request and a 50 ms sleep, returning the
    // collector once the callback has stored one, or null on disconnect, interruption or timeout.
    public Collector askDeviceInfo() {
        copyCollector = null;
        for (int i = 0; i < 3; i++) {
            if (!mControlCenter.isConnected()) {
                return null;
            }
            mControlCenter.CommandGetDeviceInfo();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            if (copyCollector != null) {
                return copyCollector;
            }
        }
        return null;
    }

    BluetoothReconnect.ReconnectCallback connectedStateChanged = new BluetoothReconnect.ReconnectCallback() {

        @Override
        public void doConnect(int curTimes, int maxTrys) {
            // Each attempt connects to the address stored by connectBluetooth; arg2 is the number
            // of tries left, e.g. curTimes 3 of maxTrys 10 gives 7.
            Log.d("EcgBluetoothDevice", "---doConnect--- count:" + curTimes + ",max:" + maxTrys + ",mac:" + mac.macAddress);
            mControlCenter.connectBluetoothDevice(mac.macAddress, mac.bluetoothType);
            if (handler != null) {
                handler.obtainMessage(MESSAGE_SOCKET, 1, maxTrys - curTimes).sendToTarget();
            }
        }

        @Override
        public void connectFinished(boolean ok) {
            if (ok) {
                if (handler != null) {
                    handler.obtainMessage(MESSAGE_SOCKET, 2, 0).sendToTarget();
                }
                discoveryHandler.sendEmptyMessage(MESSAGE_INIT);
            } else {
                if (handler != null) {
                    handler.obtainMessage(MESSAGE_SOCKET, 3, 0).sendToTarget();
                }
                close();
            }
        }

        @Override
        public void connectFailed() {
            if (handler != null) {
                handler.obtainMessage(MESSAGE_SOCKET, 4, 0).sendToTarget();
            }
            close();
        }
    };

    boolean isInitialized = false;

    // Last address and type given to connectBluetooth; read by doConnect on every reconnect
    // attempt.
    private BluetoothType mac = null;

    @Override
    public void connectBluetooth(String mac) {
        connectBluetooth(mac, 1);
    }

    // A null or empty address returns silently with no message and no attempt.
    public void connectBluetooth(String mac, int bluetoothType) {
        if (mac == null || mac.equals("")) {
            return;
        }
        BluetoothType type = new BluetoothType();
        type.macAddress = mac;
        type.bluetoothType = bluetoothType;
        this.mac = type;

        mBtReconnect.setTryMax(tryCountMax);
        mBtReconnect.startConnect();
    }

    // The listeners are registered on the control center before the reconnect object exists;
    // mBtReconnect must be set before any connect call because connectBluetooth and the socket
    // listener use it without a null check.
    private void init() {
        deviceType = 100000;
        mControlCenter = new EcgBluetoothControlCenter(SdkHelper.getSdk().getAppContext());
        mControlCenter.setmDeviceInput(mDeviceInput);
        mControlCenter.setmBluetoothStateListener(mBluetoothStateListener);
        mControlCenter.setmFlashManageListener(mFlashManageListener);
        mControlCenter.setDebug(30, false);
        isInitialized = false;
        mBtReconnect = new BluetoothReconnect(connectedStateChanged);
    }

    @Override
    public boolean isConnected() {
        return mControlCenter.isConnected();
    }

    private FlashManageListener mFlashManageListener = new FlashManageListener() {

        @Override
        public void timeOver() {
        }

        @Override
        public void deviceFlashInUsedSize(int size) {
        }

        @Override
        public void deviceFlashDataIds(int startId, int endId) {
        }

        @Override
        public void deviceClearMsgOk() {
        }

        @Override
        public void deviceClearMsgFailed() {
        }

        @Override
        public void dataByteNum(int byteCount) {
        }

        @Override
        public void dataEnd() {
        }

        @Override
        public void dataCancel() {
        }
    };

    // These helpers drop samples while no dataInput is attached.
    private void addBattery(int battery) {
        if (dataInput != null) {
            dataInput.addBattery(battery);
        }
    }

    private void addAcc(short x, short y, short z) {
        if (dataInput != null) {
            dataInput.addAccelerate(x, y, z);
        }
    }

    // The raw reading is corrected with the factory coefficients and then truncated back to a
    // short.
    private void addTemperature(short t) {
        t = (short) mFactoryCoefficient.rejustTemp(t);
        if (dataInput != null) {
            dataInput.addTemperature(t);
        }
    }

    // Routes socket events to the reconnect logic, starting or stopping the service before
    // notifying mBtReconnect.
    private SocketStateListener mBluetoothStateListener = new SocketStateListener() {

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
        public void lostConnect() {
            stopService();
            mBtReconnect.lostConnect();
        }

        @Override
        public void connected() {
            startService();
            mBtReconnect.connected(null);
        }

        @Override
        public void connectFailed() {
            stopService();
            mBtReconnect.connectFailed(null);
        }
    };

    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
    }

    private HashSet<Integer> set = new HashSet<Integer>();

    // Receives parsed device replies from the control center; the fields it writes are what the
    // polling methods in this class wait on.
    private DeviceInput mDeviceInput = new DeviceInput() {

        @Override
        public void setRejust(short[] adjust_data) {
            Log.d(EcgBluetoothDevice.class.getSimpleName(), "setRejust-----------------------");
            mFactoryCoefficient.init(adjust_data);
        }

        @Override
        public void leadOff(boolean isLeadOff) {
            if (dataInput != null) {
                dataInput.leadOff(isLeadOff);
            }
        }

        @Override
        public void deviceTouchMarkEvent() {
            if (dataInput != null) {
                dataInput.touchEvent();
            }
        }

        // needCheckVer is reset on each reply and set again only for a model that parses with
        // deviceType 0. A null collector leaves copyCollector unchanged, so askDeviceInfo keeps
        // polling; a valid one also updates the shared accelerometer direction.
        @Override
        public void deviceInfo(short[] data) {
            if (data != null) {
                needCheckVer = false;
                Collector collector = CollectorFactory.makeCollector(data);
                DeviceModelInfo model = new DeviceModelInfo();
                if (model.init(data) && model.deviceType == 0) {
                    needCheckVer = true;
                }
                if (collector != null) {
                    AccDirection.getShareAccDirection().setAccDirection(collector.getmDirection());
                    copyCollector = collector;
                }
            }
        }

        @Override
        public void deviceFlashInUsedSize(int size) {
            Collector.getShareCollector().getUsedPercent(size);
        }

        @Override
        public void deviceFlashDataIds(int startId, int endId) {
        }

        @Override
        public void dataEnd() {
        }

        @Override
        public void dataCancel() {
        }

        @Override
        public long getRunTime() {
            return 0;
        }

        @Override
        public void addVersion(String ver) {
            EcgBluetoothDevice.this.ver = ver;
        }

        @Override
        public void add0_5hzFilter(boolean isOpen) {
            isOpen0_5hzFilter = isOpen;
        }

        // The type selects the layout: 6 is battery, temperature and x, y, z acceleration; 5 is
        // battery and acceleration; 4 is battery and temperature; 3 is battery only; any other
        // type is ignored. mData needs at least 5, 4, 2 or 1 elements respectively.
        @Override
        public void addExtPackage(int type, short[] mData) {
            switch (type) {
            case 6:
                addBattery(mData[0]);
                addTemperature(mData[1]);
                addAcc(mData[2], mData[3], mData[4]);

                break;
            case 5:
                addBattery(mData[0]);
                addAcc(mData[1], mData[2], mData[3]);

                break;
            case 4:
                addBattery(mData[0]);
                addTemperature(mData[1]);

                break;
            case 3:
                addBattery(mData[0]);
                break;
            default:
                break;
            }

        }

        @Override
        public void addEcgPackage(short[] mData) {
            // ECG samples are corrected with the factory coefficients before they are forwarded.
            mData = mFactoryCoefficient.rejustEcg(mData);
            if (dataInput != null) {
                dataInput.addEcgData(mData);
            }
        }

        @Override
        public void addTimePackage(long time) {
        }

        @Override
        public void addMarkBlockStart(int time) {
        }

        @Override
        public void addMarkBlockEnd() {
        }

        @Override
        public void bluetoothInterrupt() {
        }

        @Override
        public void addDataByteNum(int byteNum) {
        }

        @Override
        public void commandAnswerOk(int command) {
        }

        @Override
        public void commandAnswer(int command, int answer) {
        }

        @Override
        public void deviceTime(short[] mData) {
        }

        @Override
        public void finished() {
        }

        @Override
        public void deviceClearMsg(int result) {

        }
    };
    // Minimum protocol version for renaming, compared numerically by checkSetBluetoothNameVer.
    public static final String setBluetoothNameNeedVer = "1.3";
    private boolean needCheckVer = false;

    private boolean isCloseing = false;

    @Override
    public void setSocketMsg(int what, int arg1, int arg2, int arg3, int arg4) {
    }

    @Override
    public void setInitMsg(int what, int arg1, int arg2) {
    }

    @Override
    public void setFoundDeviceMsg(int what, int arg1, int arg2) {
    }

    @Override
    public boolean play() {
        Log.d(EcgBluetoothDevice.class.getSimpleName(), "play");
        return mControlCenter.CommandStart();
    }

    @Override
    public boolean stop() {
        return mControlCenter.CommandStop();
    }

    // The version check applies only to devices flagged by deviceInfo with a known version. A
    // version without 'V' makes cutVer return null, and verToFloat then throws; that exception and
    // any parse error are caught as RuntimeException and return false. Example: "ECG V1.2" gives
    // "1.2", which is below 1.3, so the name is refused.
    public boolean setBluetoothName(String name) {
        if (!ControlCenter.checkNewBluetoothName(name)) {
            return false;
        }
        if (needCheckVer) {
            try {
                if (ver != null && !ver.equals("") && !checkSetBluetoothNameVer(cutVer(ver))) {
                    return false;
                }
            } catch (RuntimeException e) {
                return false;
            }
        }

        return mControlCenter.CommandSetBluetoothNameByte(name.getBytes());
    }

    // Flags are cleared before the link is broken, and the reconnect object is closed last.
    @Override
    public void close() {
        isCloseing = true;
        isInitialized = false;
        mControlCenter.connectBreak();
        mBtReconnect.close();// 最后需要调用关闭，
    }

    @Override
    public void clearSn() {
        mFactoryCoefficient.clear();
    }

    private String ver = "";

    @Override
    public String getDeviceProtocolVerion() {
        return ver;
    }

    @Override
    public boolean getIsOpen0_5Filter() {
        return isOpen0_5hzFilter;
    }

    private boolean isOpen0_5hzFilter = false;

    // ver is cleared first, so an empty value afterwards means no reply arrived within the wait;
    // the result is read from ver and not returned.
    public void readVersion() {
        ver = "";
        if (mControlCenter.CommandGetVersion()) {
            // the version arrives asynchronously through addVersion; wait once briefly
            if (ver.equals("")) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(EcgBluetoothDevice.class.getSimpleName(), "get version:" + ver);
        } else {
            Log.d(EcgBluetoothDevice.class.getSimpleName(), "get no version");
        }
    }

    // true only means the query command was accepted. isOpen0_5hzFilter is reset first, so a reply
    // that misses the 20 ms window reads as closed.
    @Override
    public boolean readFilterState() {
        isOpen0_5hzFilter = false;
        if (mControlCenter.CommandGet0_5FilterState()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(EcgBluetoothDevice.class.getSimpleName(), "readFilterState:" + isOpen0_5hzFilter);
            return true;
        } else {
            Log.d(EcgBluetoothDevice.class.getSimpleName(), "readFilterState no answer");
        }
        return false;
    }

    @Override
    public void setFilterOpen(boolean isOpen) {
        if (isOpen) {
            if (mControlCenter.CommandSet0_5FilterOpen()) {
                Log.d(EcgBluetoothDevice.class.getSimpleName(), "setFilterOpen");
            }
        } else {
            if (mControlCenter.CommandSet0_5FilterClose()) {
                Log.d(EcgBluetoothDevice.class.getSimpleName(), "setFilterClose");
            }
        }
    }

    // Does nothing when the SDK ignores the filter or the first query is rejected. Otherwise it
    // reads the state again and switches the filter only when it differs from the SDK's
    // open0_5hzFilter setting.
    public void checkFilter() {
        if (SdkHelper.getSdk().ignore0_5hzFilter) {
            return;
        }
        if (!readFilterState()) {
            return;
        }

        if (SdkHelper.getSdk().open0_5hzFilter) {

            readFilterState();
            if (!isOpen0_5hzFilter) {
                setFilterOpen(true);
            }
        } else {
            readFilterState();
            if (isOpen0_5hzFilter) {
                setFilterOpen(false);
            }
        }
    }

    @Override
    public void setDebug(int type, boolean open) {
        mControlCenter.setDebug(type, open);
    }

    @Override
    public float getDebugMessageEcg(int length) {
        return mControlCenter.getDebugMessageEcg(length);
    }

    @Override
    public String getDebugMessage() {
        return mControlCenter.getDebugMessage();
    }

    @Override
    public long getConnectTimeMs() {
        return mControlCenter.getConnectTime();
    }

    // Versions are compared as decimal numbers, so "1.4" passes and "1.10", parsed as 1.1, is
    // below 1.3.
    public static boolean checkSetBluetoothNameVer(String dever) {
        float device_ver = EcgBluetoothDevice.verToFloat(setBluetoothNameNeedVer);
        float device = EcgBluetoothDevice.verToFloat(dever);
        if (device >= device_ver) {
            return true;
        }
        return false;
    }

    // Returns the text after the last capital 'V' of the trimmed input, e.g. "FW V1.4 " gives
    // "1.4", or null when there is no 'V'.
    public static String cutVer(String inputVer) {
        inputVer = inputVer.trim();
        int index = inputVer.lastIndexOf("V");
        if (index == -1) {
            return null;
        }
        return inputVer.substring(index + 1);
    }

    // Throws NumberFormatException for text that is not a number and NullPointerException for
    // null.
    public static float verToFloat(String ver) {
        ver = ver.trim();
        Log.i("EcgBluetoothDeviceSet", "---verToFloat-- get:" + ver);
        return Float.parseFloat(ver);
    }

    public BluetoothDevice getConnectedBluetoothDevice() {
        return mControlCenter.getBluetoothDevice();
    }
}
