/*
 * Parses the byte stream from an ECG device in two modes. In command mode it frames packets
 * between 0xA5 and 0x5A, checks their XOR byte and, on a device-info reply, reports the decoded
 * serial and switches to data mode. In data mode it frames 31-byte packets that start with a
 * negative byte, restores the stripped high bits and reports twelve lead values, nine lead flags
 * and a pace flag through the listener. Both modes share one buffer, write index and in-frame
 * flag, which the init methods reset.
 */
package com.selbetor.ecg;

public class EcgDataParser {
	/**
	 * 0 sends each byte to the command parser; any other value sends it to the 31-byte data
	 * parser.
	 */
	private int dataModle;
	public static final String TAG = "EcgDataParser";
	/**
	 * setModle compares this with characters 11 and 12 of the last decoded serial.
	 */
	private String agency = "51";
	private String agencyTemp;

	EcgDataGetListener listener;
	public static final int LEADNUM = 12;
	/**
	 * Both parsers share this buffer; command frames are cut off at 100 bytes, so writes stay
	 * inside it.
	 */
	private byte[] buffer = new byte[100];
	private short dataNum = 0;
	private boolean packGet = false;

	public EcgDataParser(EcgDataGetListener listener) {
		this.listener = listener;
		this.dataModle = 0;
	}

	public void EcgDataParserInit() {
		dataNum = 0;
		packGet = false;
	}

	public static byte[] PackEcgDeivceInfoCmd() {
		// Payload 06 00 is followed by its XOR, 06 ^ 00 = 06, so EcgXORCheck accepts this frame.
		byte[] data = { (byte) 0xA5, 0x06, 0x00, 0x06, 0x5A };
		return data;
	}

	public interface EcgDataGetListener {
		public void GetEcgData(int[] leaddata, int leadnum, boolean[] Leadstate, boolean Pace);

		public void getDeviceSerialNo(String serialNo);
	}

	/**
	 * 数据解析入口
	 * */
	public void EcgParserPacket(byte[] readBuf, int readCount) {
		for (int i = 0; i < readCount; i++) {
			if (dataModle == 0) {
				EcgParsercmd(readBuf[i]);
			} else {
				EcgParserData(readBuf[i]);
			}
			if (dataNum >= 100) {
				packGet = false;
				dataNum = 0;
			}
		}
	}

	private boolean EcgParsercmd(byte dat) {
		boolean getcmd = false;
		if (packGet == false) {
			// The 0xA5 start byte is not stored, so buffer[0] holds the command type.
			if (((byte) 0xa5) == dat) {
				dataNum = 0;
				packGet = true;
			}
		} else {
			// Any 0x5A ends the frame, and the last stored byte is taken as the XOR byte.
			if (((byte) 0x5a) == dat) {
				if (EcgXORCheck(buffer, dataNum) == true) {
					getcmd = EcgPacketCmdData(buffer, dataNum);
				}
				packGet = false;
			} else {
				buffer[dataNum++] = (byte) dat;
				if (dataNum >= 100) {
					packGet = false;
					dataNum = 0;
				}
			}
		}
		return getcmd;

	}

	private boolean EcgPacketCmdData(byte[] data, int len) {
		synchronized (this) {
			boolean result = false;
			int cmdtype = 0;
			cmdtype = data[0];
			if (cmdtype == 0x06) {
				int i, j = 0;
				byte[] cmdData = new byte[17];
				// Serial characters sit at payload offsets 6 to 22, each stored XORed with 0x11;
				// the String uses the platform default charset.
				for (i = 0, j = 6; i < 17; i++, j++) {
					cmdData[i] = (byte) (data[j] ^ 0x11);
				}
				String deviceSerialNo = new String(cmdData);
				agencyTemp = deviceSerialNo.substring(11, 13);
				listener.getDeviceSerialNo(deviceSerialNo);
				// A device-info reply switches to data mode here, even before setModle is called.
				this.dataModle = 1;
				dataNum = 0;
				packGet = false;
				result = true;
			}
			return result;
		}
	}

	public void setModle() throws Exception {
		// This also throws when no device-info reply has been parsed yet, since agencyTemp is then
		// null.
		if (!agency.equals(agencyTemp)) {
			dataModle = 0;
			throw new Exception("This device doesn't belong to you");
		}
		dataModle = 1;
		this.dataNum = 0;
		packGet = false;
	}

	/**
	 * 解析数据 包头字节为负值
	 * */
	private void EcgParserData(byte dat) {
		byte ch = (byte) dat;
		if (packGet == false) {
			if (ch < 0) {
				dataNum = 0;
				packGet = true;
				buffer[dataNum++] = ch;
			}
		} else {
			if (ch >= 0) {
				// The header at index 0 plus 30 non-negative bytes gives a 31-byte packet; a
				// negative byte mid-frame restarts the frame with that byte as the new header.
				if (dataNum >= 30) {
					buffer[dataNum] = ch;
					EcgPacketData(buffer, 31);
					packGet = false;
					dataNum = 0;
				} else {
					buffer[dataNum++] = ch;
				}
			} else {
				dataNum = 0;
				packGet = true;
				buffer[dataNum++] = ch;
			}
		}
	}

	private void EcgPacketData(byte[] data, int len) {
		synchronized (this) {
			int[] datarecv = new int[8];
			boolean[] Leadvalue = new boolean[9];
			int[] leaddata = new int[LEADNUM];
			byte[] Ecgdatatemp = new byte[24];
			byte[] Leadstate = new byte[3];
			boolean[] DataBitValue = new boolean[27];
			boolean Pace;
			GetEcgDataBitValue(data, len, DataBitValue);
			GetLeadStateData(data, len, DataBitValue, Leadstate);
			GetLeadEcgData(data, len, DataBitValue, Ecgdatatemp);
			Pace = GetPace(Leadstate);
			GetLeadValue(Leadstate, Leadvalue);
			GetLeadEcgValue(Ecgdatatemp, datarecv);
			for (int i = 0; i < 8; i++) {
				// Sign-extends each 24-bit value: bytes FF FF FE give 16777214, and subtracting
				// 0x1000000 gives -2.
				if (datarecv[i] >= 0x800000) {
					datarecv[i] = datarecv[i] - 0x1000000;
				}
			}
			leaddata[0] = datarecv[0];
			leaddata[1] = datarecv[1];
			leaddata[2] = datarecv[1] - datarecv[0];
			leaddata[3] = -((datarecv[0] + datarecv[1]) >> 1);
			leaddata[4] = datarecv[0] - (datarecv[1] >> 1);
			leaddata[5] = datarecv[1] - (datarecv[0] >> 1);
			for (int i = 2; i < 8; i++) {
				leaddata[i + 4] = datarecv[i];
			}
			listener.GetEcgData(leaddata, LEADNUM, Leadvalue, Pace);
		}
	}

	/**
	 * EcgXORCheck the packet
	 * 
	 * @param buffer
	 *            the packet buffer pointer
	 * @param len
	 *            the packet buffer len
	 * @return TRUE and FALSE
	 */
	private boolean EcgXORCheck(byte[] buffer, int len) {
		int i;
		byte XORbool = 0;
		// Rejects a frame whose second byte exceeds len - 2, then XORs every byte but the last and
		// compares the result with the last; for 07 01 00 06, 07^01^00 = 06 passes.
		if (buffer[1] > len - 2) {
			return false;
		}
		for (i = 0; i < (len - 1); i++) {
			XORbool ^= buffer[i];
		}
		if (XORbool == buffer[i]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * GetEcgDataBitValue
	 * 
	 * @param data
	 *            the packet buffer pointer
	 * @param len
	 *            the packet buffer len
	 * @param DataBitValue
	 *            the ECG data bit value TRUE and FALSE
	 */
	private void GetEcgDataBitValue(byte[] data, int len, boolean[] DataBitValue) {
		int i, j, k;
		k = 0;
		// The header gives bits 5 down to 0, and bytes 1 to 3 give bits 6 down to 0, most
		// significant first: 6 + 21 = 27 flags, one for each payload byte at indices 4 to 30.
		for (i = 0; i < 4; i++) {
			if (i == 0) {
				j = 5;
			} else {
				j = 6;
			}
			for (; j >= 0; j--) {
				if ((data[i] & (1 << j)) == 0) {
					DataBitValue[k++] = false;
				} else {
					DataBitValue[k++] = true;
				}
			}
		}
	}

	/**
	 * GetLeadStateData
	 * 
	 * @param data
	 *            the packet buffer pointer
	 * @param len
	 *            the packet buffer len
	 * @param DataBitValue
	 *            the ECG data bit value TRUE and FALSE
	 * @param Leadstate
	 *            the ECG data lead state
	 */
	private void GetLeadStateData(byte[] data, int len, boolean[] DataBitValue, byte[] Leadstate) {
		int i;
		for (i = 0; i < 3; i++) {
			if (DataBitValue[i] == true) {
				// Flags 0 to 2 restore bit 7 of the state bytes at indices 4 to 6, and flags 3 to
				// 26 do the same for the sample bytes at indices 7 to 30.
				Leadstate[i] = (byte) (data[i + 4] | 0x80);
			} else {
				Leadstate[i] = data[i + 4];
			}
		}
	}

	/**
	 * GetLeadEcgData
	 * 
	 * @param data
	 *            the packet buffer pointer
	 * @param len
	 *            the packet buffer len
	 * @param DataBitValue
	 *            the ECG data bit value TRUE and FALSE
	 * @param Ecgdata
	 *            the ECG data
	 */
	private void GetLeadEcgData(byte[] data, int len, boolean[] DataBitValue, byte[] Ecgdata) {
		int i;
		for (i = 0; i < 24; i++) {
			if (DataBitValue[i + 3] == true) {
				Ecgdata[i] = (byte) (data[i + 7] | 0x80);
			} else {
				Ecgdata[i] = data[i + 7];
			}
		}
	}

	/**
	 * GetPace
	 * 
	 * @param Leadstate
	 *            the ECG data lead state
	 * @return TRUE if the pace bit is set
	 */
	private boolean GetPace(byte[] Leadstate) {
		// Pace is bit 0 of the third state byte; that byte's bits 4 to 7 become lead flags 5 to 8.
		return (Leadstate[2] & 1) == 1;
	}

	/**
	 * GetLeadValue
	 * 
	 * @param Leadstate
	 *            the ECG data state
	 */
	private void GetLeadValue(byte[] Leadstate, boolean[] Leadvalue) {
		int i, j, k;
		k = 0;
		for (i = 0; i < 2; i++) {
			for (j = 0; j < (5 - i); j++) {
				// The first pass reads bits 0 to 4 of state byte 1 and the second reads bits 4 to
				// 7 of state byte 2, giving nine flags; state byte 0 is not read.
				if ((Leadstate[i + 1] & (1 << (j + i * 4))) == 0) {
					Leadvalue[k++] = false;
				} else {
					Leadvalue[k++] = true;
				}
			}
		}
	}

	/**
	 * GetLeadEcgValue
	 * 
	 * @param Ecgdatatemp
	 *            the ECG data state
	 */
	private void GetLeadEcgValue(byte[] Ecgdatatemp, int[] ecgdata) {
		byte[] data = new byte[3];
		int i, j;
		j = 0;
		for (i = 0; i < 24; i++) {
			data[j++] = Ecgdatatemp[i];
			if (j >= 3) {
				ecgdata[i / 3] = toInt(data);
				j = 0;
			}
		}
	}

	/**
	 * Joins the bytes big-endian as unsigned, with masks undoing each byte's sign extension, so
	 * {01,02,03} gives 0x010203; only the 3-byte case is used here.
	 */
	private int toInt(byte[] res) {
		int targets = 0;
		switch (res.length) {// 根据字节数组长度千万注意数组溢出问题
		case 1:
			targets = res[0] & 0xff;// 一个字节数据不用移位
			break;
		case 2:
			targets = (res[0] << 8) & 0xff00 // |表示安位或
					| (res[1] & 0xff);
			break;
		case 3:
			targets = (res[0] << 16) & 0xff0000 | (res[1] << 8) & 0xff00 // |表示安位或
					| (res[2] & 0xff);
			break;
		default:
			targets = res[0] << 24 & 0xff000000 | (res[1] << 16) & 0xff0000 | (res[2] << 8) & 0xff00 // |表示安位或
					| res[3] & 0xff;
			break;
		}
		return targets;
	}

	public static byte[] PackEcgDeivceStart() {
		byte[] data = { (byte) 0xA5, 0x03, 0x00, 0x03, 0x5A };
		return data;
	}

	public static byte[] PackEcgDeviceCheck() {
		byte[] data = { (byte) 0xA5, 0x07, 0x01, 0x00, 0x06, 0x5A };
		return data;
	}

	public static byte[] PackEcgDeivceStop() {
		byte[] data = { (byte) 0xA5, 0x04, 0x00, 0x04, 0x5A };
		return data;
	}

	public void stopInit() {
		// Returns to command mode with framing cleared, whereas EcgDataParserInit clears framing
		// but keeps the mode.
		this.dataModle = 0;
		dataNum = 0;
		packGet = false;
	}

	/**
	 * 解析数据包头
	 * 
	 * @param bytes
	 * @return
	 */
	public boolean EcgParserCMDInfo(byte[] bytes) {
		// Stops at the first byte that completes a device-info reply and leaves later bytes
		// unparsed; it always uses the command parser, whatever the mode.
		boolean state = false;
		for (int i = 0; i < bytes.length; i++) {
			state = EcgParsercmd(bytes[i]);
			if (state)
				break;
		}
		return state;
	}
}
