/*
 * Scans a byte array for two consecutive 0xFF bytes, then reads an id byte, an unsigned 16-bit
 * length and that many payload bytes. Each package found this way goes to the listener. Bytes
 * outside a package are skipped.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DataPackageSplit {

    DataPackageSplitListener listener;
    
    public DataPackageSplit(DataPackageSplitListener listener) {
		this.listener = listener;
	}
	public void inputBytes(byte[] packdata) throws IOException{
    	if(packdata == null){
    		return;
    	};
        ByteArrayInputStream bai = new ByteArrayInputStream(packdata);
        DataInputStream dis = new DataInputStream(bai);

        byte bt;
        while(dis.available()>0){
        	bt=dis.readByte();
        	// 包头 0xFF 0xFF
        	if(bt==-1){
        		// If this second byte is not 0xFF, it is dropped and scanning resumes with the
        		// byte after it.
        		bt=dis.readByte();
        		if(bt==-1){
        			// 文件标识
        			byte id = dis.readByte();
        			//长度
        			int dlength = dis.readUnsignedShort();
        			
        	    	byte[] data = new byte[dlength];
        	    	// Throws EOFException if fewer than dlength bytes remain; packages already
        	    	// delivered stay delivered.
        	    	dis.readFully(data);
        	    	// 提交给上级
        	    	listener.addPackage(id, data);

        		}
        	}
        }        
    }
}
