/*
 * Hands out Reader objects for a MED file or its bytes and decodes their content for listeners.
 * When UseMemeroyLruCache is true, file bytes are kept in LruManager under a taskId, so a later
 * getReader call with the same taskId opens the cached bytes instead of the given file or array.
 * read and readAll take the bytes from a Reader and pass them through a fresh DataPackageSplit
 * with a PackageDecoder that carries the listeners.
 */
package com.valbedor.file;

import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;
import com.valbedor.file.manager.LruManager;
import com.valbedor.file.packages.DataPackageSplit;
import com.valbedor.file.packages.PackageDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * MED格式文件读取
 *
 */
public class MedFileReader {
    /**
     * Mutable global switch checked on every getReader call; false bypasses LruManager completely.
     */
    public static boolean UseMemeroyLruCache=true;

    public static Reader getReader(String taskId,String filename) throws UnknowFileException, UnsupportedVersionException, IOException {

        if(UseMemeroyLruCache==false){
            Reader reader = new Reader();
            reader.open(filename);
            reader.close();
            return reader;
        }
        byte[] filedata= LruManager.instance().getData(taskId);

        Reader reader=null;
        if(filedata==null){

            // On a cache miss the file is first opened by name through a Reader; its whole content
            // is then loaded into memory and cached under taskId.
            Reader reader1 = new Reader();
            reader1.open(filename);
            reader1.close();

            BufferedInputStream bis=new BufferedInputStream(new FileInputStream(filename));
            byte []src=new byte[bis.available()];
            bis.read(src);
            bis.close();
            LruManager.instance().putData(taskId,src);

            reader= new Reader();
            reader.open(src);
        }else{
            reader= new Reader();
            reader.open(filedata);
        }

        // Every path returns the reader after close; readAll calls open() again before it reads.
        reader.close();
        return reader;
    }


    /**
     * On a cache hit the cached bytes for taskId are used and filedata is ignored; on a miss
     * filedata is cached as given.
     */
    public static Reader getReader(String taskId,byte[] filedata) throws UnknowFileException, UnsupportedVersionException, IOException {

        if(UseMemeroyLruCache==false){
            Reader reader= new Reader();
            reader.open(filedata);
            reader.close();
            return reader;
        }
        byte[]data= LruManager.instance().getData(taskId);
        Reader reader=null;
        if(data!=null){
            reader= new Reader();
            reader.open(data);
        }else{
            reader= new Reader();
            reader.open(filedata);

            LruManager.instance().putData(taskId,filedata);
        }

        reader.close();
        return reader;
    }



    /**
     * Wraps the single listener in a list and decodes the bytes that reader.read(sec, time)
     * returns. It reports their length, or -1 when there are none.
     */
    public static int read(Reader reader,short sec,short time,FileListener fileDataListener) throws IOException, UnknowFileException, UnsupportedVersionException {


        ArrayList<Object> listener=new ArrayList<Object>();
        listener.add(fileDataListener);

        byte[] filedata = reader.read(sec,time);
        decode(filedata,listener);

        if(filedata==null) return -1;


        return filedata.length;
    }

    public static int readAll(Reader reader,FileListener fileDataListener) throws IOException, UnknowFileException, UnsupportedVersionException {


        ArrayList<Object> listener=new ArrayList<Object>();
        listener.add(fileDataListener);
        return readAll(reader,listener);
    }

    public static int readAll(String taskId,byte[]filedata,ArrayList<Object> listeners) throws IOException, UnknowFileException, UnsupportedVersionException {
        Reader reader=getReader(taskId,filedata);
        return readAll(reader,listeners);
    }

    /**
     * Returns -1 for a null reader or null data, otherwise the number of bytes handed to the
     * decoder.
     */
    public static int readAll(Reader reader,ArrayList<Object> listeners) throws IOException, UnknowFileException, UnsupportedVersionException {

        if(reader==null) return -1;
        reader.open();
        byte[] filedata = reader.readAll();

        decode(filedata,listeners);

        return filedata==null?-1:filedata.length;

    }

    /**
     * A new decoder and splitter are built on each call, and the listeners are attached before any
     * input so they are in place when splitting starts.
     */
    private static void decode(byte[]src,ArrayList<Object> listeners)  throws IOException{
        PackageDecoder decoder=new PackageDecoder();
        DataPackageSplit split=new DataPackageSplit(decoder);

        decoder.setListeners(listeners);
        split.inputBytes(src);

    }

}
