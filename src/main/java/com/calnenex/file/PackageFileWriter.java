package com.calnenex.file;

import com.valbedor.file.Header;
import com.valbedor.file.HeaderMaker;
import com.valbedor.file.MedFileWriter;
import com.valbedor.file.TypeInfo;
import com.valbedor.file.packages.PackageId;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Writes one file of a record (at most an hour) as two .MED files: name_main.MED gets every
 * package, name_trend.MED all but the ECG samples. Packages (framed as by DataPackageMaker) are
 * passed to addBytes tagged with their package id, and are kept only by a file whose header lists
 * that id.
 * <p>
 * Index: the slot of each second holds the file offset where that second's packages begin; it is
 * added when the first package after oneSecond() arrives, and carries the touch flag of a
 * touchEvent() since the previous second. close() adds a last slot at the end of the data, so the
 * count written by MedFileWriter.close (slots - 1) is the number of seconds. The header reserves
 * Header.FILE_MAX_SECONDS slots; a file is not indexed past them.
 */
public class PackageFileWriter {
    private MedFileWriter mainFile;
    private MedFileWriter trendFile;
    private long recordTime;
    private String name;
    private boolean indexPending;
    private boolean event;
    private int indexCount;

    /**
     * @param startMs  start time of this file
     * @param path     directory with a trailing separator
     * @param name     file name without suffix
     * @param uid      user id
     * @param sn       device id, 12 bytes
     * @param ver      file version (0 or 1; the xml is kept only by version 1)
     * @param types    data types of the main file, in header order
     * @param xml      header extension, or null
     */
    public void createRecord(long startMs, String path, String name, long uid, byte[] sn, byte ver,
                             LinkedList<TypeInfo> types, byte[] xml) throws IOException, IllegalArgumentException {
        if (sn == null || sn.length != Header.DEVICE_ID_BYTES) {
            throw new IllegalArgumentException("device id must be " + Header.DEVICE_ID_BYTES + " bytes");
        }
        this.recordTime = startMs;
        this.name = name;
        Header mainHeader = new Header(Header.SIGN.getBytes(), ver, sn, startMs, uid, Header.INDEX_EXIST, Header.DEFALUT_RESERVE_BYTE_NUM);
        Header trendHeader = new Header(Header.SIGN.getBytes(), ver, sn, startMs, uid, Header.INDEX_EXIST, Header.DEFALUT_RESERVE_BYTE_NUM);
        for (TypeInfo type : types) {
            HeaderMaker.addTypeInfoToHeader(mainHeader, type);
            if (!isEcg(type.id)) {
                HeaderMaker.addTypeInfoToHeader(trendHeader, type);
            }
        }
        HeaderMaker.addXmlToHeader(mainHeader, xml);
        HeaderMaker.addXmlToHeader(trendHeader, xml);

        mainFile = new MedFileWriter(mainHeader);
        mainFile.setTag("main");
        mainFile.createFile(path + name + "_main");
        trendFile = new MedFileWriter(trendHeader);
        trendFile.setTag("trend");
        trendFile.createFile(path + name + "_trend");
        indexPending = true;
        event = false;
        indexCount = 0;
    }

    private static boolean isEcg(byte id) {
        return id == PackageId.PACKAGE_ID_ECG_1 || id == PackageId.PACKAGE_ID_ECG_3
                || id == PackageId.PACKAGE_ID_ECG_8 || id == PackageId.PACKAGE_ID_ECG_4;
    }

    public synchronized void addBytes(int tag, byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        if (indexPending) {
            addIndex();
            indexPending = false;
        }
        if (mainFile.typeInFile((byte) tag)) {
            mainFile.appendbytes(data);
        }
        if (trendFile.typeInFile((byte) tag)) {
            trendFile.appendbytes(data);
        }
    }

    /**
     * Ends a second: its packages go to disk, and the next package opens a new index slot.
     */
    public synchronized void oneSecond() throws IOException {
        mainFile.flush();
        trendFile.flush();
        indexPending = true;
    }

    /**
     * Marks the current second in the index.
     */
    public synchronized void touchEvent() {
        event = true;
    }

    private void addIndex() throws IOException {
        if (indexCount < Header.FILE_MAX_SECONDS) {
            mainFile.addindex(event);
            trendFile.addindex(event);
            indexCount++;
        }
        event = false;
    }

    public synchronized void close() throws IOException {
        try {
            mainFile.flush();
            trendFile.flush();
            event = false;
            addIndex();
        } finally {
            try {
                mainFile.close();
            } finally {
                trendFile.close();
            }
        }
    }

    public synchronized void delete() throws IOException {
        mainFile.delete();
        trendFile.delete();
    }

    public long getRecordTime() {
        return recordTime;
    }

    public String getName() {
        return name;
    }

    /**
     * Bytes of the main and trend files together.
     */
    public long fileLength() {
        return mainFile.fileLength() + trendFile.fileLength();
    }

    public String getMainFileName() {
        return mainFile.getFullName();
    }

    public String getTrendFileName() {
        return trendFile.getFullName();
    }
}
