/*
 * Gives one DataInput over either a RandomAccessFile (for files) or a DataInputStream (for streams
 * and byte arrays), with a shared position, length and seek. The file path supports true
 * positioning. The stream path works out its position from the bytes still available and seeks by
 * resetting and skipping. Multi-byte reads are forwarded to the underlying DataInput, which reads
 * big-endian. After close every field is cleared, so the reader cannot be used again.
 */
package com.valbedor.file;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class StreamReader implements Closeable, DataInput {
    DataInputStream dataStream;
    RandomAccessFile randomAccessFile;
    DataInput input;
    /**
     * Fixed at construction: the file length, or the bytes available from the stream at that
     * moment.
     */
    long length;
    File file;
    boolean isFile = false;
    boolean isReady = false;

    public StreamReader(File file) throws IOException {
        isFile = true;
        this.file = file;
        randomAccessFile = new RandomAccessFile(this.file, "r");
        input = randomAccessFile;
        length = randomAccessFile.length();
        isReady = true;
    }

    public StreamReader(InputStream in) throws IOException {
        isFile = false;
        this.dataStream = new DataInputStream(in);
        // For a byte array available() is the full array length; for other streams it may be only
        // what is buffered.
        this.length = dataStream.available();
        input = dataStream;
        isReady = true;
    }

    public StreamReader(String filename) throws IOException {
        this(new File(filename));
    }

    public StreamReader(byte[] buf) throws IOException {
        this(new ByteArrayInputStream(buf));
    }

    /**
     * For streams the position is the original length minus what remains: with length 100 and 30
     * left, the pointer is 70.
     */
    public long getPointer() throws IOException {
        if (isFile && randomAccessFile != null) {
            return randomAccessFile.getFilePointer();
        } else if (dataStream != null) {
            return length - dataStream.available();
        }
        return -1;
    }

    public long getLength() {
        return length;
    }

    /**
     * For streams, reset goes back to the mark, which for a ByteArrayInputStream with no mark set
     * is the start. skip then moves forward, so pos acts as an absolute offset.
     */
    public void seek(long pos) throws IOException {
        if (isFile && randomAccessFile != null) {
            randomAccessFile.seek(pos);
        } else if (dataStream != null) {
            dataStream.reset();
            dataStream.skip(pos);
        }
    }

    /**
     * Never reads past the end: with a 100-byte buffer and 40 bytes left, it fills the first 40
     * slots, leaves the rest untouched and returns 40. A null buffer returns 0.
     */
    public int read(byte[] buf) throws IOException {
        if (buf == null) {
            return 0;
        }
        int bufLen = buf.length;
        int available = available();
        if (available >= bufLen) {
            readFully(buf);
            return bufLen;
        }
        byte[] rbuf = new byte[available];
        readFully(rbuf);
        System.arraycopy(rbuf, 0, buf, 0, available);
        return available;
    }

    /**
     * Derived from the fixed length and the current pointer, not from the underlying stream's own
     * available().
     */
    public int available() throws IOException {
        return (int) (length - getPointer());
    }

    @Override
    public void readFully(byte[] buf) throws IOException {
        input.readFully(buf);
    }

    @Override
    public void readFully(byte[] buf, int offset, int len) throws IOException {
        input.readFully(buf, offset, len);
    }

    @Override
    public int skipBytes(int len) throws IOException {
        return input.skipBytes(len);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return input.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return input.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return input.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return input.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return input.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return input.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return input.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return input.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return input.readDouble();
    }

    @Override
    public String readLine() throws IOException {
        return input.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        return input.readUTF();
    }

    @Override
    public void close() throws IOException {
        closeStream();
    }

    /**
     * Closes whichever source exists and clears every field. After this getPointer returns -1, and
     * read methods fail because input is null.
     */
    private void closeStream() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
        if (dataStream != null) {
            dataStream.close();
        }
        isFile = false;
        isReady = false;
        randomAccessFile = null;
        file = null;
        input = null;
        length = 0;
        dataStream = null;
    }

}
