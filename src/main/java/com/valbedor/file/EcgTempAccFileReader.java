package com.valbedor.file;

import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;
import com.valbedor.file.packages.AccAnalysisResultListener;
import com.valbedor.file.packages.AccDataListener;
import com.valbedor.file.packages.DataPackageSplit;
import com.valbedor.file.packages.EcgAnalysisResultListener;
import com.valbedor.file.packages.EcgDataListener;
import com.valbedor.file.packages.EventListener;
import com.valbedor.file.packages.PackageDecoder;
import com.valbedor.file.packages.TempDataListener;

import java.io.IOException;

/**
 * Subclasses supply the data callbacks. open registers this object as every listener on the
 * decoder.
 */
public abstract class EcgTempAccFileReader implements AccAnalysisResultListener,
		AccDataListener, EcgAnalysisResultListener, EcgDataListener,
		EventListener, TempDataListener {

	Reader reader = new Reader();
	PackageDecoder packageDecoder;
	DataPackageSplit packageSplit;
	
	public Reader getmReader() {
		return reader;
	}

	public void open(String path) throws IOException,
			UnknowFileException, UnsupportedVersionException {
		
		// Replaces the field's initial Reader with the one getReader returns.
		reader = MedFileReader.getReader(path,path);
		reader.open( path );
		
		packageDecoder = new PackageDecoder();
		// Bytes go through the split into the decoder. All listeners are set before any read.
		packageSplit = new DataPackageSplit(packageDecoder);
		packageDecoder.setmAccDataListener(this);
		packageDecoder.setmEcgAnalysisResultListener(this);
		packageDecoder.setmEcgDataListener(this);
		packageDecoder.setmTempDataListener(this);
		packageDecoder.setmAccAnalysisResultListener(this);
		packageDecoder.setmEventListener(this);
		
	}

	/**
	 * After close, read and readAll fail on the nulled split until open is called again.
	 */
	public void close() throws IOException {
		reader.close();
		packageDecoder = null;
		packageSplit = null;
	}

	/**
	 * Returns the byte count from the reader, or -1 when it returns null.
	 */
	public int read(short offset,short lenth) throws IOException {
		byte[] bytes = reader.read(offset, lenth);
		packageSplit.inputBytes(bytes);
		return bytes == null ? -1 : bytes.length;
	}
	
	/**
	 * cache all data of current file. 
	 * @return	readed bytes or -1 if file has ended.
	 * @throws IOException
	 */
	public int readAll() throws IOException{
		// A null result means the file has ended, and nothing reaches the decoder.
		byte[] bytes = reader.readAll();
		if( bytes == null ){
			return -1;
		}
		packageSplit.inputBytes(bytes);
		return bytes !=null ? bytes.length : -1;
	}

	/**
	 * Reads one unit at the given second. The short parameter caps the second at 32767.
	 */
	public int readSecond(short second) throws IOException{
		return read(second, (short)1);
	}
	
	/**
	 * This method is called when every  ecg data package is received.
	 * @param data ecg wave values
	 */
	@Override
	abstract public void addEcgData(short[] data);

	/**
	 * This method is called every  Acc data package is received.
	 * @param x  x axis of user's posture
	 * @param y  y axis of user's posture
	 * @param z	z axis of user's posture
	 */

	@Override
	abstract public void addAccData(short x, short y, short z);

	/**
	 * This method is called when analysis result of  acc 	is received.
	 * @param wallPressure
	 * @param activeScore
	 * @param vitalityScore 
	 * @param comfortScore
	 * @param hr  
	 */
	@Override
	abstract public void addAccAnalysisResult(int wallPressure,
			int activeScore,
			int vitalityScore, int comfortScore, int hr);

	
	/**
	 * This method is called every tempture package  is received. 
	 * @param tempData
	 */
	@Override
	abstract public void addTempData(short tempData);

}
