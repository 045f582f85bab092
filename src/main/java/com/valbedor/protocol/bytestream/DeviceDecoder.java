/*
 * Turns one incoming packet into a short array by switching on the type byte at offset+1. Sample
 * types go to the decoding helpers of ByteStreamDecoder. Ids 0x10 to 0x1F whose checksum passes go
 * to Command.answer. After an ECG type, the lead-off state is reported to the registered callback.
 */
package com.valbedor.protocol.bytestream;

import com.valbedor.protocol.connect.PackageDecode;

/**
 * @hide
 */
public class DeviceDecoder extends ByteStreamDecoder implements PackageDecode{

	/**
	 * Optional; while it is null, lead-off state is not reported.
	 */
	private EcgSignalCallback mEcgSignalCallback;
	
	@Override
	public short[] decode(byte[] data, int offset) {
		short[] s = null;
		// Starts true, so every ECG case reports lead-off, even one whose decode returned null (it
		// then reports false). Non-ECG cases clear it.
		boolean isECG = true;
		boolean leadOff = false;
		switch(data[offset+1]){
		case 0:
			// ECG types differ in samples per packet: 1, 3, 8, 100, 4 and 8 for types 0, 1, 2, 8,
			// 12 and 15.
			s = decodeTwelveBitArray(data, offset, 1);
			if(s != null){
				leadOff = hasFlaggedValue(data, offset, 1);
			}
			break;
		case 1:
			s = decodeTwelveBitArray(data, offset, 3);
			if(s != null){
				leadOff = hasFlaggedValue(data, offset, 1);
			}
			break;
		case 2:
			s = decodeTwelveBitArray(data, offset, 8);
			if(s != null){
				leadOff = hasFlaggedValue(data, offset, 1);
			}
			break;
		case 3:
			s = decodeThreeTwelveBit(data, offset);
			isECG = false;
			break;
		case 4:
			s = decodeThreeSevenBit(data, offset);
			isECG = false;
			break;
		case 5:
			s = null;
			isECG = false;
			break;
		case 6:
			s = decodeSixRawValues(data, offset);
			isECG = false;
			break;
		case 7:
			s = decodeSingleByte(data, offset);
			isECG = false;
			break;
		case 8:
			s = decodeTwelveBitArray(data, offset, 100);
			if(s != null){
				leadOff = hasFlaggedValue(data, offset, 100);
			}
			break;
		case 9:
			s = decodeByteAndPair(data, offset);
			isECG = false;
			break;
		case 10:
			s = decodeThreeTwelveBit(data, offset);
			isECG = false;
			break;
		case 11:
			s = decodeMixedRecord(data, offset);
			isECG = false;
			break;
		case 12:
			s = decodeTwelveBitArray(data, offset, 4);
			if(s != null){
				leadOff = hasFlaggedValue(data, offset, 1);
			}
			break;
		case 14:
			s = decodeSingleFlag(data, offset);
			isECG = false;
			break;
		case 15:
			s = decodeTwelveBitArray(data, offset, 8);
			if(s != null){
				leadOff = hasFlaggedValue(data, offset, 8);
			}
			break;
		default:
			//0x10-0x1F 为命令应答
			if(data[offset+1] >= 0x10 && 
					data[offset+1] <= 0x1F){
				// Replies are parsed only when checkSum accepts them. Otherwise, and for type 13
				// or any other unlisted byte, the result is null.
				if(checkSum(data, offset)){
					s = Command.answer(data, offset);
					isECG = false;
					break;
				}
			}
			s = null;
			isECG = false;
			break;
		}
		//只有心电数据包才回调导联脱落状态
		if(isECG && mEcgSignalCallback != null){
			mEcgSignalCallback.leadOff(leadOff);
		}
		return s;
	}

	public void setEcgSignalCallback(EcgSignalCallback callback){
		mEcgSignalCallback = callback;
	}

}
