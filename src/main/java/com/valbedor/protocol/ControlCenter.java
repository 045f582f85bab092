/*
 * Receives the raw byte stream from a Bluetooth link, splits and decodes it into packages, and
 * routes each package by id to the attached DeviceInput and FlashManageListener. It also sends
 * device commands and waits for each answer. input() passes bytes to BytePackageSplit, which works
 * with DeviceDecoder and calls back into splitedOne() per package. Outbound commands go through
 * tryCommand(), which serialises writes on one lock, records the sent and expected ids in
 * StateSent/StateGet, and polls a CheckAnswer until splitedOne() reports the answer. Subclasses
 * supply the transport through isConnected, disconnectFunction, isDataStreamOn and sentCommand,
 * and link events arrive on messageHandler.
 */
package com.valbedor.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnenex.common.Counter;
import com.valbedor.protocol.bytestream.BytePackageSplit;
import com.valbedor.protocol.bytestream.ByteStreamDecoder;
import com.valbedor.protocol.bytestream.ByteStreamListener;
import com.valbedor.protocol.bytestream.Command;
import com.valbedor.protocol.bytestream.DeviceDecoder;
import com.valbedor.protocol.bytestream.EcgSignalCallback;
import com.valbedor.protocol.bytestream.FlashManageListener;
import com.valbedor.protocol.bytestream.PackageSplitLitsener;
import com.valbedor.protocol.connect.CheckAnswer;
import com.valbedor.protocol.connect.CommandAnswerLisener;
import com.valbedor.protocol.connect.DeviceInput;
import com.valbedor.protocol.connect.SocketStateListener;

/**
 * 所有的蓝牙发包命令都在这里
 * 也是解包完成之后最终接收数据包的类
 */
public abstract class ControlCenter implements ByteStreamListener, EcgSignalCallback, PackageSplitLitsener {

    /**
     * Compile-time switch read by initDebug and clearDebug; when false the counters stay null, and
     * every use of them is null-checked.
     */
    public static final boolean DEBUG = true;
    /**
     * Handles link events by message code: 2 read, 3 write, 4 connected, 5 connect failed, 6
     * connection lost. The no-argument Handler binds to the Looper of the thread that builds this
     * object, so construction must happen on a thread that has one.
     */
    protected final Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            switch(message.what) {
                case 2:
                    if(ControlCenter.this.mBluetoothStateListener != null) {
                        ControlCenter.this.mBluetoothStateListener.read();
                    }
                    break;
                case 3:
                    if(ControlCenter.this.mBluetoothStateListener != null) {
                        ControlCenter.this.mBluetoothStateListener.write();
                    }
                    break;
                case 4:
                    if(ControlCenter.this.mBluetoothStateListener != null) {
                        ControlCenter.this.mBluetoothStateListener.connected();
                    }
                    // Starts the clock that getConnectTime measures from.
                    ControlCenter.this.connectStartTime = System.currentTimeMillis();
                    break;
                case 5:
                    if(ControlCenter.this.mBluetoothStateListener != null) {
                        ControlCenter.this.mBluetoothStateListener.connectFailed();
                    }
                    // Clears the pending command state and timers so that a command sent before
                    // the link failed cannot match a later answer; case 6 does the same.
                    ControlCenter.this.StateSent = -1;
                    ControlCenter.this.StateGet = -1;
                    ControlCenter.this.lastCommandInputTime = 0L;
                    ControlCenter.this.lastDataTime = 0L;
                    ControlCenter.this.connectStartTime = 0L;
                    break;
                case 6:
                    if(ControlCenter.this.mBluetoothStateListener != null) {
                        ControlCenter.this.mBluetoothStateListener.lostConnect();
                    }
                    ControlCenter.this.StateSent = -1;
                    ControlCenter.this.StateGet = -1;
                    ControlCenter.this.lastCommandInputTime = 0L;
                    ControlCenter.this.lastDataTime = 0L;
                    ControlCenter.this.connectStartTime = 0L;
            }

        }
    };
    /**
     * Kept only so getDebugMessage can mark lead-off; the same flag is also forwarded to
     * DeviceInput.
     */
    private boolean mIsLeadOff = false;
    private Context mContext;
    private DeviceDecoder mDeviceDecoder;
    private BytePackageSplit mBytePackageSplit;
    private ByteStreamListener mRelay;
    private DeviceInput mDeviceInput;
    private FlashManageListener mFlashManageListener;
    private SocketStateListener mBluetoothStateListener;
    private boolean isStopBluetooth = false;
    private CommandAnswerLisener commandAnswerLisener = null;
    /**
     * Id of the last command handed to the transport, or -1 when none is pending; case 31 of
     * splitedOne reports it with the answer and then clears it on success.
     */
    private byte StateSent = -1;
    /**
     * Id of the reply package still expected, or -1. A value of 16, set by CommandStart, blocks
     * every command except CommandStop in tryCommand.
     */
    private byte StateGet = -1;
    private long lastCommandInputTime = 0L;
    /**
     * Set to the current time when stream packages arrive, and reset to 0 when an awaited reply is
     * consumed or the link resets.
     */
    private long lastDataTime = 0L;
    private float flashUsedSize = 0.0F;
    private long connectStartTime = 0L;
    /**
     * Lock held for the whole send-and-wait in tryCommand, so at most one command at a time owns
     * the single commandAnswerLisener slot.
     */
    private Object btWriteBlock = new Object();
    /**
     * These are created only by initDebug. byteCounterSec uses a 1-second frame and the others use
     * 60-second frames.
     */
    protected Counter byteCounterSec;
    protected Counter byteCounterMin;
    protected Counter ecgCounter;
    protected Counter accCounter;
    
    /**
     * Default wait in milliseconds for every Command method, measured against
     * System.currentTimeMillis in tryCommand.
     */
    public static long OUT_TIME = 300L;
	public static long SEND_RETRY_TIME = 100L;

    public void setOrder() {
    }

    /**
     * -1 means no reply is awaited. Otherwise the value is the package id the last command expects
     * back.
     */
    public byte getStateGet() {
        return this.StateGet;
    }

    public ByteStreamListener getmRelay() {
        return this.mRelay;
    }

    /**
     * Wires the pipeline. The decoder reports signal callbacks to this object, and the splitter
     * reports each finished package to splitedOne through the PackageSplitLitsener interface.
     */
    public ControlCenter(Context context) {
        this.mContext = context;
        this.mDeviceDecoder = new DeviceDecoder();
        this.mDeviceDecoder.setEcgSignalCallback(this);
        this.mBytePackageSplit = new BytePackageSplit(115200, this.mDeviceDecoder);
        this.mBytePackageSplit.setmPackageSplitLitsener(this);
        this.initDebug();
    }

    /**
     * Stores the flag for the debug text and forwards it immediately when a DeviceInput is
     * attached.
     */
    public void leadOff(boolean isLeadOff) {
        this.mIsLeadOff = isLeadOff;
        if(this.mDeviceInput != null) {
            this.mDeviceInput.leadOff(isLeadOff);
        }

    }

    public void setmRelay(ByteStreamListener relay) {
        this.mRelay = relay;
    }

    /**
     * Gives milliseconds since the last connect event, or 0 after a failure or loss has cleared
     * the start time. For example, connected at 10000 and read at 25000 gives 15000.
     */
    public long getConnectTime() {
        return this.connectStartTime == 0L?0L:System.currentTimeMillis() - this.connectStartTime;
    }

    public void setmFlashManageListener(FlashManageListener flashManageListener) {
        this.mFlashManageListener = flashManageListener;
    }

    /**
     * Only tryCommand installs and removes this listener. splitedOne reads it once per answer
     * package.
     */
    private void setCommandAnswerLisener(CommandAnswerLisener listener) {
        this.commandAnswerLisener = listener;
    }

    /**
     * byteCounterSec keeps its 1-second frame, and only the debug flag changes on it. The other
     * counters take the given frame length.
     */
    public void setDebug(int frameSec, boolean debug) {
        if(this.ecgCounter != null) {
            this.ecgCounter.setDebug(debug);
            this.ecgCounter.setFrameSec(frameSec);
        }

        if(this.accCounter != null) {
            this.accCounter.setDebug(debug);
            this.accCounter.setFrameSec(frameSec);
        }

        if(this.byteCounterSec != null) {
            this.byteCounterSec.setDebug(debug);
        }

        if(this.byteCounterMin != null) {
            this.byteCounterMin.setDebug(debug);
            this.byteCounterMin.setFrameSec(frameSec);
        }

    }

    /**
     * Returns the percentage by which the measured ECG packages per frame differ from expectedNum,
     * cut to one decimal by the int cast. For example, 252 measured against 250 gives
     * (2/250*1000)=8, so 0.8; 247 gives -12, so -1.2. A null counter, an expectedNum of 0 or a
     * zero measurement returns 0, which also avoids division by zero.
     */
    public float getDebugMessageEcg(int expectedNum) {
        return this.ecgCounter == null?0.0F:(expectedNum != 0 && this.ecgCounter.numPerFrame != 0.0F?(float)((int)((this.ecgCounter.numPerFrame - (float)expectedNum) / (float)expectedNum * 1000.0F)) / 10.0F:0.0F);
    }

    /**
     * Builds one status line. A missing byte counter is replaced by a space so the " / " separator
     * stays between the per-second and per-minute figures.
     */
    public String getDebugMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append(" bytes:");
        builder.append(null != this.byteCounterSec?this.byteCounterSec.toString():" ");
        builder.append(" / ");
        builder.append(null != this.byteCounterMin?this.byteCounterMin.toString():" ");
        if(null != this.ecgCounter) {
            builder.append(" ecg:");
            builder.append(this.ecgCounter.toString());
        }

        if(null != this.accCounter) {
            builder.append(" acc:");
            builder.append(this.accCounter.toString());
        }

        if(this.mIsLeadOff) {
            builder.append("(脱落)");
        }

        return builder.toString();
    }

    public void setmBluetoothStateListener(SocketStateListener bluetoothStateListener) {
        this.mBluetoothStateListener = bluetoothStateListener;
    }

    /**
     * Frame lengths used here: 60 for ECG, acceleration and per-minute bytes, and 1 for per-second
     * bytes.
     */
    private void initDebug() {
        if(DEBUG) {
            this.ecgCounter = new Counter("EcgCounter");
            this.ecgCounter.setFrameSec(60);
            this.accCounter = new Counter("AccCounter");
            this.accCounter.setFrameSec(60);
            this.byteCounterSec = new Counter("ByteCounterSec");
            this.byteCounterSec.setFrameSec(1);
            this.byteCounterMin = new Counter("ByteCounterMin");
            this.byteCounterMin.setFrameSec(60);
        }

    }

    private void clearDebug() {
        if(DEBUG) {
            if(this.ecgCounter != null) {
                this.ecgCounter.clear();
            }

            if(this.accCounter != null) {
                this.accCounter.clear();
            }

            if(this.byteCounterSec != null) {
                this.byteCounterSec.clear();
            }

            if(this.byteCounterMin != null) {
                this.byteCounterMin.clear();
            }
        }

    }

    /**
     * The subclass drops the transport first. Then the command state is reset, DeviceInput is told
     * the session finished, and the counters restart. connectStartTime is left as it is here.
     */
    public void connectBreak() {
        this.disconnectFunction();
        this.StateSent = -1;
        this.StateGet = -1;
        this.lastCommandInputTime = 0L;
        this.lastDataTime = 0L;
        if(this.mDeviceInput != null) {
            this.mDeviceInput.finished();
        }

        this.clearDebug();
    }

    public DeviceInput getmDeviceInput() {
        return this.mDeviceInput;
    }

    public void setmDeviceInput(DeviceInput deviceInput) {
        this.mDeviceInput = deviceInput;
    }

    /**
     * Tells both listeners that the current data transfer was cancelled; control package 10 with
     * sub-code 1 also lands here.
     */
    public void dataCanel() {
        if(this.mDeviceInput != null) {
            this.mDeviceInput.dataCancel();
        }

        if(this.mFlashManageListener != null) {
            this.mFlashManageListener.dataCancel();
        }

    }

    /**
     * Receives each decoded package. A null data array drops the package entirely, including the
     * byte-count-only id -1. In most cases the FlashManageListener gets the byte count only when a
     * DeviceInput is attached.
     */
    public void splitedOne(int packageId, short[] data, int byteNum) {
        if(data == null) {
            return;
        }

        switch(packageId) {
            // Only the byte count is forwarded, and here the flash listener gets it even without a
            // DeviceInput.
            case -1:
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.addDataByteNum(byteNum);
                }

                if(this.mFlashManageListener != null) {
                    this.mFlashManageListener.dataByteNum(byteNum);
                }
                break;
            // ECG packages. ecgCounter counts one per package, not per sample, and lastDataTime is
            // not stamped for these ids.
            case 0:
            case 1:
            case 2:
            case 12:
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.addEcgPackage(data);
                    this.mDeviceInput.addDataByteNum(byteNum);
                    if(this.mFlashManageListener != null) {
                        this.mFlashManageListener.dataByteNum(byteNum);
                    }
                }

                if(this.ecgCounter != null) {
                    this.ecgCounter.countNum(1);
                }
                break;
            // Extension packages pass their id through, so DeviceInput can tell them apart.
            case 3:
            case 4:
                this.lastDataTime = System.currentTimeMillis();
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.addExtPackage(packageId, data);
                    this.mDeviceInput.addDataByteNum(byteNum);
                    if(this.mFlashManageListener != null) {
                        this.mFlashManageListener.dataByteNum(byteNum);
                    }
                }
                break;
            // Same routing as 3 and 4, but these ids are also counted as acceleration packages.
            case 5:
            case 6:
            case 14:
                this.lastDataTime = System.currentTimeMillis();
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.addExtPackage(packageId, data);
                    this.mDeviceInput.addDataByteNum(byteNum);
                    if(this.mFlashManageListener != null) {
                        this.mFlashManageListener.dataByteNum(byteNum);
                    }
                }

                if(this.accCounter != null) {
                    this.accCounter.countNum(1);
                }
                break;
            case 7:
                // The time payload is converted to epoch milliseconds by Command.getTimeMill
                // before it is forwarded.
                long timeMill = Command.getTimeMill(data);
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.addTimePackage(timeMill);
                    this.mDeviceInput.addDataByteNum(byteNum);
                    if(this.mFlashManageListener != null) {
                        this.mFlashManageListener.dataByteNum(byteNum);
                    }
                }
                break;
            // Forwarded as ECG but, unlike ids 0 to 2 and 12, not counted by ecgCounter.
            case 8:
                this.lastDataTime = System.currentTimeMillis();
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.addEcgPackage(data);
                    this.mDeviceInput.addDataByteNum(byteNum);
                    if(this.mFlashManageListener != null) {
                        this.mFlashManageListener.dataByteNum(byteNum);
                    }
                }
                break;
            case 9:
                this.lastDataTime = System.currentTimeMillis();
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.deviceTouchMarkEvent();
                }
                break;
            // Control package: data[0] selects 0 end, 1 cancel, 2 mark start with no record id
            // (-1), 3 mark end, 4 reset the adjust coefficients to null, 5 no flash ids (-1, -1).
            // Any other value is ignored.
            case 10:
                this.lastDataTime = System.currentTimeMillis();
                switch(data[0]) {
                    case 0:
                        if(this.mDeviceInput != null) {
                            this.mDeviceInput.dataEnd();
                        }

                        if(this.mFlashManageListener != null) {
                            this.mFlashManageListener.dataEnd();
                        }
                        break;
                    case 1:
                        this.dataCanel();
                        break;
                    case 2:
                        if(this.mDeviceInput != null) {
                            this.mDeviceInput.addMarkBlockStart(-1);
                        }
                        break;
                    case 3:
                        if(this.mDeviceInput != null) {
                            this.mDeviceInput.addMarkBlockEnd();
                        }
                        break;
                    case 4:
                        if(this.mDeviceInput != null) {
                            this.mDeviceInput.setRejust((short[])null);
                        }
                        break;
                    case 5:
                        if(this.mDeviceInput != null) {
                            this.mDeviceInput.deviceFlashDataIds(-1, -1);
                        }

                        if(this.mFlashManageListener != null) {
                            this.mFlashManageListener.deviceFlashDataIds(-1, -1);
                        }
                }
                break;
            case 11:
                // The record id is rebuilt from three shorts, and mark blocks opened this way
                // carry a real id instead of the -1 of control sub-code 2.
                int recordId = ByteStreamDecoder.rebuildRecordIdData(data[0], data[1], data[2]);
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.addMarkBlockStart(recordId);
                }
                break;
            // A batch of samples: each one is forwarded as its own one-element package, and the
            // counter advances by the batch size. For example, 5 samples count as 5.
            case 15:
                if(this.mDeviceInput != null) {
                    for(int i = 0; i < data.length; ++i) {
                        this.mDeviceInput.addEcgPackage(new short[]{data[i]});
                    }

                    this.mDeviceInput.addDataByteNum(byteNum);
                    if(this.mFlashManageListener != null) {
                        this.mFlashManageListener.dataByteNum(byteNum);
                    }
                }

                if(this.ecgCounter != null) {
                    this.ecgCounter.countNum(data.length);
                }
                break;
            case 18:
                if(this.mDeviceInput != null) {
                    // Each short's low byte becomes one character, so a value of 0x0141 yields
                    // 'A'.
                    char[] chars = new char[data.length];

                    for(int i = 0; i < chars.length; ++i) {
                        chars[i] = (char)(data[i] & 255);
                    }

                    String version = new String(chars);
                    this.mDeviceInput.addVersion(version);
                    // Any awaited id is cleared, not just 18, so a pending 16 also ends when a
                    // version package arrives. This happens only when a DeviceInput is attached.
                    if(this.StateGet != -1) {
                        this.StateGet = -1;
                        this.lastDataTime = 0L;
                    }
                }
                break;
            case 19:
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.deviceInfo(data);
                }

                // Device info always clears the awaited reply, with or without a DeviceInput.
                if(this.StateGet != -1) {
                    this.StateGet = -1;
                    this.lastDataTime = 0L;
                }
                break;
            case 21:
                if(this.StateGet != -1) {
                    this.StateGet = -1;
                    this.lastDataTime = 0L;
                }

                // The used flash size is the single value data[0].
                short usedSize = data[0];
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.deviceFlashInUsedSize(usedSize);
                }

                if(this.mFlashManageListener != null) {
                    this.mFlashManageListener.deviceFlashInUsedSize(usedSize);
                }
                break;
            case 23:
                if(this.StateGet != -1) {
                    this.StateGet = -1;
                    this.lastDataTime = 0L;
                }

                if(this.mDeviceInput != null) {
                    this.mDeviceInput.deviceTime(data);
                }

                Command.getTimeMill(data);
                // The log reads data[0] to data[5] in year-month-day hour:minute:second order, so
                // this package needs at least six values.
                Log.d(this.getClass().getSimpleName(), "ID_READ_DEVICE_TIME --- " + data[0] + "-" + data[1] + "-" + data[2] + " " + data[3] + ":" + data[4] + ":" + data[5]);
                break;
            case 24:
                // 0 means the clear succeeded and 1 means it failed. Any other code is logged as
                // unknown and is passed only to DeviceInput, not to the flash listener.
                short clearMsg = data[0];
                String result = "unknow";
                if(clearMsg == 0) {
                    result = "ok";
                } else if(clearMsg == 1) {
                    result = "fail";
                }

                if(this.StateGet != -1) {
                    this.StateGet = -1;
                    this.lastDataTime = 0L;
                }

                if(this.mDeviceInput != null) {
                    this.mDeviceInput.deviceClearMsg(clearMsg);
                }

                if(this.mFlashManageListener != null) {
                    if(clearMsg == 0) {
                        this.mFlashManageListener.deviceClearMsgOk();
                    } else if(clearMsg == 1) {
                        this.mFlashManageListener.deviceClearMsgFailed();
                    }
                }

                Log.d(this.getClass().getSimpleName(), "ID_CLEAR_DEVICE_FLASH :" + result + ",msg=" + clearMsg);
                break;
            case 25:
                if(this.mDeviceInput != null) {
                    // The coefficient payload is forwarded as-is. Control sub-code 4 resets it to
                    // null through the same call.
                    this.mDeviceInput.setRejust(data);
                }

                if(this.StateGet != -1) {
                    this.StateGet = -1;
                    this.lastDataTime = 0L;
                }

                Log.d(this.getClass().getSimpleName(), "ID_READ_ADJUST_COEFFICIENT_ANSWER ");
                break;
            case 27:
                // Six shorts are read: the first three rebuild the start record id and the next
                // three the end id.
                int startId = ByteStreamDecoder.rebuildRecordIdData(data[0], data[1], data[2]);
                int endId = ByteStreamDecoder.rebuildRecordIdData(data[3], data[4], data[5]);
                if(this.mDeviceInput != null) {
                    this.mDeviceInput.deviceFlashDataIds(startId, endId);
                }

                if(this.mFlashManageListener != null) {
                    this.mFlashManageListener.deviceFlashDataIds(startId, endId);
                }
                break;
            case 29:
                if(this.mDeviceInput != null) {
                    boolean open = false;
                    // A first value of 0 means the filter is on, and any other value means off.
                    // The awaited reply is cleared only when a DeviceInput is attached.
                    switch(data[0]) {
                    case 0:
                    	open = true;
                    	break;
                    default:
                    	break;
                    }

                    this.mDeviceInput.add0_5hzFilter(open);
                    if(this.StateGet != -1) {
                        this.StateGet = -1;
                        this.lastDataTime = 0L;
                    }
                }
                break;
            case 31:
                // 0 means the device accepted StateSent. On success the awaited-reply timer is
                // stamped only if no reply package is still expected (StateGet -1), and StateSent
                // is cleared after both listeners are told. A non-zero answer goes only to
                // DeviceInput, keeps StateSent, and never reaches the waiting CheckAnswer.
                short answer = data[0];
                if(answer == 0) {
                    this.lastCommandInputTime = 0L;
                    if(this.StateGet != -1) {
                        this.lastDataTime = 0L;
                    } else {
                        this.lastDataTime = System.currentTimeMillis();
                    }

                    // Read once into a local so the null check and the call see the same listener,
                    // even if tryCommand clears the field in between.
                    CommandAnswerLisener answerLisener = this.commandAnswerLisener;
                    if(answerLisener != null) {
                        answerLisener.commandAnswer(this.StateSent, answer);
                    }

                    if(this.mDeviceInput != null) {
                        this.mDeviceInput.commandAnswerOk(this.StateSent);
                    }

                    this.StateSent = -1;
                } else if(this.mDeviceInput != null) {
                    this.mDeviceInput.commandAnswer(this.StateSent, answer);
                }

                Log.d(this.getClass().getSimpleName(), "ID_ANSWER msg:" + answer);
        }

    }

    /**
     * tryCommand sends nothing while this returns false.
     */
    public abstract boolean isConnected();

    public abstract void disconnectFunction();

    public void stop() {
        this.isStopBluetooth = true;
    }

    /**
     * The name must be 1 to 16 ASCII letters or digits. Otherwise false is returned without
     * sending anything.
     */
    public boolean CommandSetBluetoothNameByte(byte[] newName) {
        return !checkNewBluetoothName(newName)?false:this.tryCommand((byte)17, (byte)-1, Command.makeSetBluetoothNameByte(newName), OUT_TIME);
    }

    /**
     * Each command passes a sent id and the id of the reply package it waits for. A reply id of -1
     * means only the answer package (id 31) is expected.
     */
    public boolean CommandSet0_5FilterClose() {
        return this.tryCommand((byte)29, (byte)-1, Command.makeSet0_5hzFilterCloseByte(), OUT_TIME);
    }

    public boolean CommandSet0_5FilterOpen() {
        return this.tryCommand((byte)29, (byte)-1, Command.makeSet0_5hzFilterOpenByte(), OUT_TIME);
    }

    public boolean CommandGet0_5FilterState() {
        return this.tryCommand((byte)29, (byte)29, Command.makeGet0_5hzFilterByte(), OUT_TIME);
    }

    public boolean CommandGetVersion() {
        return this.tryCommand((byte)18, (byte)18, Command.makeGetVersionByte(), OUT_TIME);
    }

    /**
     * The only command tryCommand accepts while StateGet is 16, because its sent id is 16 and its
     * reply id is -1.
     */
    public boolean CommandStop() {
        return this.tryCommand((byte)16, (byte)-1, Command.makeStopByte(), OUT_TIME);
    }

    /**
     * Leaves StateGet at 16 after sending. splitedOne has no case for 16, so the state lasts until
     * a reset or until one of the reply packages that clear StateGet arrives.
     */
    public boolean CommandStart() {
        return this.tryCommand((byte)16, (byte)16, Command.makeStartByte(), OUT_TIME);
    }

    public boolean CommandGetDeviceInfo() {
        return this.tryCommand((byte)19, (byte)19, Command.makeGetDeviceInfoByte(), OUT_TIME);
    }

    public boolean CommandReadFlashData() {
        return this.tryCommand((byte)20, (byte)20, Command.makeReadFlashDataByte(), OUT_TIME);
    }

    public boolean CommandReadFlashUsedSize() {
        return this.tryCommand((byte)21, (byte)21, Command.makeReadFlashUsedSizeByte(), OUT_TIME);
    }

    public boolean CommandSetDeviceTime() {
        // The current wall-clock time is split by Command.getTimeByte into six bytes, and all of
        // them go into the command.
        long now = System.currentTimeMillis();
        byte[] timeByte = Command.getTimeByte(now);
        return this.tryCommand((byte)22, (byte)-1, Command.makeSetDeviceTimeByte(timeByte[0], timeByte[1], timeByte[2], timeByte[3], timeByte[4], timeByte[5]), OUT_TIME);
    }

    public boolean CommandReadDeviceTime() {
        return this.tryCommand((byte)23, (byte)23, Command.makeReadDeviceTimeByte(), OUT_TIME);
    }

    public boolean CommandClearDeviceFlash() {
        return this.tryCommand((byte)24, (byte)24, Command.makeClearDeviceFlashByte(), OUT_TIME);
    }

    public boolean CommandSetAdjustCoefficient(byte[] coefficient) {
        return this.tryCommand((byte)25, (byte)-1, Command.makeSetAdjustCoefficientByte(coefficient), OUT_TIME);
    }

    public boolean CommandReadAdjustCoefficient() {
        return this.tryCommand((byte)26, (byte)26, Command.makeReadAdjustCoefficientByte(), OUT_TIME);
    }

    public boolean CommandReadDeviceFlashDataIds() {
        return this.tryCommand((byte)27, (byte)27, Command.makeReadDeviceFlashDataIds(), OUT_TIME);
    }

    public boolean CommandReadDeviceFlashDataFromA2B(int startId, int endId) {
        // Both record ids are packed together by ByteStreamDecoder.encodeRecordIdData before the
        // frame is built.
        return this.tryCommand((byte)28, (byte)28, Command.makeReadDeviceFlashDataFromA2B(ByteStreamDecoder.encodeRecordIdData(startId, endId)), OUT_TIME);
    }

    // Sends a command and busy-waits until its answer arrives or the timeout elapses.
    private boolean tryCommand(final byte sentId, final byte getId, final byte[] commandByte, long timeout) {
        // The lock stays held during the whole wait, so a second caller blocks for up to the first
        // caller's timeout before its own check runs.
        synchronized(this.btWriteBlock) {
            if(!this.isConnected()) {
                Log.i(this.getClass().getSimpleName(), "no bt connected");
                return false;
            } else if(this.StateGet == 16 && (sentId != 16 || getId != -1)) {
                return false;
            } else {
                long startTime = System.currentTimeMillis();
                // The runnable records StateSent and StateGet right before the bytes go out, so
                // the next answer package is attributed to this command. CheckAnswer receives it
                // together with the sent id and timeout.
                CheckAnswer answer = new CheckAnswer(new Runnable() {
                    public void run() {
                        ControlCenter.this.StateSent = sentId;
                        ControlCenter.this.StateGet = getId;
                        ControlCenter.this.sentCommand(commandByte);
                    }
                }, sentId, timeout);
                this.setCommandAnswerLisener(answer);

                boolean ok;
                // isFinished is polled with no pause. With the default 300 ms, the loop gives up
                // once more than 300 ms have passed since startTime.
                do {
                    if(answer.isFinished()) {
                        this.setCommandAnswerLisener((CommandAnswerLisener)null);
                        answer.destroy();
                        ok = answer.checkOk();
                        return ok;
                    }
                } while(System.currentTimeMillis() - startTime <= timeout);

                // On timeout the listener is removed, so a late answer no longer reaches this
                // CheckAnswer. StateSent and StateGet are left as they were set.
                this.setCommandAnswerLisener((CommandAnswerLisener)null);
                answer.destroy();
                return false;
            }
        }
    }

    public abstract boolean isDataStreamOn();

    public abstract void sentCommand(byte[] command);

    /**
     * The same bytes go to the splitter, then to the relay if one is set, and then both byte
     * counters count them by length.
     */
    public void input(byte[] bytes, int length) {
        this.mBytePackageSplit.split(bytes, length);
        if(this.mRelay != null) {
            this.mRelay.input(bytes, length);
        }

        if(this.byteCounterSec != null) {
            this.byteCounterSec.countNum(length);
        }

        if(this.byteCounterMin != null) {
            this.byteCounterMin.countNum(length);
        }

    }

    /**
     * Only each character's low byte is tested, so a char such as U+0141 passes as 'A'. The length
     * limit counts characters.
     */
    public static boolean checkNewBluetoothName(String name) {
        if(name != null && !name.equals("")) {
            if(name.length() > 16) {
                return false;
            } else {
                for(int i = 0; i < name.length(); ++i) {
                    byte b = (byte)(name.charAt(i) & 255);
                    if(!is0_9_a_z_A_Z(b)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Same rules as the String form. CommandSetBluetoothNameByte uses this one.
     */
    private boolean checkNewBluetoothName(byte[] name) {
        if(name != null && name.length != 0) {
            if(name.length > 16) {
                return false;
            } else {
                for(int i = 0; i < name.length; ++i) {
                    byte b = name[i];
                    if(!is0_9_a_z_A_Z(b)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Accepts the ASCII ranges 48–57 (digits), 97–122 (lower case) and 65–90 (upper case). Bytes
     * are signed, so values of 128 and above are negative and fail the first range check.
     */
    public static boolean is0_9_a_z_A_Z(byte b) {
        if(b <= 122 && b >= 48) {
            if(b >= 48 && b <= 57) {
                return true;
            } else if(b >= 97 && b <= 122) {
                return true;
            } else {
                return b >= 65 && b <= 90;
            }
        } else {
            return false;
        }
    }

}
