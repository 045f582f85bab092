/*
 * Holds one record's list of file names and builds full paths from it. getFullname joins dataRoot,
 * relativePath, "/", the name and a suffix, using "_main.MED" unless setSuffix gave another. An
 * index out of range or a null list yields null.
 */
package com.valbedor.param.ecg;

public class RecordFiles {
	String relativePath = null;
	String[] fileNames = null;
	String dataRoot = null;
	String recordName= null;
	String suffix = null;
	long duration = 0;
	public RecordFiles(String dataRootName,String recordName,String relativePath,String[] fileNames,long duration) {
		this.dataRoot = dataRootName;
		this.recordName = recordName;
		this.fileNames = fileNames;
		this.relativePath = relativePath;
		this.duration = duration;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	public int Size() {
		return fileNames==null?0:fileNames.length;
	}
	public String Path() {
		return relativePath;
	}
	public String dataDir() {
		return dataRoot;
	}
	public long Duration() {
		return duration;
	}

	public String getFilename(int index) {
		if(fileNames == null) return null;
		int size = Size();
		if(index < 0 || index >=size) return null;
		return fileNames[index];		
	}
	public String getFullname(int index) {
		String name = getFilename(index);
		if(name == null) return null;
		// No separator is added between dataRoot and relativePath: "/data/" + "rec1" + "/" + "f0"
		// gives "/data/rec1/f0_main.MED".
		String fullName = dataRoot+relativePath+"/"+name;
		if(suffix == null)
			fullName+="_main.MED";
		else
			fullName+=suffix;
		return fullName;
	}



}//END OF CLASS
