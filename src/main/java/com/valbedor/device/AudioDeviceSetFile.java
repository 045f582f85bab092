/*
 * Loads a list of short model codes from set.txt in the app's private files directory and keeps it
 * in one static array that every instance shares. init reads the file through ReadSetFile, which
 * trims each line to its last three characters, and passes the result to DeviceInfo.setModelList.
 * The instance getters only read that array, so they return null until init has run and found a
 * non-empty file.
 */
package com.valbedor.device;

import android.content.Context;
import android.util.Log;

import com.valbedor.audio.protocol.DeviceInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

public class AudioDeviceSetFile {
    private static String[] DEVICE_MODEL_LIST;

    public static void init(Context appContext){
        try {
            // A read failure is only printed: the array keeps its old value and
            // DeviceInfo.setModelList is not called.
            DEVICE_MODEL_LIST = ReadSetFile(appContext);
            DeviceInfo.setModelList(DEVICE_MODEL_LIST);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String[] getModelList() {
        return DEVICE_MODEL_LIST;
    }
    //型号
    public String getModelList(int type) {
        // The index must be 0 to 15 and inside the array, so with four codes a type of 5 gives
        // null, as does any type before init has run.
        if(type >= 0 && type <= 15 && DEVICE_MODEL_LIST != null && type < DEVICE_MODEL_LIST.length){
            return DEVICE_MODEL_LIST[type];
        }
        return null;

    }


    /**
     * 从文件中读取型号
     * @param context
     * @return 读取后的型号，null是未读取到文件
     */
    public static String[] ReadSetFile(Context context) throws IOException {
        File mFile = new File(context.getFilesDir(), "set.txt");
        if(!mFile.exists()){
            return null;
        }
        FileInputStream fileInputStream = new FileInputStream(mFile);
        DataInputStream dataInputStream = new DataInputStream(fileInputStream);
        LinkedList<String> stringBuild = new LinkedList<>();
        try {
        // Each line is trimmed before the null test; cut3LastChar passes null through, so the end
        // of the file still stops the loop.
        String getLine = dataInputStream.readLine();
        getLine =  cut3LastChar(getLine);
        Log.v("AudioDeviceSetFile", "ReadSetFile-- getLine=" + getLine);
        while(getLine != null){
            stringBuild.add(getLine);
            getLine = dataInputStream.readLine();
            getLine =  cut3LastChar(getLine);
            Log.v("AudioDeviceSetFile", "ReadSetFile-- getLine=" + getLine);
        }
        } finally {
            dataInputStream.close();
        }
        if(stringBuild.isEmpty()){
            return null;
        }
        String[] setString = new String[stringBuild.size()];
        int i = 0;
        for(String iString : stringBuild ){
            setString[i++] = iString;
        }
        return setString;
    }
    public static   String cut3LastChar(String source){
        if(source == null){
            return null;
        }
        int index = source.length();
        // Keeps the last three characters, so "A1234" becomes "234"; strings of three or fewer
        // characters come back whole, and an empty line stays empty.
        return source.substring(Math.max(0, index - 3),index);
    }
}
