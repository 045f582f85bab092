/*
 * Fixed-size ring of DataStruct slots that records typed, package-numbered entries and lets
 * readers fetch them by slot index. write stores at writePosition, advances it and wraps to 0
 * after the last slot, while lastPackage remembers the number and slot of the newest accepted
 * entry. clear wipes every slot and disables reads until readOpen is called again; the constructor
 * calls readOpen itself. readAll returns a snapshot sorted by package number, newest first.
 */
package com.valbedor.common.buffer;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataStructBuffer implements ReadAble, WriteAble{
	private  final  DataStruct[] buffer;           //定义数组长度
	private  int writePosition=0;      //定义第一个存数据状态的变量
	private  int arrayLength=0;
	/**
	 * Count of accepted writes, capped at arrayLength, so isFull stays true once the ring has
	 * wrapped.
	 */
	private  int dataSize=0;
	boolean  readEnabled=true;
	LastPackage lastPackage=new LastPackage();

	DataStructBuffer(int size) {
		if(size<=0) 
			throw new IllegalArgumentException("DataStructBuffer size>0 size:"+size);
		buffer=new DataStruct[size];
		arrayLength=size;
		initBuffer();
		readOpen();
	}

	private void initBuffer(){
		for(int i=0;i<buffer.length;i++){			
			buffer[i]=new DataStruct();
		}
	}
	public void readOpen(){
		readEnabled=true;
	}


	public DataStruct[] readAll(){
		ArrayList<DataStruct> list=new ArrayList<DataStruct>();
		for(int i=0;i<buffer.length;i++){
			list.add(new DataStruct(buffer[i]));
		}
		// Sorting by packageGroupNum in descending order means the result is no longer in slot
		// order.
		sortByPackageNum(list);
		DataStruct[] allData=new DataStruct[buffer.length];
		for(int i=0;i<allData.length;i++){
			allData[i]=list.get(i);
		}
		return allData;
	}

	private void sortByPackageNum(ArrayList<DataStruct> list){
		Collections.sort(list,new Comparator<DataStruct>() {
			@Override
			public int compare(DataStruct lhs, DataStruct rhs) {
				return (int) (rhs.packageGroupNum-lhs.packageGroupNum);
			}
		});
	}

	

	@Override
	public LastPackage getLastPackageGroupNum() {
		// A new LastPackage is returned so callers cannot move the shared marker.
		return new LastPackage(lastPackage);
	}
	@Override
	public int length() {
		return arrayLength;
	}

	public void clear(){
		readEnabled=false;
		lastPackage.lastPackageNum=0;
		lastPackage.position=0;
		dataSize=0;
		writePosition=0;
		initBuffer();
	}
	public boolean isFull(){
		return dataSize==arrayLength;
	}
	@Override
	public int write(long  packageGroupNum, int type,Object data){
		int intWritePosition=writePosition;
		buffer[writePosition].set(packageGroupNum, type, data);		 
		if(buffer[writePosition].isNoData()){
			return intWritePosition;
		}
		lastPackage.lastPackageNum=packageGroupNum;
		lastPackage.position=writePosition;
		dataSize++;
		if(dataSize>=arrayLength)
			dataSize=arrayLength;		
		++writePosition ;
		if(writePosition>arrayLength-1){
			writePosition=0;
		}
		return intWritePosition;
	}

	@Override
	public int write(DataStruct dataStruct) {
		return write(dataStruct.packageGroupNum,dataStruct.type,dataStruct.data);
	}
	@Override
	public long read(int position,DataStruct dataStruct) {
		if(!readEnabled)
			return -1;
		if(dataStruct==null)
			return -1;

		if(position>arrayLength-1||position<0){
			dataStruct.clear();
			return -1;
		}
		DataStruct temp=buffer[position];	
		dataStruct.set(temp.packageGroupNum,temp.type,temp.data);
		return dataStruct.packageGroupNum;
		
	}
	public void print(){
		for(int i=0;i<buffer.length;i++)
			Log.v("DataStructBuffer", buffer[i].toString()+",i="+i);
	}
	/**
	 * With 50 slots and 100 writes the ring wraps once, so if every write is accepted slot i holds
	 * package 50+i, and reads at 50..59 return -1 as out of range.
	 */
	public static void test(){
		DataStructBuffer DataStructBuffer=new DataStructBuffer(50);
		short[] temp=new short[100];
		for(int i=0;i<temp.length;i++){
			temp[i]=(short) i;
		}
		DataStruct buffer=new DataStruct();
		for(int i=0,packageGroupNum=0;i<100;i++,packageGroupNum++){
			Log.v("DataStructBuffer", "temp  get="+temp[i]+",i="+i);
		
			buffer.set(packageGroupNum, 1,new short[]{temp[i]});
			DataStructBuffer.write(buffer);	
			
		}
		DataStructBuffer.print();
		buffer.clear();
		for(int i=0;i<60;i++){
			Log.v("DataStructBuffer", "get="+DataStructBuffer.read(i, buffer)+",i="+i);
		
		}
		
	}


}
