/*
 * Opens a MED recording from a file path or byte array and reads the data of given seconds.
 * Opening records the source as a StreamId and reads the header once per source: the magic "MED",
 * a version byte (0 or 1), the version-specific header, a count of per-second slots capped at
 * 3600, and, when the header says so, a fixed table of 3600 ints. Each int holds a byte offset in
 * its low 31 bits and an event flag in the top bit. The read methods need a completed open, and
 * each call opens, seeks and closes its own StreamReader. The open count in ai goes up on each
 * open and down on each close.
 */
package com.valbedor.file;

import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class Reader {
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Open count for the current source: reset to 0 when the source changes, incremented by each
     * open and decremented by close.
     */
    private AtomicInteger ai = new AtomicInteger(0);
    private Header mHeader;
    private StreamId id;
    private long lastOpenTime = 0L;
    /**
     * Number of valid seconds, i.e. index slots, from 0 to 3600.
     */
    private short size = 0;
    /**
     * Stream position just after the slot count. Used as the data start when no index table
     * exists.
     */
    private long indexpos = -1l;//索引起始位置
    /**
     * Byte offset of each second's data, with the event bit removed; filled only when the index
     * exists.
     */
    private int[] indexs;
    /**
     * Seconds whose index entry carried the event flag, in increasing order.
     */
    private short[] event;
    private int headLength = 0;//头部长度
    final static byte[] supportVersions = new byte[]{0, 1};
    private boolean isOpen = false;
    private int openCount = 0;

    public synchronized boolean isOpen() {
        return isOpen;
    }

    public synchronized Header getmHeader() {
        return mHeader;
    }

    public StreamId getStreamId() {
        return id;
    }

    public AtomicInteger getAtomicInteger() {
        return ai;
    }

    private long length = 0;

    public long lastOpenTime() {
        return lastOpenTime;
    }

    public void open(String path) throws IOException, UnknowFileException, UnsupportedVersionException {
        if (path != null) {
            open(new StreamId(path));
        } else {
            open(id);
        }
    }

    public void open(byte[] bytes) throws IOException, UnknowFileException, UnsupportedVersionException {
        if (bytes != null) {
            open(new StreamId(bytes));
        } else {
            open(id);
        }
    }

    public void open() throws IOException, UnknowFileException, UnsupportedVersionException {
        open(id);
    }

    /**
     * The same source keeps isOpen, so readHeader returns at once and only the counter and
     * timestamp change. A different source clears isOpen and the counter, so the header is parsed
     * again. A null argument, for example a path-less open before any source was set, returns
     * without doing anything.
     */
    private synchronized void open(StreamId streamId) throws IOException, UnknowFileException, UnsupportedVersionException {
        if (streamId == null) {
            return;
        }
        if (id != null) {
            if (!id.equals(streamId)) {
                isOpen = false;
                this.id = streamId;
                ai.set(0);
            }
        } else {
            this.id = streamId;
            isOpen = false;
            ai.set(0);
        }
        ai.getAndIncrement();
        lastOpenTime = System.currentTimeMillis();
        // Runs even if an earlier parse of this source failed, because isOpen is set only after a
        // successful parse.
        readHeader();
    }

    private synchronized void readHeader() throws UnknowFileException, IOException, UnsupportedVersionException {
        if (isOpen()) {
            return;
        }
        byte[] magicSign = new byte[Header.FILE_HEAD_SIGN_BYTES];
        StreamReader sr = id.getStreamReader();
        try {
            // For a file this is the file length; for a byte array it is the array length.
            length = sr.length;
            sr.read(magicSign);
            if (!isMagicSign(magicSign)) {
                throw new UnknowFileException(sr);
            }
            byte version = sr.readByte();
            if (!isSupportVertion(version)) {
                throw new UnsupportedVersionException(version);
            }
            mHeader = readHeader(sr, version);
            // The header ends where the slot count begins, so the current pointer is the header
            // length.
            headLength = (int) sr.getPointer();
            size = sr.readShort();
            // Caps the count at the 3600 slots of the index table; a stored 5000 becomes 3600.
            size = (short) Math.min(3600, size);
            indexpos = sr.getPointer();
            event = null;
            if (isIndexExist()) {
                readIndexTable(sr);
            }
        } finally {
            // The reader is closed even when the magic or the version check throws, and isOpen
            // stays false in that case.
            sr.close();
        }
        isOpen = true;
    }

    public static boolean isMagicSign(byte[] sign) {
        // Only a sign of exactly the same length as these bytes, matching byte for byte, is
        // accepted.
        byte[] magic = "MED".getBytes();
        if (sign == null) {
            return false;
        }
        if (sign.length != magic.length) {
            return false;
        }
        for (int i = 0; i < sign.length; i++) {
            if (magic[i] != sign[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only the bytes listed in supportVersions, currently 0 and 1.
     */
    public static boolean isSupportVertion(byte version) {
        boolean isSupport = false;
        for (int i = 0; i < supportVersions.length; i++) {
            if (version == supportVersions[i]) {
                isSupport = true;
            }
        }
        return isSupport;
    }

    public byte[] getSURPORT_VERSIONS() {
        return supportVersions;
    }

    /**
     * Only decrements the open count; no stream is kept open between reads, so nothing else needs
     * releasing.
     */
    public synchronized void close() throws IOException {
        ai.getAndDecrement();
    }

    public short getSize() {
        return size;
    }

    public int getHeadLength() {
        return headLength;
    }

    public boolean isIndexExist() {
        if (mHeader == null) {
            return false;
        }
        return mHeader.indexExist == 1;
    }

    /**
     * Returns null for any version other than 0 or 1. readHeader checks the version first, so that
     * case does not reach here through open.
     */
    public Header readHeader(StreamReader sr, byte version) throws IOException {
        Header header = null;
        switch (version) {
            case 0:
                header = readHeaderVersion0(sr, version);
                break;
            case 1:
                header = readHeaderVersion1(sr, version);
                break;
        }
        return header;
    }

    /**
     * Layout: 12 reserved bytes, 8-byte user id, then one byte giving the width of each of six
     * timestamp fields. With width 4 those take 24 bytes. After them come an 8-byte type mask, the
     * index flag and a one-byte extension length, read unsigned as 0 to 255.
     */
    Header readHeaderVersion0(StreamReader sr, byte version) throws IOException { // version 0
        byte[] reserves = new byte[12];
        sr.read(reserves);//reserve; 12
        long userId = sr.readLong();//userId; 8
        byte mergeType = sr.readByte();//mergeType;1
        byte[] mergeStartTs = new byte[mergeType];
        sr.read(mergeStartTs);
        byte[] startTs = new byte[mergeType];
        sr.read(startTs);
        byte[] endTs = new byte[mergeType];
        sr.read(endTs);
        byte[] fileStartTs = new byte[mergeType];
        sr.read(fileStartTs);
        byte[] indexStartTs = new byte[mergeType];
        sr.read(indexStartTs);
        byte[] indexEndTs = new byte[mergeType];
        sr.read(indexEndTs);
        long medTypes = sr.readLong();//8
        byte indexExist = sr.readByte();//1
        byte extLength = sr.readByte();
        byte[] ext = new byte[extLength & 0xff];
        // The extension bytes are read only to move past them; version 0 does not store them in
        // the Header.
        sr.read(ext);
        Header mHeader = new Header();
        mHeader.initFields("MED".getBytes(), version,
                reserves,
                userId,
                mergeType,
                mergeStartTs,
                startTs,
                endTs,
                fileStartTs,
                indexStartTs,
                indexEndTs,
                medTypes,
                indexExist,
                extLength);
        return mHeader;
    }

    /**
     * Same layout as version 0, except that the extension length is a two-byte short read unsigned
     * (0 to 65535) and the extension bytes are kept via setExt.
     */
    Header readHeaderVersion1(StreamReader sr, byte version) throws IOException { // version 1
        byte[] reserves = new byte[12];
        sr.read(reserves);//reserve; 12
        long userId = sr.readLong();//userId; 8
        byte mergeType = sr.readByte();//mergeType;1
        byte[] mergeStartTs = new byte[mergeType];
        sr.read(mergeStartTs);
        byte[] startTs = new byte[mergeType];
        sr.read(startTs);
        byte[] endTs = new byte[mergeType];
        sr.read(endTs);
        byte[] fileStartTs = new byte[mergeType];
        sr.read(fileStartTs);
        byte[] indexStartTs = new byte[mergeType];
        sr.read(indexStartTs);
        byte[] indexEndTs = new byte[mergeType];
        sr.read(indexEndTs);
        long medTypes = sr.readLong();//8
        byte indexExist = sr.readByte();//1
        short extLength = sr.readShort();
        byte[] ext = new byte[extLength & 0xffff];
        sr.read(ext);
        Header mHeader = new Header();
        mHeader.initFields("MED".getBytes(), version,
                reserves,
                userId,
                mergeType,
                mergeStartTs,
                startTs,
                endTs,
                fileStartTs,
                indexStartTs,
                indexEndTs,
                medTypes,
                indexExist,
                (short) (extLength & 0xffff));
        mHeader.setExt(ext);
        return mHeader;
    }

    /**
     * Reads only the first size entries; the rest of the fixed 3600-slot table is skipped
     * afterwards. Example: 0x80001000 at slot 7 records 7 as an event and stores offset 0x1000 =
     * 4096.
     */
    void readIndexTable(StreamReader sr) throws IOException {
        short[] eventTmp = new short[size];
        int c = 0;
        indexs = new int[size];
        short i = 0;
        for (; i < size; ++i) {
            int index = sr.readInt();
            if ((index & 0x80000000) == 0x80000000) {//check if this value is Event
                eventTmp[c++] = i;
            }
            indexs[i] = index & 0x7fffffff;
        }
        // Moves past the unused slots so the stream ends after the whole table; with size 10 this
        // skips 3590 × 4 = 14360 bytes.
        sr.skipBytes((short) (3600 - i) * 4);
        // event stays null when no slot is flagged.
        if (c > 0) {
            event = new short[c];
            System.arraycopy(eventTmp, 0, event, 0, c);
        }
    }

    public short[] getEvent() {
        return event;
    }

    /**
     * Linear search of the flagged seconds; returns false when none were flagged or no index was
     * read.
     */
    public boolean isEvent(short second) {
        if (event == null) {
            return false;
        }
        for (int i = 0; i < event.length; i++) {
            if (event[i] == second) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same top-bit test readIndexTable uses, for raw index ints read elsewhere.
     */
    public static boolean checkEvent(int index) {
        return ((index & 0x80000000) == 0x80000000);//check if this value is Event
    }

    /**
     * True only for an open reader and a second in [0, size). Out-of-range values are logged, not
     * thrown.
     */
    public synchronized boolean isExistIndexPoint(short second) {
        if (!isOpen()) {
            System.out.println("Reader err --- isExistIndexPoint() --- isOpen=false");
            return false;
        }
        if (second >= 0 && second < size) {
            return true;
        }
        System.out.println("Reader err --- isExistIndexPoint() --- second:" + second + ",size:" + size);
        return false;
    }

    /**
     * Unlike isExistIndexPoint, an out-of-range second throws here. It returns -1 when the reader
     * is not open or the file has no index table.
     */
    public int getFramePosition(short second) throws IOException {
        if (!isOpen()) {
            System.out.println("Reader err --- getFramePosition() --- isOpen=false");
            return -1;
        }
        if (second < 0 || second >= size) {
            throw new IllegalArgumentException("second:" + second + "  not in [0," + size + ")");
        }
        if (isIndexExist()) {
            return getIndexBytesInMem(second);
        }
        System.out.println("Reader err --- getFramePosition() --- isIndexExist=false");
        return -1;
    }

    /**
     * No range check; indexs is only filled when the index exists, so callers must check
     * isIndexExist and the range first, as getFramePosition does.
     */
    public int getIndexBytesInMem(int index) throws IOException {
        return indexs[index];
    }

    /**
     * With an index this is the offset of second 0; otherwise it is the position right after the
     * slot count.
     */
    public int getFirstDataPosition() throws IllegalArgumentException, IOException {
        if (isIndexExist() && size > 0) {
            return getFramePosition((short) 0);
        }
        return (int) indexpos;
    }

    public long getFileLength() {
        if (!isOpen()) {
            return -1l;
        }
        return length;
    }

    /**
     * The end is the offset of the second after the range. When that slot is past the last one,
     * the data runs to the end of the file. Example: size 60 and read(58, 2) ask for slot 60,
     * which does not exist, so the bytes from second 58 to the end of the file are returned.
     */
    public byte[] read(short startSecond, short len) throws IOException {
        int start = -1, end = -1;
        if (isExistIndexPoint(startSecond)) {
            start = getFramePosition(startSecond);
        }
        if (start == -1) {
            throw new IOException("Reader err --- read():startSecond=" + startSecond + ",len=" + len + " did not get start");
        }
        // The short cast wraps on overflow, and a wrapped negative value then fails the range
        // check, so the end falls back to the file length.
        short endSecond = (short) (startSecond + len);
        if (isExistIndexPoint(endSecond)) {
            end = getFramePosition(endSecond);
        }
        if (end == -1) {
            end = (int) getFileLength();
        }
        int fileLen = end - start;
        if (fileLen <= 0) {
            throw new IOException("Reader err --- read():startSecond=" + startSecond + ",len=" + len + ",start>=end  (" + start + "," + end + ")");
        }
        byte[] bytes = new byte[fileLen];
        read(start, bytes);
        return bytes;
    }

    /**
     * Takes everything from the first data position to the end of the file, so for an indexed file
     * it starts at second 0 rather than at the table.
     */
    public byte[] readAll() throws IOException {
        int start = -1, end = -1;
        start = getFirstDataPosition();
        if (start <= -1) {
            throw new IOException("Reader err --- readAll(): get no start");
        }
        end = (int) getFileLength();
        int fileLen = end - start;
        if (fileLen <= 0) {
            throw new IOException("Reader err --- readAll(): start>=end  (" + start + "," + end + ")");
        }
        byte[] bytes = new byte[fileLen];
        read(start, bytes);
        return bytes;
    }

    public byte[] readSecond(short second) throws IOException {
        return read(second, (short) 1);
    }

    /**
     * Returns -1 when not open and 0 for an empty buffer. Otherwise it returns the bytes actually
     * copied, which can be fewer than requested because StreamReader.read stops at the end of the
     * data.
     */
    private int read(int startPos, byte[] bytes, StreamReader sr) throws IOException {
        if (!isOpen() || bytes == null) {
            return -1;
        }
        if (bytes.length == 0) {
            return 0;
        }
        if (sr == null) {
            // Each read uses a fresh reader from the source and closes it afterwards, so no stream
            // stays open between calls.
            sr = id.getStreamReader();
        }
        sr.seek(startPos);
        int readCount = sr.read(bytes);
        sr.close();
        return readCount;
    }

    public int read(int startPos, byte[] bytes) throws IOException {
        return read(startPos, bytes, null);
    }
}
