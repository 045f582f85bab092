/*
 * Writes one recording file named with a ".MED" suffix. createFile writes the Header bytes and
 * then a placeholder short. When the header's indexExist is 1, it also writes 3600 zero ints and
 * opens a side ".index" file. Each addindex call appends the main file's current pointer to the
 * side file. close overwrites the placeholder with indexCount, then appends the side file's bytes
 * to the end of the main file and deletes the side file. repairFile does the same patch-and-append
 * for a main file and index file left behind without close. Call the constructor first, then
 * createFile, then appends and addindex calls, then close.
 */
package com.valbedor.file;

import com.valbedor.file.exception.NoFileException;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public class DataFileWriter {

	private Header mHeader;
	private Writer mIndexFile;
	private Writer mMainDataFile;
	private String tag;
	private long headLength;
	/**
	 * Holds the header's data type ids, filled once by the constructor, so typeInFile is a set
	 * lookup.
	 */
	private HashSet<Byte> typeid = new HashSet<Byte>();
	/**
	 * Counts addindex calls starting from -1, so after three calls it holds 2; close writes this
	 * value into the short after the header.
	 */
	short indexCount = -1;
	
	private void initTypeList(){
		byte[] ids = mHeader.dataTypeArrayIds;
		for (int i = 0; i < ids.length; i++) {
			typeid.add( ids[i] );
		}
	}
	
	public boolean typeInFile( byte type){
		return typeid.contains(type);
	}
	
	public void setTag( String tag ){
		this.tag = tag;
	}
	
	/**
	 * The header's dataTypeArrayIds must already be set, because initTypeList reads it here.
	 */
	public DataFileWriter( Header header ) {
		mHeader = header;
		initTypeList();
	}
	
	/**
	 * create file and write the header to file
	 * @param name
	 * @throws IOException 
	 */
	public void createFile( String name ) throws IOException {
		synchronized (this) {
			System.out.println("createFile  --name="+name);
			mMainDataFile = new Writer();
			mMainDataFile.setTag( tag + " main ");
			boolean createOk = mMainDataFile.createFile( name + ".MED" );
			System.out.println("createFile  --createok="+createOk);
			mMainDataFile.open();
			byte[] bytes = mHeader.makePackageBytes();
			mMainDataFile.appendbytes( bytes );
			// The header length is kept so close can seek straight back to the placeholder short
			// written next.
			headLength = bytes.length;
			mMainDataFile.appendShort((short)0);
			if( mHeader.indexExist == 1 ){
				for( int i=0; i<3600l; i++ ){
					mMainDataFile.appendInt((int)0);
				}
				mIndexFile = new Writer();
				mIndexFile.setTag( tag + " index ");
				mIndexFile.createFile( name + ".index" );
				mIndexFile.open();
			}
			mMainDataFile.flush();
		}
	}
	
	public String getFullName(){
		return mMainDataFile.getFullName();
	}
	/**
	 * add point to index file
	 * @param event
	 * @throws IOException 
	 */
	public synchronized void addindex( boolean event ) throws IOException{
		if (mIndexFile != null) {
			// The pointer is taken after any data already appended, so each entry marks where the
			// next appended data will start.
			int point = (int)mMainDataFile.getPointer();
			if( event == true ){
				// The top bit flags an event point; for example, pointer 0x1234 is stored as
				// 0x80001234, so real offsets must stay below 2^31.
				point = 0x80000000 | point;
			}
			mIndexFile.writeInt(point);
		}
		// The count grows even when there is no index file, so it always reflects the number of
		// calls.
		indexCount++;
	}
	/**
	 * append data to main file
	 * @param bytes
	 * @throws IOException 
	 */
	public synchronized void appendbytes( byte[] bytes ) throws IOException {
		mMainDataFile.appendbytes( bytes );
	}
	/**
	 * flush all data to file
	 * @throws IOException 
	 */
	public synchronized void flush() throws IOException {
		mMainDataFile.flush();
	}
	/**
	 * close file
	 * @throws IOException 
	 */
	public void close() throws IOException {
		synchronized (this) {
			mMainDataFile.close();
			// The main file is closed and reopened before seeking back to headLength to overwrite
			// the placeholder count.
			mMainDataFile.open();
			mMainDataFile.seek(headLength);
			mMainDataFile.writeShort(indexCount);
			if( mIndexFile != null ){
				mIndexFile.close();
				mIndexFile.open();
				mIndexFile.seek(0);
				long readed = 0;
				long length = mIndexFile.getLength();
				// The index file is copied in chunks of up to 1024 bytes, appending only the read
				// count, until its full length is copied or read returns -1.
				while( readed < length ){
					byte[] buff = new byte[1024];
					int read = mIndexFile.read(buff);
					if( read == -1 ){
						break;
					}
					readed += read;
					mMainDataFile.appendbytes( buff , read );
					mMainDataFile.flush();
				}
				mIndexFile.close();
				mIndexFile.delete();
				// Setting this to null makes later addindex calls only bump the count, and stops
				// delete from touching the removed file.
				mIndexFile = null;
			}
			mMainDataFile.close();
		}
	}

	public long fileLength(){
		return mMainDataFile.fileLength();
	}
	/**
	 * delete all file
	 * @throws IOException 
	 */
	public synchronized void delete() throws IOException {
		mMainDataFile.delete();
		if( mIndexFile != null ){
			mIndexFile.delete();
		}
	}
	
	public static void repairFile( String mainFile ) throws UnknowFileException, UnsupportedVersionException, IOException, NoFileException{
		File main = new File(mainFile);
		if( !main.exists() ){
			throw new NoFileException(main);
		}
		String index = null;
		// The index path replaces everything from the last '.' onward. For example, "a_main.MED"
		// becomes "a_main.index". A path with no '.' gives -1 here, and subSequence then throws.
		int point = mainFile.lastIndexOf('.');
		index = mainFile.subSequence(0, point)+".index";
		File indexFile = new File(index);
		if( !indexFile.exists() ){
			throw new NoFileException(indexFile);
		}
		Reader reader = new Reader();
		reader.open( mainFile );
		int hlen = reader.getHeadLength();
		reader.close();
		
		// The entry count comes from the index size at 4 bytes per entry; for example, a 40-byte
		// index gives 10.
		short indexCount = (short) (indexFile.length()/4);
		
		Writer writer = new Writer();
		writer.openFile(main);
		writer.seek(hlen);
		writer.writeShort(indexCount);
		
		Writer reader2 = new Writer();
		reader2.openFile(indexFile);
		long readed = 0;
		long length = reader2.getLength();
		while( readed < length ){
			byte[] buff = new byte[1024];
			int read = reader2.read(buff);
			if( read == -1 ){
				break;
			}
			readed += read;
			writer.appendbytes( buff , read );
			writer.flush();
		}
		reader2.close();
		reader2.delete();
		writer.close();
	}
}
