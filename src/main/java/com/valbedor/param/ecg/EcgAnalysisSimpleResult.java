/*
 * Carries one beat's analysis values: package index, heart rate, RR interval in ms, R type and
 * rhythm. Once setData receives samples, it builds an EcgAnalysisResultFileData record from those
 * values. setData does not copy rr into that record, so rr reaches it only when setRRms is called
 * after setData.
 */
package com.valbedor.param.ecg;

import com.valbedor.file.packages.EcgAnalysisResultFileData;

public class EcgAnalysisSimpleResult {
	public long packageIndex = 0;
	public long lastDataIndex = 0;
	public short heartRate = 0;
	public short rr = 0;		//间期 单位 ms
	public short rType = 0;
	public String rTypeStr = "";
	public short rhythm = 0;
	public boolean isWrongR;	//是不是误判的R点
	public boolean isAmplitudeLow;//幅度过低
	public short[] data = null;
	public EcgAnalysisResultFileData earfd = null;
	
	public EcgAnalysisSimpleResult(long packageIndex,long lastDataIndex,short heartRate,short rr,short rType,short rhythm){
		this.packageIndex = packageIndex;
		this.lastDataIndex = lastDataIndex;
		this.heartRate = heartRate;
		this.rr = rr;
		this.rType = rType;
		this.rhythm = rhythm; 
	}

	/**
	 * lastDataIndex and rhythm keep their default of 0.
	 */
	public EcgAnalysisSimpleResult(long packageIndex, short heartRate, short rr, short rType){
		this.packageIndex = packageIndex;
		this.heartRate = heartRate;
		this.rr = rr;
		this.rType = rType;
	}
	
	public EcgAnalysisSimpleResult(long packageIndex, short heartRate, short rr, short rType, short rhythm){
		this.packageIndex = packageIndex;
		this.heartRate = heartRate;
		this.rr = rr;
		this.rType = rType;
		this.rhythm = rhythm; 
	}
	
	/**
	 * Only heartRate is set; every other field keeps its default.
	 */
	public EcgAnalysisSimpleResult(short heartRate){
		this.heartRate = heartRate;  
	}
	
	public void setRRms(short rr){
		this.rr = rr;
		if(earfd != null){
			earfd.rr = this.rr;
		}
	}
	/**
	 * A null array returns early and leaves both data and earfd unchanged. gain and speed are not
	 * read. The record takes packageIndex, narrowed to int, as its R position.
	 */
	public void setData(short[] data,float gain,int speed){
		if(data == null) return;
		this.data = data;
		earfd = new EcgAnalysisResultFileData();
		earfd.rhythm = rhythm;
		earfd.rType = rType;
		earfd.rPositionPoint = (int)packageIndex;
		earfd.heartRate = heartRate;
	}
	@Override
	public String toString() {
		return "result:"+packageIndex+","+heartRate+","+rr+","+rType;
	}
	
}
