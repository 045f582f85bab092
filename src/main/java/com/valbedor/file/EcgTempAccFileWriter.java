/*
 * Records ECG, acceleration, temperature and analysis-result streams into two DataFileWriter
 * files, "<path><name>_main" and "<path><name>_trend". Listener callbacks push samples into one
 * encoder per stream. oneSecond drains the encoders' packages, writing every package to the main
 * file and all except ECG to the trend file, and then adds an index point to both files. Analysis
 * results skip the encoders' wait and are written as soon as they arrive. A createRecord overload
 * must run before any other method, since the encoders and files stay null until then. close must
 * run last so both files get their index data.
 */
package com.valbedor.file;

import com.valbedor.file.packages.AccAnalysisResultListener;
import com.valbedor.file.packages.AccAnalysisResultPackageEncode;
import com.valbedor.file.packages.AccDataListener;
import com.valbedor.file.packages.AccPackageEncode;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EcgAnalysisResultListener;
import com.valbedor.file.packages.EcgAnalysisResultPackageEncode;
import com.valbedor.file.packages.EcgDataListener;
import com.valbedor.file.packages.EcgPackageEncode;
import com.valbedor.file.packages.TempDataListener;
import com.valbedor.file.packages.TempPackageEncode;
import com.valbedor.file.packages.TouchEventListener;

import java.io.IOException;

public class EcgTempAccFileWriter implements 
		AccAnalysisResultListener, AccDataListener,
		EcgAnalysisResultListener, EcgDataListener, TempDataListener,
		TouchEventListener {

	DataFileWriter mainFile ;
	DataFileWriter trendFile;
	TempPackageEncode tempEncoder;
	EcgPackageEncode ecgEncoder;
	AccPackageEncode accEncoder;
	AccAnalysisResultPackageEncode accAnalysisEncoder;
	EcgAnalysisResultPackageEncode ecgAnalysisEncoder;
	/**
	 * This flag is set by touchEvent and cleared by the next addIndex, so several touches within
	 * one interval give a single flagged index point.
	 */
	private boolean event = false;
	
	/**cache record parame*/
	private byte[] deviceId;
	/**
	 * Only the first createRecord overload fills deviceId, recordTime and userId; the other
	 * overload sets just name and path.
	 */
	private long recordTime;
	private long userId;
	private String path;
	private String name;
	
	/**
	 * create record, record ecg,acc,temp and analysis result.
	 * @param path	save file path
	 * @param name name of record
	 * @param userId	user id
	 * @param deviceId	 device id, must be 12 bytes
	 * @throws IOException
	 * @throws IllegalArgumentException 
	 */
	public void createRecord( String path, String name , long userId, byte[] deviceId , byte ecgVersion) throws IOException, IllegalArgumentException{
		// One timestamp feeds both headers, so the main and trend files share the same start time.
		long time = System.currentTimeMillis();
		// The check runs before any field is assigned, so a bad device id leaves the object
		// unchanged.
		if( deviceId ==null || deviceId.length != 12 ){
			throw new IllegalArgumentException("USER_ID_EXCEPTION");
		}
						
		this.name = name;
		this.path = path;
		this.deviceId = deviceId;
		this.recordTime = time;
		this.userId = userId;

		ecgEncoder = new EcgPackageEncode(ecgVersion);
		accEncoder = new AccPackageEncode();
		tempEncoder = new TempPackageEncode();
		ecgAnalysisEncoder = new EcgAnalysisResultPackageEncode();
		accAnalysisEncoder = new AccAnalysisResultPackageEncode();
		
		////main        
		Header mainHeader = getAllDataFileHeader(userId, deviceId, time, ecgVersion );
		mainFile = new DataFileWriter( mainHeader );
		mainFile.setTag("main");
		// DataFileWriter adds the suffix; for example, path "/r/" and name "a" give
		// "/r/a_main.MED", plus "/r/a_main.index" when indexing is on.
		mainFile.createFile(path + name + "_main" );
		
		////trend
		Header trendHeader = getTrendDataFileHeader(userId, deviceId, time );
		trendFile = new DataFileWriter(trendHeader);
		trendFile.setTag("trend");
		trendFile.createFile( path + name + "_trend" );
	}
	
	/**
	 * Builds both headers from the caller's TypeInfo entries and XML. The ECG encoder takes
	 * ecgTypeInfo.id, while ecgVersion goes only into the headers. The main header receives all
	 * four types, and the trend header omits the ECG type.
	 */
	public void createRecord(String path, String name , long userId, byte[] deviceId , byte ecgVersion,
			TypeInfo ecgTypeInfo,TypeInfo accTypeInfo,TypeInfo accAnalysisTypeInfo,TypeInfo tempTypeInfo,byte[] xml) throws IOException, IllegalArgumentException{
		long time = System.currentTimeMillis();
		
		this.name = name;
		this.path = path;

		ecgEncoder = new EcgPackageEncode(ecgTypeInfo.id);
		accEncoder = new AccPackageEncode();
		tempEncoder = new TempPackageEncode();
		ecgAnalysisEncoder = new EcgAnalysisResultPackageEncode();
		accAnalysisEncoder = new AccAnalysisResultPackageEncode();
		
		////main        
		Header mainHeader = new Header("MED".getBytes(), (byte)1, deviceId, time, userId,ecgVersion,(byte)10);
		
		HeaderMaker.addTypeInfoToHeader(mainHeader, ecgTypeInfo);
		HeaderMaker.addTypeInfoToHeader(mainHeader, accTypeInfo);
		HeaderMaker.addTypeInfoToHeader(mainHeader, tempTypeInfo);
		HeaderMaker.addTypeInfoToHeader(mainHeader, accAnalysisTypeInfo);
		
		HeaderMaker.addXmlToHeader(mainHeader, xml);
		mainFile = new DataFileWriter( mainHeader );
		mainFile.setTag("main");
		mainFile.createFile(path + name + "_main" );
		
		////trend
		Header trendHeader = new Header("MED".getBytes(), (byte)1, deviceId, time, userId,ecgVersion,(byte)10);
		HeaderMaker.addTypeInfoToHeader(trendHeader, accTypeInfo);
		HeaderMaker.addTypeInfoToHeader(trendHeader, tempTypeInfo);
		HeaderMaker.addTypeInfoToHeader(trendHeader, accAnalysisTypeInfo);
		HeaderMaker.addXmlToHeader(trendHeader, xml);
		
		trendFile = new DataFileWriter(trendHeader);
		trendFile.setTag("trend");
		trendFile.createFile( path + name + "_trend" );
	}
	
	
	public void close() throws IOException{
		// The nested finally blocks make sure both files get a close attempt even if flush or the
		// main close throws.
		try {
			flush();
		} finally {
			try {
				mainFile.close();
			} finally {
				trendFile.close();
			}
		}
	}
	
	public void delete() throws IOException{
		// The encoders are drained before deleting, but the files are deleted without being closed
		// first.
		flush();
		mainFile.delete();
		trendFile.delete();
	}
	

	public long fileLength(){
		return mainFile.fileLength() + trendFile.fileLength();
	}
	/**
	 * 每秒调用
	 * @throws IOException 
	 */
	public void oneSecond() throws IOException{
		// Flushing before indexing makes each index point mark the position just after this
		// interval's packages.
		flush();
		addIndex();
	}
	/**
	 * 合并所有数据包至文件. 流程如下 1、从 xxxEncode 获取数据包 2、将所有数据包写入主文件 3、将部分数据包写入趋势文件.
	 * @throws IOException 
	 */
	private void flush() throws IOException{
		
		// Packages go out in a fixed order (ECG, acc, temp, acc analysis), and ECG is written only
		// to the main file.
		byte[] bytes = ecgEncoder.getPackage();
		mainFile.appendbytes(bytes);
		
		bytes = accEncoder.getPackage();
		mainFile.appendbytes(bytes);
		trendFile.appendbytes(bytes);
		
		bytes = tempEncoder.getPackage();
		mainFile.appendbytes(bytes);
		trendFile.appendbytes(bytes);
		
		bytes = accAnalysisEncoder.getPackage();
		mainFile.appendbytes(bytes);
		trendFile.appendbytes(bytes);
		
		mainFile.flush();
		trendFile.flush();
	}
	
	/**
	 * 定时调用, 为主文件和趋势文件添加索引
	 * @throws IOException 
	 */
	private void addIndex() throws IOException{
		mainFile.addindex(event);
		trendFile.addindex(event);
		event = false;
	}

	/**
	 * 添加温度数据
	 * @param tempData
	 */
	@Override
	public void addTempData(short tempData) {
		tempEncoder.addTempData(tempData);
	}

	/**
	 * 添加体动数据
	 * @param x
	 * @param y
	 * @param z
	 */
	@Override
	public void addAccData(short x, short y, short z) {
		accEncoder.addAccData(x, y, z);
	}

	/**
	 * 添加心电数据
	 * @param data
	 */
	@Override
	public void addEcgData(short[] data) {
		ecgEncoder.addEcgData(data);
	}

	/**
	 * 添加事件标记
	 */
	@Override
	public void touchEvent() {
		event = true;
	}

	
	
	/**
	 * Builds four parallel per-type arrays, where position i of every array describes the same
	 * stream. Position 0 holds ecgVersion as the ECG type id, followed by ids 21, 22 and 23. The
	 * count byte 4 equals the array length.
	 */
	private static Header getAllDataFileHeader(long userId, byte[] deviceId,
			long timeStart, byte ecgVersion) {
		byte[] indexs = new byte[4];
		indexs[0] = ecgVersion;
		indexs[1] = 21;
		indexs[2] = 22;
		indexs[3] = 23;
		
		byte[] sampleUnits = new byte[4];
		byte[] sampleSizes = new byte[4];
		sampleSizes[0] = 4;
		sampleSizes[1] = 1;
		sampleSizes[2] = 1;
		sampleSizes[3] = 4;
		
		byte[] pointSizes = new byte[4];
		pointSizes[0] = 12;
		pointSizes[2] = 1;
		
		byte[] extTables = new byte[4];
		extTables[0] = 3;
		
		byte[] indexTables = new byte[4];
		indexTables[0] = 1;
		
		Header mainHeader = new Header("MED".getBytes(), (byte)1, deviceId, timeStart, (byte)4, indexs, sampleUnits, sampleSizes,
				pointSizes, extTables, indexTables, userId, (byte)1, (byte)10);
		return mainHeader;
	}

	/**
	 * Uses the same layout as the main header without the ECG entry: three types, with ext and
	 * index tables left all zero.
	 */
	private static Header getTrendDataFileHeader(long userId, byte[] deviceId,
			long timeStart) {
		byte[] indexs = new byte[3];
		indexs[0] = 21;
		indexs[1] = 22;
		indexs[2] = 23;
		
		byte[] sampleUnits = new byte[3];
		byte[] sampleSizes = new byte[3];
		sampleSizes[0] = 1;
		sampleSizes[1] = 1;
		sampleSizes[2] = 4;
		
		byte[] pointSizes = new byte[3];
		pointSizes[1] = 1;
		
		byte[] extTables = new byte[3];
		
		byte[] indexTables = new byte[3];
		
		
		Header trendHeader = new Header("MED".getBytes(), (byte)1, deviceId, timeStart, (byte)3, indexs, sampleUnits, sampleSizes,
				pointSizes, extTables, indexTables, userId, (byte)1, (byte)10);
		return trendHeader;
	}

	@Override
	public void addEcgAnalysisResultData(EcgAnalysisResultFileData data) {
		ecgAnalysisEncoder.addEcgAnalysisResultData(data);
		// The package is written to both files immediately, and an IOException is printed and
		// swallowed so the listener callback never throws.
		byte[] bytes = ecgAnalysisEncoder.getPackage();
		try {
			mainFile.appendbytes(bytes);
			trendFile.appendbytes(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addAccAnalysisResult(int wallPressure, int activeScore,
			int vitalityScore, int comfortScore, int hr) {
		accAnalysisEncoder.addAccAnalysisResult(wallPressure, activeScore, vitalityScore, comfortScore, hr);
		// Like the ECG result path, this writes to both files at once and swallows any
		// IOException.
		byte[] bytes = accAnalysisEncoder.getPackage();
		try {
			mainFile.appendbytes(bytes);
			trendFile.appendbytes(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void addBytes(byte[] buf){
		
	}
}
