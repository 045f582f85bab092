/*
 * Callbacks FileWriteControl raises over a recording: start, each file start and finish, seconds,
 * errors, end; nameFile may supply file names.
 */
package com.valbedor.common.buffer;

import com.valbedor.file.FileRecord;

public interface RecordUpdateListener {

	void UpdateSeconds(long rdId,int seconds);
	
	void FileStart(FileInfo fi);
	void FileFinished(FileInfo fi, FileRecord record);
	String nameFile(long rdId, int num);
	void RecordStart(FileRecord record);
	void RecordError(Exception e);
	void RecordFinished(FileRecord record);
}
