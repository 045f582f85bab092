/*
 * Splits one recording into a series of PackageFileWriter files, and passes channel bytes,
 * one-second ticks and touch events to the current writer while `start` is set. The first start()
 * creates or adopts a FileRecord and opens file 0. Each later start() finishes the current file
 * and opens the next one. flush() counts seconds per file and per record. close() finishes the
 * last file, reports the record and resets state. A RecordUpdateListener, when set, hears about
 * record start, each file's start and finish, each second and record end.
 */
package com.valbedor.common.buffer;

import android.util.Log;

import com.calnenex.file.PackageFileWriter;
import com.calnenex.sdk.SdkHelper;
import com.valbedor.common.Collector;
import com.valbedor.common.FileParametersTools;
import com.valbedor.file.FileRecord;
import com.valbedor.file.TypeInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

public class FileWriteControl implements DataListener.PackageByteArrayListener{
	private PackageFileWriter ETAwriter;
	/**
	 * Seconds flushed into the current file; createFile resets it, and getFileInfo reports it.
	 */
	private int countSeconds = 0;
	/**
	 * Index of the current file within the record; it offsets the file start time and is passed to
	 * nameFile.
	 */
	private int countFileNum = 0;
	private boolean start = false;
	private FileRecord mRecord;
	private RecordUpdateListener insertRecordCallback;


	public FileWriteControl(){
		ETAwriter = null;
		this.start = false;
	}

	
	public PackageFileWriter getETAwriter() {
		return ETAwriter;
	}
	
	public void setInsertRecordCallback(RecordUpdateListener insertRecordCallback) {
		this.insertRecordCallback = insertRecordCallback;
	}

	@Override
	public void close() throws IOException {
		Log.d("FileWriteControl", "close-----");
		PackageFileWriter w = ETAwriter;
		ETAwriter = null;
	
		finishFile(w);
		
		if(insertRecordCallback != null){
			insertRecordCallback.RecordFinished(mRecord);
		}
		
		this.start = false;
		this.mRecord = null;
	}



	public boolean isStart(){
		return start;
	}

	// callback
			
	
	@Override
	public void start(FileRecord mRecord) throws IllegalArgumentException, IOException {
		if (this.start) {
			Log.d("FileWriteControl", "start-----oneMoreFile");
			rollToNextFile();
		} else {
			this.start = true;
			Log.d("FileWriteControl", "start-----createFile");
			countFileNum = 0;
			countSeconds = 0;
			
			long now = System.currentTimeMillis();
			if(mRecord == null) {
				this.mRecord = new FileRecord(now,getRootPath());
			} else {
				this.mRecord = mRecord;
			}
			
			this.mRecord.duration = 0;
			this.mRecord.recordStartTime = now;
			
			if(insertRecordCallback != null){
				insertRecordCallback.RecordStart(this.mRecord);
			}
			
			createFile(new PackageFileWriter());
		}
	}


	public void recordError(Exception e) {
		if(insertRecordCallback != null){
			insertRecordCallback.RecordError(e);
		}
	}
	
	public void createFile(PackageFileWriter w) throws IllegalArgumentException, IOException{
		countSeconds = 0;
		// Each file is stamped one hour after the previous one, e.g. countFileNum 2 gives
		// recordStartTime + 7,200,000 ms.
		long startTime = mRecord.recordStartTime + countFileNum * 3600 * 1000; //begin time per file
		FileParametersTools.timeLong2String(startTime, "%Y-%m-%d");
		String path = mRecord.path + "/" ;
		createFileDir(path);

		String name;
		String customName = null;
		if(insertRecordCallback != null){
			customName = insertRecordCallback.nameFile(mRecord.recordId, countFileNum);
		}
		// A null or empty listener name falls back to the file's start time plus a random UUID,
		// e.g. "14-05-00-" followed by the UUID.
		if(customName != null && !customName.equals("")){
			name = customName;
		} else {
			name = FileParametersTools.timeLong2String(startTime, "%H-%M-%S")
				+ "-" + UUID.randomUUID().toString() + "";
		}

		HashMap<String, TypeInfo> typeMap = FileParametersTools.getTypeInfo(Collector.getShareCollector());
		TypeInfo i1 = typeMap.get("KEY_TYPE_INFO_ACCELERATE");
		TypeInfo i2 = typeMap.get("KEY_TYPE_INFO_ACCELERATE_ANALYSIS");
		TypeInfo i3 = typeMap.get("KEY_TYPE_INFO_ECG");
		TypeInfo i4 = typeMap.get("KEY_TYPE_INFO_ECG_ANALYSIS");
		TypeInfo i5 = typeMap.get("KEY_TYPE_INFO_TEMPERATURE");
		LinkedList<TypeInfo> list=new LinkedList<>();
		// Header order is ECG, ECG analysis, temperature, raw acceleration (only when
		// SdkHelper.WRITE_ACC_RAW_DATA), then acceleration analysis; types absent from the map are
		// skipped.
		if(i3 != null){
			list.add(i3);
		}
		if(i4 != null){
			list.add(i4);
		}
		if(i5 != null){
			list.add(i5);
		}
		if(i1 != null && SdkHelper.WRITE_ACC_RAW_DATA) {
			list.add(i1);
		}
		if(i2 != null){
			list.add(i2);
		}
		
		ETAwriter = w;
		Log.d("FileWriteControl", "createRecord-----");
		ETAwriter.createRecord(startTime, path, name, getUid2(), getSnBytes(), (byte) 1, list , getXml2());
		Log.d("FileWriteControl", "createRecord=====");
		FileInfo fi = getFileInfo(w);
		if(insertRecordCallback != null){
			insertRecordCallback.FileStart(fi);
		}
	}
	
	/**
	 * The old file is finished before countFileNum is incremented, so FileFinished still reports
	 * the old file's seconds.
	 */
	void rollToNextFile() throws IOException{
		PackageFileWriter w = ETAwriter;
		ETAwriter = null;
		finishFile(w);
		countFileNum++;
		createFile(new PackageFileWriter());
	}

	public String getRootPath(){
		return SdkHelper.getSdk().getFileRoot();
	}

	/**
	 * Packs the serial into a fixed 12-byte field, one byte per char and zero-padded when shorter;
	 * an empty serial is replaced by a built-in default, and null throws.
	 */
	byte[] getSnBytes() throws IllegalArgumentException{
			byte[] fid = new byte[12];
			String s = SdkHelper.getSdk().getSn();
			if ("".equals(s)) {
				s = "A07130601001";
			}
			if (s == null || s.equals("")) {
				throw new IllegalArgumentException("no factoryid!");
			}
			char[] c = s.toCharArray();
			for (int i = 0; i < c.length; i++) {
				fid[i] = (byte) c[i];
			}
			return fid;
	}
	
	long getUid2(){
		long uid = SdkHelper.getSdk().getUid();
		return uid;
	}
	
	byte[] getXml2(){
		byte[] xml = SdkHelper.getSdk().getXml();
		return xml;
	}
	/**
	 * FileFinished is still raised with a null FileInfo when no writer exists.
	 */
	void finishFile(PackageFileWriter w) throws IOException{
		closeOrDelete(w,false);
		FileInfo fi = getFileInfo(w);
		if(insertRecordCallback != null){
			insertRecordCallback.FileFinished(fi,mRecord);
		}
	}
	void closeOrDelete(PackageFileWriter w , boolean del) throws IOException{
		if(w == null){
			return;
		}
		if(!start){
			return;
		}
		
		if(del){
			w.delete();
		}else{
			updateRecord(w);
			w.close();
		}
	}
	
	/**
	 * Copies sensor flags from the shared Collector, with isAccAnalysis mirroring ismHasAcc, and
	 * appends this file's info to the record before summing all file lengths.
	 */
	void updateRecord(PackageFileWriter w){
		Collector collector = Collector.getShareCollector();
		w.getRecordTime();
		FileRecord r = mRecord;
		r.uid = getUid2();
		r.isEcg = collector.getmEcgType() == null ? false : true;
		r.isAcc = collector.ismHasAcc();
		r.isTemp = collector.ismHasTemp();
		r.isAccAnalysis = collector.ismHasAcc();
		
		FileInfo fi = getFileInfo(w);
		r.items.add(fi);
		
		long length = 0;
		for (FileInfo fileInfo : mRecord.items) {
			length = length + fileInfo.fileLength;
		}
		// The size is total bytes over 1024, truncated, e.g. 2,560,000 bytes gives 250000, then
		// 2500.
		int size100k = (int)(length / 1024f * 100);
		mRecord.size = (int) (size100k / 100f);
		
		if(insertRecordCallback != null){
			insertRecordCallback.UpdateSeconds(r.recordId,r.duration);
		}
	}
	

	
	/**
	 * Returns null without a writer or record; the name list holds the main file name, then the
	 * trend file name.
	 */
	public FileInfo getFileInfo(PackageFileWriter w){
		if(w == null || mRecord == null){
			return null;
		}
		FileInfo ret = new FileInfo();
	
		ret.fileName = w.getName();
	
		ret.recordId = mRecord.recordId;
		ret.seconds = countSeconds;
		ret.startTimeMs = w.getRecordTime();
		ret.fileLength = w.fileLength();
		ArrayList<String> list = ret.list;
		list.add(w.getMainFileName());
		list.add(w.getTrendFileName());
		return ret;
	}
	
	/*call back*/

		@Override
		public void addBytes(int channel, byte[] data) throws IOException {
			if(!start){
				return;
			}
			if (ETAwriter != null) {
				ETAwriter.addBytes(channel, data);
			}
		}

		@Override
		public void flush() throws IOException {
			if(!start){
				return;
			}
		if(ETAwriter != null){
			ETAwriter.oneSecond();
		}
			
		FileRecord r = mRecord;
		if(r != null){
			if(insertRecordCallback != null){
				// The listener gets the duration before it is incremented, so the first tick
				// reports 0.
				insertRecordCallback.UpdateSeconds(r.recordId,r.duration);
			}
			countSeconds++;
			r.duration++;
		}

		}

	@Override
	public void touchEvent() {
		if(!start){
			return;
		}
		if(ETAwriter != null){
			ETAwriter.touchEvent();
		}
	}
	
	/**
	 * mkdirs also creates any missing parent directories.
	 */
	public static void createFileDir(String path){
		File f = new File(path);
		if(!f.exists()){
			f.mkdirs();
		}
	}
}
