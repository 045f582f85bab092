/*
 * Provides lenient number parsing, timestamp conversion, and packing and removal of one record's
 * files. A record lives in a folder named after its createRecordTime under
 * EcgOpenApi.getRootDir(). zipRecord writes the record's XML there, zips it with each item's
 * _main.MED file and stores the archive's MD5 on the record. The two delete methods remove that
 * folder and the database row separately, so a caller that wants both gone must call both.
 */
package com.calnenex.osdk.util;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.db.DBApi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EcgUtil {
    /**
     * Empty text and unparsable text both give 0. Null also ends in the catch, because
     * Short.parseShort rejects it with NumberFormatException, and so does out-of-range text such
     * as "70000". The int and long versions follow the same rules.
     */
    public static short parseShort(String value) {
        if ("".equals(value)) {
            return 0;
        }
        short val;
        try {
            val = Short.parseShort(value);
        } catch (NumberFormatException e) {
            val = 0;
            e.printStackTrace();
        }
        return val;
    }

    public static int parseInt(String value) {
        if ("".equals(value)) {
            return 0;
        }
        int val;
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            val = 0;
            e.printStackTrace();
        }
        return val;
    }

    public static long parseLong(String value) {
        if ("".equals(value)) {
            return 0;
        }
        long val;
        try {
            val = Long.parseLong(value);
        } catch (NumberFormatException e) {
            val = 0;
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Any exception is swallowed without logging and 0 is returned, including the
     * NullPointerException that Double.parseDouble throws for null. parseFloat behaves the same
     * way.
     */
    public static double parseDouble(String value) {
        if ("".equals(value)) {
            return 0;
        }
        double val = 0;
        try {
            val = Double.parseDouble(value);
        } catch (Exception e) {
        }

        return val;
    }

    public static float parseFloat(String value) {
        if ("".equals(value)) {
            return 0f;
        }
        float val = 0;
        try {
            val = Float.parseFloat(value);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, and false for everything
     * else, including null.
     */
    public static boolean parseBoolean(String value) {
        if ("".equals(value)) {
            return false;
        }
        boolean var = false;
        try {
            var = Boolean.parseBoolean(value);
        } catch (Exception e) {
        }
        return var;
    }

    /**
     * Description:[1、根据时间字符串获取时间戳]
     *
     * @param date 样例：20160112100603
     * @return 根据时间字符串返回时间戳
     */
    public static String time2Timestamp(String date) {
        try {
            if (TextUtils.isEmpty(date)) return "";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            Date dateData = sdf.parse(date);
            // Returns seconds, not milliseconds: the epoch millis of the parsed local time divided
            // by 1000, so "20160112100603" gives a 10-digit value.
            long ll = dateData.getTime() / 1000;
            return String.valueOf(ll);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Description:[功能描述：将本地记录压缩到zip文件]
     *
     * @param record Record对象
     * @return zip文件
     */
    @WorkerThread
    public static File zipRecord(Record record) {
        String recordPath = EcgOpenApi.getRootDir() + "/" + record.createRecordTime + "/";
        String xmlPath = recordPath + record.createRecordTime + ".xml";
        // The XML is written first and becomes the archive's first entry; if writing it fails, no
        // zip is made and null is returned.
        if(!XmlUtil.saveRecordToXml(record, xmlPath)){
            return null;
        }
        ArrayList<RecordItem> mRecordItems = record.recordItems;
        // One slot for the XML plus one per item, so three items make four entries. The MED paths
        // are not checked for existence here.
        File[] files = new File[mRecordItems.size() + 1];
        files[0] = new File(xmlPath);
        for (int i = 0; i < mRecordItems.size(); i++) {
            String filePath = recordPath + mRecordItems.get(i).fileName + "_main.MED";
            files[i + 1] = new File(filePath);
        }
        try {
            File zipFile = new File(recordPath + record.createRecordTime + ".zip");
            ZipUtil.ZipFiles(zipFile, record.createRecordTime, files);
            // Side effect: the record's md5 field is set to the archive's checksum before the zip
            // is returned.
            record.md5 = MD5Util.getFileMD5String(zipFile);
            // Only the temporary XML is removed; the MED files and the new zip stay in the record
            // folder until delRecordOfLocalFile is called.
            files[0].delete();
            return zipFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Description:[功能描述：删除本地记录]
     *
     * @param record Record对象
     */
    public static void delRecordOfLocalFile(Record record) {
        if (null != record) {
            try {
                String recordPath = EcgOpenApi.getRootDir() + "/" + record.createRecordTime;
                File recordFile = new File(recordPath);
                // Removes the whole record folder, zip included. A null record is ignored, and any
                // failure only prints a stack trace.
                deleteDir(recordFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Description:[功能描述：删除数据库记录]
     *
     * @param record Record对象
     */
    public static void delRecordOfDB(Record record) {
        if (null != record) {
            try {
                // Removes only the database row keyed by record.id; the local files stay.
                DBApi.getInstance().removeRecord(record.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Deletes depth-first, children before their folder, because a non-empty directory cannot be
     * deleted. The first child that fails stops the walk and returns false, and the remaining
     * files stay in place.
     */
    private static boolean deleteDir(File file) {
        if (file.isDirectory()) { // 如果是文件夹，再细分成文件
            String[] list = file.list();
            for (int i = 0; i < list.length; i++) {
                boolean flag = deleteDir(new File(file, list[i]));
                if (!flag)
                    return false;
            }
        }
        return file.delete();// 删除该文件
    }
}
