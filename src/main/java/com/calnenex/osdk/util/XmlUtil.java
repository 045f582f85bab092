/*
 * Writes a measurement Record as a UTF-8 XML file. The file holds one record element whose
 * attributes come from the record's fields plus two fixed values, followed by one recordItem child
 * per list entry. saveRecordToXml opens the file and writes the root start tag, then calls
 * creatXml while that tag is still open, then closes the document and reports success as a
 * boolean.
 */
package com.calnenex.osdk.util;

import android.util.Xml;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Xml 操作工具。
 */
public class XmlUtil {

    /**
     * 生成record文件（测量报告文件）。
     * @param record Record对象
     * @param uniqueFilename 文件名称（路径）
     */
    public static boolean saveRecordToXml(Record record, String uniqueFilename) {
        // Declared outside the try so the finally block can close it on every path.
        FileOutputStream os = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            File recordFile = new File(uniqueFilename);
            // Creates the file, or truncates an existing one at that path.
            os = new FileOutputStream(recordFile);
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "record");
            // sdk and termnlOs are fixed values; the other attributes are copied from the record's
            // fields.
            serializer.attribute(null, "sdk", "1");
            serializer.attribute(null, "createRecordTime", record.createRecordTime);
            serializer.attribute(null, "userId", record.uid);
            serializer.attribute(null, "averageHeartRate", record.averageHeartRate);
            serializer.attribute(null, "normalRange", record.normalRange);
            serializer.attribute(null, "suspectedRisk", record.suspectedRisk);
            serializer.attribute(null, "duration", record.duration);
            serializer.attribute(null, "size", record.size);
            serializer.attribute(null, "deviceId", record.deviceId);
            serializer.attribute(null, "termnlOs", "android");
            serializer.attribute(null, "fileUniqueId", record.fileUniqueId);
            // Must run between startTag and endTag of record so the items nest inside the root
            // element.
            creatXml(serializer, record.recordItems);
            serializer.endTag(null, "record");
            serializer.endDocument();
            os.flush();
            os.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Also reached after the close inside the try; this covers the paths that never got
            // that far.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 创建record文件（测量报告文件）。
     * @param serializer serializer对象
     * @param array RecordItems
     */
    public static void creatXml(XmlSerializer serializer, ArrayList<RecordItem> array) throws IllegalArgumentException, IllegalStateException, IOException {
        // Items are written in list order, and an empty list gives a record element with no
        // children. Each item becomes recordItem holding fileNum, fileTime and fileName elements,
        // e.g. fileNum 3 is written as the text "3" via string concatenation.
        for (int i = 0; i < array.size(); i++) {
            serializer.startTag(null, "recordItem");
            serializer.startTag(null, "fileNum");
            serializer.text("" + array.get(i).fileNum);
            serializer.endTag(null, "fileNum");
            serializer.startTag(null, "fileTime");
            serializer.text(array.get(i).fileTime);
            serializer.endTag(null, "fileTime");
            serializer.startTag(null, "fileName");
            serializer.text(array.get(i).fileName);
            serializer.endTag(null, "fileName");
            serializer.endTag(null, "recordItem");
        }
    }
}
