/*
 * Identifies a recording source, a file name or a byte array, and makes a new StreamReader over it
 * on each getStreamReader call. The caller owns and must close that reader. Reader compares
 * StreamIds with equals to decide whether a new open needs a fresh header parse.
 */
package com.valbedor.file;

import java.io.IOException;
import java.io.InputStream;

public class StreamId {//存放资源

    enum TYPE {
        fileName, byteArray, stream,
    }

    Object source;
    TYPE type = null;

    /**
     * Null is rejected at construction, so source is never null for the two public constructors.
     */
    public StreamId(String fileName) {
        if (fileName == null) {
            throw new NullPointerException();
        }
        this.source = fileName;
        this.type = TYPE.fileName;
    }

    public StreamId(byte[] buf) {
        if (buf == null) {
            throw new NullPointerException();
        }
        this.source = buf;
        this.type = TYPE.byteArray;
    }

    public StreamReader getStreamReader() throws IOException {
        if (source == null || type == null) {
            return null;
        }
        StreamReader sr = null;
        switch (type) {
            case fileName:
                sr = new StreamReader((String) source);
                break;
            case byteArray:
                sr = new StreamReader((byte[]) source);
                break;
            case stream:
                sr = new StreamReader((InputStream) source);
                break;
        }
        // Null only when source or type is unset.
        return sr;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof StreamId)) {
            return false;
        }
        if (type != ((StreamId) obj).type) {
            return false;
        }
        switch (type) {
            case fileName:
                // File names match regardless of case.
                if (((String) ((StreamId) obj).source).equalsIgnoreCase((String) source)) {
                    return true;
                }
                break;
            case byteArray:
            case stream:
                // Arrays do not override equals, so two byte-array sources match only when they
                // are the same array object, not when their contents are equal.
                if (((StreamId) obj).source.equals(source)) {
                    return true;
                }
                break;
        }
        return false;
    }
}
