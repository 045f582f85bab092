/*
 * Holds summary data for one recording: id, path, user id, start time, duration, size, which
 * stream types it contains, and an ordered list of FileInfo parts.
 */
package com.valbedor.file;

import com.valbedor.common.buffer.FileInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileRecord {
	
	public int size;
	public long uid;
	public long recordStartTime;
	public int duration;
	public long recordId;
	public boolean isEcg;
	public boolean isAcc;
	public boolean isTemp;
	public boolean isAccAnalysis;
	
	public ArrayList<FileInfo> items = new ArrayList<FileInfo>();
	
	public FileRecord( long recordId , String path ){
		this.recordId = recordId;
		this.path = path;
	}
	
	/**
	 * Returns the most recently added part, or null when the list is empty.
	 */
	public FileInfo getLastFile(){
		int size = items.size();

		if( size <= 0){
			return null;
		}
		
		return items.get(size-1);

	}

	public String path;

	@Override
	public String toString() {
		// toString joins date, id, uid, duration in seconds, size in kb and part count, each
		// followed by a comma.
		String _1 = DateFormat.getDateInstance().format(new Date(recordStartTime) ) + ",";
		String _2 = recordId + ",";
		String _3 = uid + ",";
		String _4 = duration + " s,";
		String _5 = size +" kb,";
		String _6 = items.size() + ",";
		
		return _1+_2+_3+_4+_5+_6;
	}
}
